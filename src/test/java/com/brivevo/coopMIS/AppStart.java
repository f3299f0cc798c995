/*
 * Boots the app under Robolectric from the manifest's launcher entry and prints where a user
 * lands. The launcher activity is looked up through the package manager and started. While the
 * current screen is finishing and has queued a start, the test follows that intent to the next
 * screen. The last screen's visible texts, and those of any dialog still showing, go to standard
 * output together with the server's URL.
 */
package com.brivevo.coopMIS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does (README): the manifest's launcher activity, followed
 * through the screens it hands on to, and prints the screen a person sees.
 */
public class AppStart extends SaccoTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) throws if no launcher activity of this package is found.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity screen = start((Class<Activity>) Class.forName(launcher));
        Intent handedOn;
        // The loop ends at the first screen that is still running, or at a finishing screen that
        // started nothing.
        while (screen.isFinishing() && (handedOn = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = start((Class<Activity>) Class.forName(handedOn.getComponent().getClassName()), handedOn);
        }
        System.out.println("Server stand-in: " + server.url());
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
