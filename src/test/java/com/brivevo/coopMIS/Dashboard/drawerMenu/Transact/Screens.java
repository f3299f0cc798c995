package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevo.coopMIS.SaccoTestBase;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a person does on the loan and wallet screens: look at them (laid out, so lists have rows) and tap. */
final class Screens {

    private Screens() {
    }

    static View laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, Math.max(root.getMeasuredHeight(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    static View screen(Activity activity) {
        return laidOut(activity.getWindow().getDecorView());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(Activity activity) {
        return SaccoTestBase.visibleTexts(screen(activity));
    }

    /** Taps what shows this text, or else text containing it (the text itself, or the card or row holding it). */
    static void tap(View root, String text) {
        View view = find(laidOut(root), text, true);
        if (view == null) view = find(root, text, false);
        if (view == null) fail("nothing shows \"" + text + "\" in " + SaccoTestBase.visibleTexts(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tapInDialog(String text) {
        tap(dialog().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString().trim();
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }
}
