package com.brivevo.coopMIS.Landingscreens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: hands on to the intro, which sends returning users on to the PIN screen.
 */
public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        // Finishing here means Back from the intro does not return to this empty launcher.
        finish();
    }
}
