/*
 * Walks the intro from Splash: the slide with the agreement checkbox blocks the next step until it
 * is ticked, and the last slide's next button opens GetStarted.
 */
package com.brivevo.coopMIS.Landingscreens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.CheckBox;

import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;

import java.util.ArrayList;

import org.junit.Test;

public class IntroTest extends SaccoTestBase {

    /**
     * The slides' buttons are found by content description; the first match is used, and get(0)
     * throws if none is found.
     */
    private static View button(IntroActivity intro, String description) {
        ArrayList<View> found = new ArrayList<>();
        intro.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void agreementMustBeTickedAndLastSlideOpensGetStarted() {
        // Both permissions are granted before Splash starts, and the test expects Splash to go
        // straight on to IntroActivity.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        IntroActivity intro = next(start(Splash.class), IntroActivity.class);
        assertTrue(visibleTexts(intro.getWindow().getDecorView()).contains("Opportunity for virtual Banking to the world"));

        button(intro, "next").performClick();
        CheckBox agree = intro.findViewById(R.id.checkBox);
        // Pressing next with the box unticked keeps the user on this slide, shows error_message
        // and leaves the checkbox in view.
        button(intro, "next").performClick();
        assertTrue(visibleTexts(intro.getWindow().getDecorView()).contains(intro.getString(R.string.error_message)));
        assertTrue(agree.isShown());

        agree.setChecked(true);
        button(intro, "next").performClick();
        assertTrue(visibleTexts(intro.getWindow().getDecorView()).contains("Transact"));
        // Ticking the box lets the intro reach the "Transact" slide without closing.
        assertFalse(intro.isFinishing());

        button(intro, "next").performClick();
        // next fails unless the last slide started GetStarted.
        next(intro, GetStarted.class);
    }
}
