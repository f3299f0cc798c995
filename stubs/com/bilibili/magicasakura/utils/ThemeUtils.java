// Stand-in for magicasakura (com.bilibili.magicasakura), which no Maven registry serves, and for the
// colour switch an app registers with it: only what the app calls, written from its callers. The
// theme is the one ThemePrefs keeps (ThemePickerDialog's ids); theme 1 keeps the app's own colours.
package com.bilibili.magicasakura.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import unnamed.ThemePrefs;

/**
 * Theme colour look-ups and the UI refresh after the user picks another theme.
 */
public class ThemeUtils {

    /** Theme ids of ThemePickerDialog and the primary colour of each (its swatch colour). */
    private static final int[] THEMES = {2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 18};
    private static final int[] PRIMARY = {0xFF9C27B0, 0xFF2196F3, 0xFF4CAF50, 0xFF8BC34A, 0xFFFFC107,
            0xFFFF5722, 0xFFF44336, 0xFF212121, 0xFFFF80AB, 0xFF795548, 0xFF009688};

    /** The chosen theme's primary colour (dark: a fifth darker), or null for the app's own colours. */
    private static Integer themeColor(Context context, boolean dark) {
        int theme = ThemePrefs.getTheme(context);
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i] == theme) {
                int c = PRIMARY[i];
                return dark ? Color.rgb(Color.red(c) * 4 / 5, Color.green(c) * 4 / 5, Color.blue(c) * 4 / 5) : c;
            }
        }
        return null;
    }

    /**
     * The colour of a colour resource; the theme colours (theme_color_primary, _dark) follow the
     * chosen theme.
     */
    public static int getColorById(Context context, int colorId) {
        String name = context.getResources().getResourceEntryName(colorId);
        Integer themed = name.startsWith("theme_color_primary") ? themeColor(context, name.endsWith("_dark")) : null;
        return themed != null ? themed : ContextCompat.getColor(context, colorId);
    }

    /**
     * The colour a theme attribute (e.g. android.R.attr.colorPrimary) resolves to, colorPrimary and
     * colorPrimaryDark following the chosen theme; 0 when the theme does not set it.
     */
    public static int getThemeAttrColor(Context context, int attr) {
        Integer themed = attr == android.R.attr.colorPrimary || attr == android.R.attr.colorPrimaryDark
                ? themeColor(context, attr == android.R.attr.colorPrimaryDark) : null;
        if (themed != null) {
            return themed;
        }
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

    /**
     * Magicasakura's refresh also retints its own tintable widgets; here TintButton and
     * TintTextView keep their colours, and only flat-coloured toolbars change.
     */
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
