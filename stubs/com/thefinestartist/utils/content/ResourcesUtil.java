// Stand-in for thefinestartist's utils (com.thefinestartist.utils), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.thefinestartist.utils.content;

import android.content.Context;

/**
 * Resource look-ups through the running application's context.
 */
public class ResourcesUtil {

    public static String getString(int stringRes) {
        return application().getString(stringRes);
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
