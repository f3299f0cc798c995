/*
 * Runs the first-launch onboarding. Returning users are sent to PinView. Everyone else gets a
 * three-slide intro, built only while a mobile-data connection is up. A Wi-Fi connection instead
 * raises a blocking dialog whose only button ends the process, and no connection at all raises a
 * plain alert with no slides. When the intro library reports completion through onFinish, older
 * Android versions store the device ID under "DEVICE_ID" for the PIN screens to read back, and
 * GetStarted is opened.
 */
package com.brivevo.coopMIS.Landingscreens;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragmentBuilder;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.View;

import com.brivevo.coopMIS.R;

import unnamed.AgreementSlide;
import unnamed.AppUtils;
import unnamed.Prefs;

public class IntroActivity extends MaterialIntroActivity {

    @Override
    @SuppressWarnings("MissingPermission")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs has to be initialised here because onFinish later writes DEVICE_ID through it.
        Prefs.init(getApplicationContext());

        // Returning users skip the intro and go straight to the PIN screen
        if (AppUtils.SettingsStore.getSetting(this, "firsTime").equalsIgnoreCase("NotFirstTime")) {
            finish();
            Intent i = new Intent(getApplicationContext(), PinView.class);
            startActivity(i);
        }
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo WIFI = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo MOBILE = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi is tested first, so a device with both Wi-Fi and mobile data up gets the blocking
        // dialog, not the slides.
        if (WIFI != null && WIFI.isConnectedOrConnecting()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            // Being non-cancelable, back or an outside tap cannot dismiss it. The OK handler
            // finishes the activity and then calls System.exit(0), ending the whole process.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                    System.exit(0);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else if (MOBILE != null && MOBILE.isConnectedOrConnecting()) {
            enableLastSlideAlphaExitTransition(true);

                // The back button's opacity follows the swipe progress: percentage 0 leaves it
                // invisible, 0.5 half visible and 1 fully shown.
                getBackButtonTranslationWrapper()
                        .setEnterTranslation(new IViewTranslation() {
                            @Override
                            public void translate(View view, @FloatRange(from = 0, to = 1) float percentage) {
                                view.setAlpha(percentage);
                            }
                        });

                // Slides appear in the order of these addSlide calls: this intro, the agreement
                // slide, then the permission slide. Its message button shows the text through the
                // library's showMessage.
                addSlide(new SlideFragmentBuilder()
                                .backgroundColor(R.color.blue_dark)
                                .buttonsColor(R.color.blue)
                                .image(R.drawable.worldwide)
                                .title("CoopMIS")
                                .description("Opportunity for virtual Banking to the world")
                                .build(),
                        new MessageButtonBehaviour(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage("We provide solutions to make you love transacting");
                            }
                        }, "Transact with us"));

                addSlide(new AgreementSlide());

                // The intro library requests the permissions listed on this slide.
                // READ_PHONE_STATE is the one getDeviceId in onFinish depends on.
                addSlide(new SlideFragmentBuilder()
                                .backgroundColor(R.color.theme_color_primary)
                                .buttonsColor(R.color.blue_dark)
                                .neededPermissions(new String[]{Manifest.permission.INTERNET,
                                        Manifest.permission.READ_PHONE_STATE})
                                .image(R.drawable.smart_phone)
                                .title("Transact")
                                .description("Access your Mobile account, make payments, send and receive...")
                                .build(),
                        new MessageButtonBehaviour(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage("Sacco to Sacco, Bank to Sacco, Member to Member..");
                            }
                        }, "Explore"));
        } else {
            // No slides are added on this path, so there is no intro to finish.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }

    @Override
    public void onFinish() {

        super.onFinish();
        // Above P, that is API 29 and up, the device ID is not read and DEVICE_ID keeps whatever
        // value it already had.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Intent i = new Intent(getApplicationContext(), GetStarted.class);
            startActivity(i);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(getBaseContext().TELEPHONY_SERVICE);
            try {
                // The "" + turns a null ID into the text "null". When READ_PHONE_STATE was not
                // granted this throws SecurityException, and the empty catch means nothing is
                // stored and GetStarted is not opened.
                Prefs.putString("DEVICE_ID", "" + telephonyManager.getDeviceId());

                Intent i = new Intent(getApplicationContext(), GetStarted.class);
                startActivity(i);
            } catch (SecurityException se) {
            }
        }
    }
}
