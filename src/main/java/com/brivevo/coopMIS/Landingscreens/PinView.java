/*
 * Login screen for entering a four-digit PIN. It first checks the connection and blocks Wi-Fi,
 * then posts the PIN with the stored API key, device id and token to the login endpoint. Before
 * login, the member Record is rebuilt from the saved MemberDetails JSON and placed in the app
 * session, because verifyPin and loadSaccoList read the msisdn from it. A successful response
 * opens the dashboard, stores the PIN and closes this screen. When started with accountSwitch set
 * to "switch", it first shows a dialog that fetches and lists the member's saccos.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Prefs;
import unnamed.Record;
import unnamed.SaccoInfo;
import unnamed.SaccoSelectAdapter;

/**
 * Acts as its own click listener for the login button and forgot-password link, and as the
 * selection listener handed to the sacco adapter.
 */
public class PinView extends BaseActivity implements View.OnClickListener, SaccoSelectAdapter.SaccoSelectListener {

    Button loginButton;
    ProgressBar progressBar;
    ImageView logoView;
    EditText pinField;
    TextView titleView;
    TextView forgotPasswordView;
    RecyclerView saccoRecyclerView;
    ProgressBar saccoProgressBar;
    RelativeLayout relativeLayout;
    /**
     * Overwritten in onCreate by the intent extra, so it becomes null when the launching intent
     * carries no accountSwitch value.
     */
    String accountSwitch = "default";

