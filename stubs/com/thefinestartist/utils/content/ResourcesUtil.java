// Stand-in for thefinestartist's utils (com.thefinestartist.utils), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.thefinestartist.utils.content;

import android.content.Context;

/**
 * Resource look-ups through a process-wide context, which is set by init (FinestWebView.Builder
 * calls it). Before that, look-ups throw NullPointerException.
 */
public class ResourcesUtil {

    private static Context context;

    public static void init(Context context) {
        ResourcesUtil.context = context.getApplicationContext();
    }

    public static String getString(int stringRes) {
        if (context == null) {
            throw new NullPointerException("ResourcesUtil has no context yet");
        }
        return context.getString(stringRes);
    }
}
