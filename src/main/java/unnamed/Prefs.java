/*
 * Static wrapper around one private SharedPreferences file named after the app package. init must
 * run before any other method, because every method uses the preferences field and that field
 * stays null until init sets it. Later init calls keep the first instance. The getter variants
 * differ only in the default they return for a missing key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        if (preferences == null)
            preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getDefaultString(String key) {
        return preferences.getString(key,"YOUR_SECRET_HERE");
    }

    public static String getAppKey(String key) {
        return preferences.getString(key,"YOUR_APP_KEY");
    }
    public static String getServerUrl(String key) {
        return preferences.getString(key," https://mobileapi.example:6172/api/Msacco/");
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk asynchronously, so a crash right after
        // may lose the write.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInteger(String key, Integer value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Clear all key-value pairs in Application preferences
     */
    public static void clearAll(Context context) {
        // Removes every key from the file opened by init; the context argument is not used.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