    /**
     * On Lollipop and later, draws an opaque status bar in the theme's dark primary colour and
     * tints the recents entry with the theme primary; older versions keep the default window.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A Wi-Fi connection blocks the app: the non-cancelable dialog's only button finishes the
        // activity and exits the process. The mobile check below is a separate if, so when both
        // networks are up the layout still loads behind the dialog.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            builder.setCancelable(false);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                    System.exit(0);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // The screen is only built when mobile data is connected or connecting; otherwise none of
        // the view fields are assigned.
        if (mobile != null && mobile.isConnectedOrConnecting()) {
            setContentView(R.layout.activity_pin_code);
            Intent intent = getIntent();
            accountSwitch = intent.getStringExtra("accountSwitch");
            relativeLayout = findViewById(R.id.relative);
            // Must run before verifyPin or loadSaccoList read DEVICE_ID from Prefs.
            Prefs.init(getApplicationContext());
            titleView = findViewById(R.id.title);
            titleView.setText(AppUtils.SettingsStore.getSetting(this, "sacco_name"));
            progressBar = findViewById(R.id.progressbar);
            loginButton = findViewById(R.id.bnt_login);
            loginButton.setOnClickListener(this);
            forgotPasswordView = findViewById(R.id.forgot_password);
            forgotPasswordView.setOnClickListener(this);

            pinField = findViewById(R.id.pin);

            // Opens the sacco picker at once. This happens before saveMemberDetails below, so
            // loadSaccoList builds its request from whatever member record the session already
            // holds.
            if (accountSwitch != null && accountSwitch.equals("switch")) {
                showSaccoDialog();
            }
            pinField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Login fires on its own when the trimmed text reaches exactly four
                    // characters. Typing a fifth character does not resend, but deleting back to
                    // three and retyping the fourth does.
                    if (s.toString().trim().length() == 4) {
                        // verifyPin dereferences the session's member record and token store; a
                        // NullPointerException from either is shown as a network-delay alert
                        // addressed to the member's name, or to an empty name when no record is
                        // set.
                        try {
                            verifyPin();
                        } catch (NullPointerException e) {
                            AppUtils.showFinishableAlert(PinView.this,  "Hi "+ (AppSession.getInstance().getMemberRecord() == null ? "" : AppSession.getInstance().getMemberRecord().getMemberName()), "We are experiencing some network delays kindly try after 2 min",false );
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The PIN field is still empty here, so the session record's PIN stays blank until the
            // second call after a successful login.
            saveMemberDetails();
            loadLogo();

            AppUtils.SettingsStore.getSetting(this, "SMSVerificationCorporateNumber");

        } else if (wifi == null || !wifi.isConnectedOrConnecting()) {
            // Skipped when Wi-Fi is up, since the Wi-Fi dialog is already showing; reached only
            // when neither network is connected.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }

    /**
     * Loads the stored logoURL into the image view from Picasso's cache only. On a cache miss, the
     * error callback retries with a normal network load, and if that also fails it falls back to
     * the bundled drawable.
     */
    public void loadLogo() {
        logoView = findViewById(R.id.imageview);
        Picasso.with(getApplicationContext()).load(AppUtils.SettingsStore.getSetting(this, "logoURL"))
                .networkPolicy(NetworkPolicy.OFFLINE).into(logoView,new com.squareup.picasso.Callback() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                //Try again online if cache failed
                Picasso.with(getApplicationContext())
                        .load(AppUtils.SettingsStore.getSetting(PinView.this, "logoURL"))
                        .error(R.drawable.coopmis_white)
                        .into(logoView, new com.squareup.picasso.Callback() {

                            @Override
                            public void onSuccess() {

                            }
                            @Override
                            public void onError() {


                            }
                        });
            }
        });
    }


    @Override
    public void onClick(View v) {

        if (v == loginButton) {
            try {
                verifyPin();
            }catch (NullPointerException e) {
                String fullName = AppSession.getInstance().getMemberRecord() == null ? "" : AppSession.getInstance().getMemberRecord().getMemberName();

                //Extract firstname
                String nameParts [] = fullName.trim().split("\\s+");
                // Whitespace splitting gives the first word; an empty name yields a single empty
                // part, so the greeting carries no name. Example: "  ALPHA BETA " trims to "ALPHA
                // BETA", splits into two parts and becomes "Alpha".
                String firstName=nameParts[0];
                if (!firstName.isEmpty()) firstName=firstName.substring(0,1).toUpperCase() + firstName.substring(1).toLowerCase();
                AppUtils.showAlertDialog(PinView.this, "Connection Lost", "Hi " + firstName + " We are unable to reach your Sacco at the Moment." +
                        " Please try again later ");

            }
        }
        // The forgot-password link only shows an "inactive" toast.
        if (v == forgotPasswordView) {
            try {
                Toast.makeText(getApplicationContext(), "inactive", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Hides the keyboard, shows the spinner and disables the login button until a response
     * arrives, then posts the login JSON. The body is built by string concatenation, so each value
     * is inserted as-is between quotes, and a missing DEVICE_ID or setting appears as the text
     * null.
     */
    public void verifyPin() {
        AppUtils.hideKeyboard(this);
        Prefs.getString("DEVICE_ID", null);
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        ApiClient.postRequestWithToken(
                this,
                ApiClient.loginPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  },\n" +
                        "  \"pin\": \"" + pinField.getText().toString().trim() + "\",\n" +
                        "  \"msisdn\": \""+ AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                        "  \"corporate_no\": \""+AppUtils.SettingsStore.getSetting(this, "SMSVerificationCorporateNumber") +"\",\n" +
                        "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {

                        // The spinner is hidden for every response, but the button is re-enabled
                        // only on the failure paths; on success the activity finishes instead.
                        progressBar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing is_successful key throws JSONException, which is handled
                            // below like malformed JSON.
                            if (jsonObject.getBoolean("is_successful")) {
                                //login successful
                                startActivity(new Intent(getApplicationContext(), DashboardMain.class));
                                overridePendingTransition(0, R.anim.splash_fade_out);
                                // Runs after the PIN has been typed, so the rebuilt session record
                                // now carries the entered PIN along with the stored details and
                                // msisdn.
                                saveMemberDetails();
                                ApiClient.setPin(pinField.getText().toString().trim());
                                finish();
                                // Still executes after finish(), because finish only schedules the
                                // activity's teardown.
                                AppUtils.SettingsStore.putSetting(PinView.this, "reset", "0");

                            } else {
                                loginButton.setEnabled(true);
                                //login failed
                                AppUtils.showAlertDialog(
                                        PinView.this,
                                        "Error",
                                        jsonObject.getString("error")
                                );
                            }
                        } catch (JSONException e) {
                            // Malformed or unexpected JSON only re-enables the button; no message
                            // is shown to the member.
                            e.printStackTrace();
                            loginButton.setEnabled(true);


                        }

                    }
                }
        );
    }

    /**
     * Rebuilds the member Record from the JSON saved under MemberDetails and stores it in the app
     * session. Every listed key is required: getString and getBoolean throw JSONException on a
     * missing key, which is logged and leaves the session record unchanged.
     */
    private void saveMemberDetails() {
        try {
            JSONObject jsonObject = new JSONObject( AppUtils.SettingsStore.getSetting(this, "MemberDetails"));
            Record record = new Record(
                    jsonObject.getString("member_no"),
                    jsonObject.getString("member_name"),
                    jsonObject.getString("member_ID"),
                    jsonObject.getString("gender"),
                    jsonObject.getString("address"),
                    jsonObject.getString("date_of_birth"),
                    jsonObject.getString("Email"),
                    jsonObject.getString("registration_date"),
                    jsonObject.getString("employer_code"),
                    jsonObject.getString("monthly_contribution"),
                    jsonObject.getBoolean("registered"),
                    jsonObject.getString("error")
            );
            // The msisdn comes from the MSDN setting, which SMSVerify writes after a code matches.
            record.setMsisdn(AppUtils.SettingsStore.getSetting(this, "MSDN"));
            record.setPin(pinField.getText().toString().trim());
            AppSession.getInstance().setMemberRecord(record);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

   /**
    * Builds a non-cancelable dialog around the alert layout and keeps its recycler view and
    * progress bar in fields, so loadSaccoList and populateSaccoList can fill them later.
    */
   public void showSaccoDialog(){
       final android.support.v7.app.AlertDialog.Builder builder = new
               android.support.v7.app.AlertDialog.Builder(PinView.this);
       // Get the layout inflater
       LayoutInflater inflater = LayoutInflater.from(PinView.this);
       // Inflate and set the layout for the dialog
       // Pass null as the parent view because its going in the dialog layout

       View view = inflater.inflate(R.layout.alert, null);
       TextView dialogTitle=view.findViewById(R.id.title);
       saccoRecyclerView=view.findViewById(R.id.recyclerView);
       saccoProgressBar=view.findViewById(R.id.progress_sacco);

       dialogTitle.setText("Select Sacco");
       builder.setView(view);
       builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               // Re-reads sacco_name when the dialog closes, so the title shows the stored value
               // at that moment.
               titleView.setText(AppUtils.SettingsStore.getSetting(PinView.this, "sacco_name"));


           }
       });
       builder.setCancelable(false);
       // Create and show the dialog
       builder.show();
       // Called after show(), so the dialog and its spinner are visible while the list loads.
       loadSaccoList();

   }
    /**
     * Posts the device credentials and the session msisdn to the corporate-number endpoint, then
     * turns each sacco_info entry into a SaccoInfo. The request is sent with the application
     * context rather than the activity.
     */
    public void loadSaccoList() {
        saccoProgressBar.setVisibility(View.VISIBLE);

        String deviceId = Prefs.getString("DEVICE_ID", null);

        ApiClient.postRequestWithToken(
                getApplicationContext(),
                ApiClient.getCorporateNumberPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + deviceId + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \""+ AppSession.getInstance().getMemberRecord().getMsisdn()+"\"\n" +
                        "}\n",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {


                        try {

                            List<SaccoInfo> saccoInfoList = new ArrayList<>();
                            JSONObject jsonObject = new JSONObject(response);
                            // On an unsuccessful response the progress bar stays visible, and the
                            // server's error text is shown with a help line appended.
                            if (jsonObject.getBoolean("is_successful")) {
                                //update the list;
                                saccoProgressBar.setVisibility(View.GONE);

                                // parse json result
                                JSONArray jsonArray = jsonObject.getJSONArray("sacco_info");

                                // Every entry must have all seven keys. A single missing key
                                // throws JSONException, so no list is populated at all, even
                                // though the spinner was already hidden.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject saccoObject = jsonArray.getJSONObject(i);


                                    saccoInfoList.add(
                                            new SaccoInfo(
                                                    saccoObject.getString("sacco_name"),
                                                    saccoObject.getString("corporate_no"),
                                                    saccoObject.getString("corporate_no2"),
                                                    saccoObject.getString("logo"),
                                                    saccoObject.getString("email"),
                                                    saccoObject.getString("contact"),
                                                    saccoObject.getString("CompanyID")
                                            )
                                    );
                                }
                                populateSaccoList(saccoInfoList);

                            } else {

                                String errorMessage = jsonObject.getString("error");
                                AppUtils.showAlertDialog(
                                        PinView.this,
                                        "Alert",
                                        errorMessage + ". Call 0700000000 for help"
                                );
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Hides the spinner so a parse failure does not leave it spinning; the
                            // list stays empty.
                            saccoProgressBar.setVisibility(View.GONE);

                        }

                    }
                }
        );
    }
    /**
     * Gives the recycler view a vertical linear layout and a new adapter over the parsed list,
     * with this activity as the selection listener.
     */
    private void populateSaccoList(List<SaccoInfo> saccoInfoList) {
        SaccoSelectAdapter saccoSelectAdapter= new SaccoSelectAdapter(PinView.this, saccoInfoList, PinView.this);
        saccoRecyclerView.setLayoutManager(new LinearLayoutManager(PinView.this));
        saccoRecyclerView.setAdapter(saccoSelectAdapter);
        saccoRecyclerView.setHasFixedSize(false);
    }

    /**
     * Selection callback from the adapter; it takes no action here.
     */
    @Override
    public void onSaccoSelected(String saccoName) {

    }
}
