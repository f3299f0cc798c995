/*
 * Verifies the member before a PIN reset. The user types the last four digits of the phone number
 * held in the session record, with three tries and a 30-second countdown. A match reveals the
 * login button and posts a reset request; on success a dialog tells the user to wait for an SMS.
 * Running out of tries, the countdown ending or leaving the screen all store "reset" = "timeout",
 * and onPause then hands over to PinResetView. The call, email and share actions set the
 * contacting flag so the pause they cause is not treated as leaving.
 */
package com.brivevo.coopMIS.Landingscreens;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;

public class PinReset extends AppCompatActivity implements View.OnClickListener {

    /**
     * Counts wrong entries remaining. Each miss subtracts one, and reaching 0 closes the screen.
     */
    int attemptsLeft = 3;//Magic number
    boolean contacting;//call, email or share was opened over this screen: pausing for it is no leave
    Button loginButton, exitButton;
    EditText lastFourInput;
    LinearLayout mainLayout, callLayout, emailLayout, inviteLayout, timedLayout;
    ProgressBar progressBar;
    TextView messageText, timerText, attemptsText;
    @Override
        public void onPostCreate(@Nullable Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ThemeUtils.getColorById(PinReset.this, R.color.theme_color_primary_dark));
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                        null, null, ThemeUtils.getThemeAttrColor(PinReset.this, android.R.attr.colorPrimary));
                setTaskDescription(taskDescription);
            }
        }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_reset);
        Prefs.init(getApplicationContext());

        progressBar = findViewById(R.id.progressbar);
        mainLayout = findViewById(R.id.linearLayout);
        timedLayout = findViewById(R.id.linearLayout_timed);
        callLayout = findViewById(R.id.call);
        emailLayout = findViewById(R.id.email);
        inviteLayout = findViewById(R.id.invite);
        attemptsText = findViewById(R.id.attempt);
        exitButton = findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        callLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        messageText = findViewById(R.id.message);
        timerText = findViewById(R.id.timer);

        loginButton = findViewById(R.id.bnt_login);
        loginButton.setOnClickListener(this);

        // Stays hidden until the typed digits match the stored number.
        loginButton.setVisibility(View.GONE);
        lastFourInput = findViewById(R.id.last_four);
        lastFourInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every edit that leaves exactly four characters, including deleting back
                // from five. Each such edit is one attempt; for example, msisdn 254700001234 must
                // be answered with 1234.
                if(charSequence.length()==4){
                    String token = AppSession.getInstance().getMemberRecord().getMsisdn();
                    String lastFour="";
                    // A stored number shorter than four characters leaves lastFour empty, which a
                    // four-character entry can never equal, so every try then counts as a miss.
                    if(token.length()>=4){
                        lastFour = token.substring(token.length()-4);
                    }
                    if(lastFourInput.getText().toString().equalsIgnoreCase(lastFour)){
                        loginButton.setVisibility(View.VISIBLE);
                        verifyMsisdn();
                    }else{
                        messageText.setText(R.string.invalid_number_);
                        attemptsLeft--;
                        // The colour set after this is only a default. The checks below replace it
                        // when 2 or 1 attempts remain, and at 0 the screen closes instead.
                        attemptsText.setText(getResources().getString(R.string.attempts_lefts)+String.valueOf(attemptsLeft));
                        attemptsText.setTextColor(Color.parseColor("#006400"));
                        if(attemptsLeft==2){
                            attemptsText.setTextColor(Color.parseColor("#ff5722"));
                        }if(attemptsLeft==1){
                            attemptsText.setTextColor(Color.parseColor("#C62828"));
                        }if(attemptsLeft==0){
                            // finish() leads to onPause, which stores the same timeout and opens
                            // PinResetView. The putSetting call here runs as well.
                            finish();
                            AppUtils.SettingsStore.putSetting(PinReset.this,"reset", "timeout");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Runs for 30 s with one tick a second, starting when the screen is created, whatever the
        // input. The display shows whole seconds left; for example, 29999 ms shows 29.
        CountDownTimer timerCounter = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                timerText.setText(getString(R.string.sec_rem_) + millisUntilFinished / 1000);
                                timerText.setTextColor(Color.parseColor("#006400"));
            }
            // The end of the countdown closes the screen in the same way as the last failed
            // attempt.
            public void onFinish() {
                timerText.setText(R.string.done_);
                finish();
                AppUtils.SettingsStore.putSetting(PinReset.this,"reset", "timeout");

            }
        };
        timerCounter.start();
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity, so a click runs at most one action.
        if (view == callLayout) {
            callSupport();
        }
        if (view == emailLayout) {
            sendEmail();
        }
        if (view == inviteLayout) {
           shareApp();
        }
        if (view == exitButton) {
            finish();
        }
    }

    /**
     * Sends the reset request with the session's API key and token, the stored device ID, the
     * member's msisdn and the "default_account" and "companyId" settings. The JSON is built by
     * concatenation, so a DEVICE_ID never stored is sent as the text "null".
     */
    public void verifyMsisdn(){
        messageText.setText(R.string.verifying_);
        messageText.setTextColor(Color.parseColor("#006400"));
        String dID = Prefs.getString("DEVICE_ID", null);

        String resetPinPayload = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+dID+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";
        // Success shows a dialog asking the user to wait for an SMS; otherwise the server's
        // "error" text is shown. A response that isn't JSON, or lacks a key read here, only prints
        // a stack trace.
        ApiClient.postRequestWithToken(this, ApiClient.resetPinPath, resetPinPayload, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject mainObject = new JSONObject(response);
                    if (mainObject.getBoolean("is_successful")) {
                        AppUtils.showAlertDialog(PinReset.this, "","Please wait for an SMS");
                    }else {
                        AppUtils.showAlertDialog(PinReset.this, "Alert!",mainObject.getString("error"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pauses caused by the call, email or share intents return here without the timeout, so
        // the user can come back and carry on.
        if (contacting) {
            return;
        }
        // Every other pause marks the reset as timed out and moves on to PinResetView. That
        // includes the pause after finish() from the timer, the last miss or the exit button.
        AppUtils.SettingsStore.putSetting(PinReset.this,"reset", "timeout");
        AppUtils.showToast(this, "Input PIN sent via SMS");
        AppUtils.openActivityIfActivated(getApplicationContext(), PinResetView.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on every return, so the next pause counts as leaving unless another
        // contact action sets it again.
        contacting = false;
        // Once a timeout has been recorded, the input form is swapped for the timed-out layout.
        if(AppUtils.SettingsStore.getSetting(PinReset.this,"reset").equalsIgnoreCase("timeout")){
            mainLayout.setVisibility(View.GONE);
            timedLayout.setVisibility(View.VISIBLE);

        }

    }
    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen; only the countdown, the attempts
        // or the exit button do.
        AppUtils.showToast(this, "Not Allowed Wait for the timeout");

    }

    public void shareApp() {
        PackageManager pm = getPackageManager();
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // When the package is missing, contacting stays false and only the toast is shown.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! try out Msacco+ in your Sacco \n" +
                    "https://play.google.com/store/apps/details?id=com.brivevo.coopMIS&hl=en ");
            startActivity(Intent.createChooser(sendIntent, "Share with"));
            // This is set after startActivity so that the pause the share sheet causes is ignored
            // in onPause.
            contacting = true;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed",
                    Toast.LENGTH_SHORT).show();
        }
    }
    public void sendEmail() {
        // The recipient comes from the "email" setting and the subject from resources, with an
        // empty body; the chooser lets the user pick a mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", AppUtils.SettingsStore.getSetting(this, "email"), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.enquiry));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
        contacting = true;
    }

    public void callSupport() {
        try {
            String support_number = AppUtils.SettingsStore.getSetting(this, "contact");
            String call_support = "tel:" + support_number;
            // ACTION_CALL places the call directly and requires the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(call_support));
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                return;
            }
            // Without that permission the method has already returned, so no call is placed and
            // contacting stays false.
            startActivity(intent);
            // This is reached only when the call activity started. Any exception, including one
            // from startActivity, is swallowed and leaves contacting false.
            contacting = true;

        } catch (Exception exc) {
        }
    }
}
