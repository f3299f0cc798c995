package unnamed;

import android.content.Context;

/**
 * Opens the app's Prefs file for the session.
 */
public class SessionPrefs {

    public SessionPrefs(Context context) {
        // Its only effect is Prefs.init with the given context; no state is kept.
        Prefs.init(context);
    }
}
