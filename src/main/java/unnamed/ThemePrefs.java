/*
 * Stores one int theme id under "theme_current" in the "multiple_theme" preference file. getTheme
 * returns 1 when no id was saved, and isDefaultTheme treats exactly 1 as the default.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences class that saves user selected theme
 */
public class ThemePrefs {

    public static SharedPreferences getPreferences(Context context) {

        return context.getSharedPreferences("multiple_theme", Context.MODE_PRIVATE);
    }

    public static void setTheme(Context context, int themeId) {

        // Uses commit, which writes synchronously and blocks until the disk write finishes, unlike
        // apply.
        ThemePrefs.getPreferences(context).edit().putInt("theme_current", themeId).commit();
    }

    public static int getTheme(Context context) {

        return ThemePrefs.getPreferences(context).getInt("theme_current", 1);
    }

    public static boolean isDefaultTheme(Context context) {

        return ThemePrefs.getTheme(context) == 1;
    }
}
