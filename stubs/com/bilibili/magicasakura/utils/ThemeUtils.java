// Stand-in for magicasakura (com.bilibili.magicasakura), which no Maven registry serves: only what
// the app calls, written from its callers.
package com.bilibili.magicasakura.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

/**
 * Theme colour look-ups and the UI refresh after the user picks another theme.
 */
public class ThemeUtils {

    /**
     * The colour of a colour resource, under the context's theme.
     */
    public static int getColorById(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * The colour a theme attribute (e.g. android.R.attr.colorPrimary) resolves to; 0 when the theme
     * does not set it.
     */
    public static int getThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Re-applies the theme colour to the activity: the app's callback recolours the window
     * (refreshGlobal), every flat-coloured toolbar takes the theme's primary colour, and each view
     * is offered to refreshSpecificView and redrawn.
     */
    public static void refreshUI(Activity activity, ExtraRefreshable extraRefreshable) {
        if (extraRefreshable != null) {
            extraRefreshable.refreshGlobal(activity);
        }
        int primary = getThemeAttrColor(activity, android.R.attr.colorPrimary);
        refreshView(activity.getWindow().getDecorView(), primary, extraRefreshable);
    }

    private static void refreshView(View view, int primary, ExtraRefreshable extraRefreshable) {
        if (view instanceof Toolbar && view.getBackground() instanceof ColorDrawable && primary != 0) {
            view.setBackgroundColor(primary);
        }
        if (extraRefreshable != null) {
            extraRefreshable.refreshSpecificView(view);
        }
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshView(group.getChildAt(i), primary, extraRefreshable);
            }
        }
    }

    /**
     * Extra work the app does when the UI is refreshed.
     */
    public interface ExtraRefreshable {

        void refreshGlobal(Activity activity);

        void refreshSpecificView(View view);
    }
}
