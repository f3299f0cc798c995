/*
 * Takes the PIN that arrived by SMS after a reset and logs in with it. Like IntroActivity, it
 * builds its screen only on mobile data: Wi-Fi gets a dialog that ends the process, and no network
 * gets a plain alert. Typing four digits or pressing login posts a login request. On success the
 * session record is rebuilt with that PIN, ChangePin is opened and "reset" is set to "0". The
 * forgot-password link opens PinReset, and back returns to PinView.
 */
package com.brivevo.coopMIS.Landingscreens;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.ChangePin;
import com.brivevo.coopMIS.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.Record;

public class PinResetView extends AppCompatActivity implements View.OnClickListener {
    EditText pinInput;
    Button loginButton;
    ProgressBar progressBar;
    TextView forgotPasswordText;
    ImageView logoImage;
    @Override
        public void onPostCreate(@Nullable Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ThemeUtils.getColorById(PinResetView.this, R.color.theme_color_primary_dark));
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                        null, null, ThemeUtils.getThemeAttrColor(PinResetView.this, android.R.attr.colorPrimary));
                setTaskDescription(taskDescription);
            }
        }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo WIFI = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo MOBILE = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi is checked before mobile data, so when both are up the process-ending dialog wins.
        if (WIFI != null && WIFI.isConnectedOrConnecting()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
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
            Prefs.init(getApplicationContext());
            setContentView(R.layout.activity_pin_reset_view);
            TextView textView = findViewById(R.id.title);
            textView.setText(AppUtils.SettingsStore.getSetting(this, "sacco_name"));
            progressBar = findViewById(R.id.progressbar);
            loginButton = findViewById(R.id.bnt_login);
            loginButton.setOnClickListener(this);

            forgotPasswordText = findViewById(R.id.forgot_password);
            forgotPasswordText.setOnClickListener(this);

            pinInput = findViewById(R.id.pin);
            pinInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Submits as soon as four characters are present, without waiting for the
                    // login button.
                    if (charSequence.length() == 4) {
                        try {
                            submitPin();
                        } catch (NullPointerException np) {
                            AppUtils.showFinishableAlert(PinResetView.this, "Hi " + (AppSession.getInstance().getMemberRecord() == null ? "" : AppSession.getInstance().getMemberRecord().getMemberName()),
                                    "We are experiencing some network delays kindly try after 2 min", false);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Runs before any submit, so the session holds a member record whose msisdn submitPin
            // can send. The PIN stored at this point is the still-empty input.
            saveMemberDetails();
            loadLogo();
        } else {
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }
    /**
     * Tries Picasso's cache only (NetworkPolicy.OFFLINE) first. If that fails, it loads the same
     * "logoURL" over the network with the launcher icon as the error image, and a second failure
     * is only logged.
     */
    public void loadLogo(){
        logoImage = findViewById(R.id.imageview);
        Picasso.with(getApplicationContext()).load(AppUtils.SettingsStore.getSetting(this, "logoURL"))
                .networkPolicy(NetworkPolicy.OFFLINE).into(logoImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                Picasso.with(getApplicationContext()).load(AppUtils.SettingsStore.getSetting(PinResetView.this, "logoURL"))
                        .error(R.mipmap.ic_launcher)
                        .into(logoImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                Log.v("Picasso", "Could not fetch image");
                            }
                        });

            }
        });
    }
    @Override
    public void onClick(View view) {
        if (view == loginButton){
            try {
                submitPin();
            } catch (NullPointerException np) {
                String name = AppSession.getInstance().getMemberRecord() == null ? "" : AppSession.getInstance().getMemberRecord().getMemberName();
                // Takes the first word of the name in title case, e.g. "mary ANN" gives "mary" and
                // then "Mary". An empty or missing name yields "", because splitting "" gives one
                // empty word.
                String word = name.trim().split("\\s+")[0];
                String firstName = word.isEmpty() ? word : word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
                AppUtils.showAlertDialog(PinResetView.this, "Connection Lost", "Hi " + firstName + " We are unable to reach your Sacco at the Moment. Please try again later ");

            }
        }
        // PinReset opens on top, and this activity stays in the back stack beneath it.
        if (view == forgotPasswordText) {
            Intent intent = new Intent(getApplicationContext(), PinReset.class);
            startActivity(intent);
        }
    }

    public void submitPin(){
        String dID = Prefs.getString("DEVICE_ID", null);
        // The progress bar stays visible until the server responds.
        progressBar.setVisibility(View.VISIBLE);

        // Unlike PinReset, corporate_no comes from the "SMSVerificationCorporateNumber" setting. A
        // never-stored DEVICE_ID is sent as the text "null".
        String loginPayload = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID", null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"pin\": \"" + pinInput.getText().toString().trim() + "\",\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": \"" + AppUtils.SettingsStore.getSetting(this, "SMSVerificationCorporateNumber") + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.loginPath, loginPayload, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so it disappears on success, server error and malformed
                // response alike.
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject mainObject = new JSONObject(response);
                    if (mainObject.getBoolean("is_successful")) {
                        Intent intent = new Intent(getApplicationContext(), ChangePin.class);
                        startActivity(intent);
                        overridePendingTransition(0, R.anim.splash_fade_out);
                        // The record is rebuilt now so it carries the PIN the server just
                        // accepted, and then the same PIN is handed to ApiClient.
                        saveMemberDetails();
                        ApiClient.setPin(pinInput.getText().toString().trim());
                        finish();
                        // "0" replaces "timeout", so PinReset's onResume check no longer shows its
                        // timed-out layout.
                        AppUtils.SettingsStore.putSetting(PinResetView.this, "reset", "0");
                    }  else {
                        AppUtils.showAlertDialog(PinResetView.this, "Error", mainObject.getString("error"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private void saveMemberDetails() {
        try {
            // Expects the "MemberDetails" setting to be a JSON object holding every key read
            // below. A missing key or bad JSON throws JSONException, which is only logged and
            // leaves the session's earlier record in place.
            JSONObject memberDetails = new JSONObject(AppUtils.SettingsStore.getSetting(this, "MemberDetails"));

            Record record = new Record(memberDetails.getString("member_no"), memberDetails.getString("member_name"),
                    memberDetails.getString("member_ID"),
                    memberDetails.getString("gender"), memberDetails.getString("address"),
                    memberDetails.getString("date_of_birth"), memberDetails.getString("Email"),
                    memberDetails.getString("registration_date"), memberDetails.getString("employer_code"),
                    memberDetails.getString("monthly_contribution"),
                    memberDetails.getBoolean("registered"), memberDetails.getString("error"));

            // The msisdn comes from the separate "MSDN" setting, not from the member JSON.
            record.setMsisdn(AppUtils.SettingsStore.getSetting(this, "MSDN"));
            record.setPin(pinInput.getText().toString().trim());
            AppSession.getInstance().setMemberRecord(record);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onBackPressed() {
        // super closes this screen. FLAG_ACTIVITY_CLEAR_TOP then removes any activities above an
        // existing PinView in the task and brings that PinView forward instead of stacking a new
        // one.
        super.onBackPressed();
        Intent  intent = new Intent(getApplicationContext(), PinView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
