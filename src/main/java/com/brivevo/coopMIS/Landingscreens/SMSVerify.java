/*
 * Phone-number verification screen that runs behind the same Wi-Fi/mobile-data gate as the PIN
 * screen. It generates a random four-digit code, asks the server to text it to the member's
 * msisdn, and compares it with what the member types into four single-digit fields. An SMS
 * Retriever listener is started before the request, and a local broadcast receiver fills the
 * fields when an otp extra arrives. The Prefs "Activity" value decides where a matching code
 * leads: the transfer screens for "transfer" and "iswTransfer", otherwise the PIN screen after
 * marking the number verified.
 */
package com.brivevo.coopMIS.Landingscreens;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.InterswitchTransfer;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.TransferToMember;
import com.brivevo.coopMIS.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;

import unnamed.ApiClient;
import unnamed.AppSignatureHelper;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Prefs;
import unnamed.UserDetails;

public class SMSVerify extends BaseActivity implements View.OnClickListener {

    Button verifyButton;
    Button verifyAnotherWayButton;
    EditText smsCodeField, otpField1, otpField2, otpField3, otpField4;
    ProgressBar progressBar;
    /**
     * Replaced by the generated code in sendVerificationSms; the comparisons use expectedCode, not
     * this field.
     */
    private String randomCode = "p[";
    String placeholder = " ";
    private String activityName = " ";
    BroadcastReceiver otpReceiver;
    private String receivedOtp;
    LinearLayout smsVerifyLayout;
    /**
     * Stays null if sendVerificationSms never completes, and since enteredCode.equals(null) is
     * false, every entry is then rejected.
     */
    private String expectedCode;
    private String enteredCode;
    ArrayList<String> appSignatures;
    private String smsMessage;
    TextView timerMessage;

    /**
     * Applies the same status-bar and recents colouring as the PIN screen on Lollipop and later.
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
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Unlike the PIN screen, the mobile branch here is an else-if, so with Wi-Fi up the layout
        // is never loaded and only the exit dialog shows.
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
        } else if (mobile != null && mobile.isConnectedOrConnecting()) {

            Prefs.init(getApplicationContext());
            setContentView(R.layout.sms_verify_activity);
            verifyAnotherWayButton = findViewById(R.id.bNavigate);
            progressBar = findViewById(R.id.progress);
            smsCodeField = findViewById(R.id.edVerifySMS);
            otpField1 = findViewById(R.id.et_otp_1);
            otpField2 = findViewById(R.id.et_otp_2);
            otpField3 = findViewById(R.id.et_otp_3);
            otpField4 = findViewById(R.id.et_otp_4);
            timerMessage = findViewById(R.id.timer_message);
            smsVerifyLayout = findViewById(R.id.linear_sms_verify);

            // Started first, so the delay before the alternative option appears counts from screen
            // creation.
            startResendTimer();

            // get app signatures
            AppSignatureHelper appSignatureHelper = new AppSignatureHelper(SMSVerify.this);
            // sendVerificationSms appends the signature at index 0. An empty list throws there,
            // and onCreate's catch swallows the exception.
            appSignatures = appSignatureHelper.getAppSignatures();
            otpReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    //Get the bundle from intent.
                    Bundle bundle = intent.getExtras();
                    assert bundle != null;
                    // get the otp key
                    receivedOtp = "" + bundle.getString("otp");
                    progressBar = findViewById(R.id.progress);
                    progressBar.setVisibility(View.GONE);
                    assert receivedOtp != null;
                    // Concatenating with "" turns a missing extra into the text null. Each of the
                    // first four characters goes into its own field, so a value shorter than four
                    // throws. Example: "4821" puts 4, 8, 2 and 1 into fields one to four.
                    otpField1.setText(String.format("%s", receivedOtp.charAt(0)));
                    otpField2.setText(String.format("%s", receivedOtp.charAt(1)));
                    otpField3.setText(String.format("%s", receivedOtp.charAt(2)));
                    // Filling the fourth field fires its watcher, which routes the verification on
                    // its own, so a received code needs no button press.
                    otpField4.setText(String.format("%s", receivedOtp.charAt(3)));
                    smsCodeField.setText(receivedOtp);


                }

            };

            // Register the broadcast receiver with the intent filter object.
            LocalBroadcastManager.getInstance(SMSVerify.this).registerReceiver(otpReceiver,
                    new IntentFilter("broadcastmsaccoApp"));

            verifyAnotherWayButton.setOnClickListener(this);
            smsCodeField = findViewById(R.id.edVerifySMS);
            verifyButton = findViewById(R.id.bVerify);
            verifyButton.setOnClickListener(this);

            // Reassigns the progressBar field from the progress view to the progressbar view; the
            // receiver looks up progress again itself before hiding it.
            progressBar = findViewById(R.id.progressbar);
            // A missing CorporateNo extra is passed on as null and stored as default_account. Any
            // exception while sending, including a missing member record, is swallowed and leaves
            // expectedCode unset.
            try {
                Intent intent = getIntent();
                String CorporateNo = intent.getStringExtra("CorporateNo");
                sendVerificationSms(CorporateNo);
            } catch (Exception e) {

            }


            otpField1.addTextChangedListener(new OtpTextWatcher(otpField1));
            otpField2.addTextChangedListener(new OtpTextWatcher(otpField2));
            otpField3.addTextChangedListener(new OtpTextWatcher(otpField3));
            otpField4.addTextChangedListener(new OtpTextWatcher(otpField4));

        } else {
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }

    @Override
    public void onClick(View v) {

        // Exceptions from routing, such as a missing member record inside saveSession, are
        // ignored.
        if (v == verifyButton) {
            try {
                routeAfterVerify();
            }catch (Exception e)
            {}


        }
        // The alternative path opens CloudVerify and closes this screen.
        if (v == verifyAnotherWayButton) {
            Intent intent = new Intent(getApplicationContext(), CloudVerify.class);
            startActivity(intent);

            finish();


        }
    }

    /**
     * Starts the SMS Retriever, stores the corporate number as default_account, builds the message
     * from the first name, a fresh code and the app signature, and posts it with the device
     * credentials. The response is ignored, so verification relies only on the locally kept
     * expectedCode.
     */
    public void sendVerificationSms(String corporateNo) {

        startSmsRetriever();
        AppUtils.SettingsStore.putSetting(this, "default_account", corporateNo);

        String memName = AppSession.getInstance().getMemberRecord().getMemberName();
        //Extract firstname
        String nameParts[] = memName.split("\\s+");
        String firstName = nameParts[0];
        // Capitalises the first name; an empty first part makes substring(0, 1) throw, and the
        // caller's catch absorbs it. Example: "alpha beta" becomes "Alpha".
        firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1).toLowerCase();


        int maximum = 9999;
        int minimum = 1000;
        int range = maximum - minimum + 1;
        // nextInt(9000) returns 0 to 8999, and adding 1000 gives 1000 to 9999, so the code always
        // has exactly four digits to match the four input fields.
        int randomNumber = new SecureRandom().nextInt(range) + minimum;
        randomCode = String.valueOf(randomNumber);
         // Starts with <#> and ends with the app signature hash, the layout the SMS Retriever API
         // recognises for messages meant for this app.
         smsMessage = "<#> Hi " + firstName + ", your verification code is :" + String.valueOf(randomNumber)+" "+appSignatures.get(0);

        expectedCode = String.valueOf(randomNumber);

        // The corporate_no sent is UserDetails.currentSession, not the corporateNo argument, which
        // is only stored as default_account.
        ApiClient.postRequestWithToken(
                this,
                ApiClient.sendSms2Path,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                        "  \"message\": \"" + smsMessage + "\",\n" +
                        "  \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                        "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {

                    }
                }
        );
    }


    /**
     * Asks Play services to watch for one matching SMS; the success and failure callbacks take no
     * action.
     */
    public void startSmsRetriever() {
        // Get an instance of SmsRetriever class and start listening for the verification SMS.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleSuccess(aVoid);
            }

            public void handleSuccess(Void aVoid) {

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Default route. On a match it marks the number verified, saves the session msisdn as MSDN
     * (which PinView reads when rebuilding the member record), and opens the PIN screen; the
     * skipped flag is written after finish().
     */
    private void verifyEnteredCode() {
        AppUtils.hideKeyboard(this);
        collectEnteredCode();

        if (enteredCode.equals(expectedCode)) {


            AppUtils.SettingsStore.putSetting(this, "SMSVerify", "true");
            AppUtils.SettingsStore.putSetting(this, "MSDN", AppSession.getInstance().getMemberRecord().getMsisdn());
            AppUtils.SettingsStore.putSetting(this, "firsTime", "NotFirstTime");

            startActivity(new Intent(this, PinView.class));
            finish();
            AppUtils.SettingsStore.putSetting(this, "skipped", "false");

        } else {
            showSnackbar("verification code is not valid");
        }
    }

    private void showSnackbar(String validationMessage) {
        // Duration is given directly as 2000 ms rather than as one of the Snackbar length
        // constants.
        Snackbar sn = Snackbar.make(findViewById(android.R.id.content), validationMessage, 2000);
        sn.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        sn.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        sn.show();
    }

    /**
     * Reads the Prefs "Activity" value, which defaults to a single space, to choose the
     * destination. Both transfer cases check the code themselves and launch from the application
     * context, hence FLAG_ACTIVITY_NEW_TASK, and leave this screen open. Any other value goes to
     * verifyEnteredCode.
     */
    private void routeAfterVerify() {



        activityName=Prefs.getString("Activity"," ");
        // Must run before the comparisons, since enteredCode is null until it is first collected.
        collectEnteredCode();

       switch (activityName){

          case "transfer": if (enteredCode.equals(expectedCode)) {
            saveSession();
           Intent intent = new Intent(getApplicationContext(), TransferToMember.class);
           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           getApplicationContext().startActivity(intent);
          } else {
              showSnackbar("verification code is not valid");
          }
          break;
          case "iswTransfer":if (enteredCode.equals(expectedCode)) {
              saveSession();
              Intent intent = new Intent(getApplicationContext(), InterswitchTransfer.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getApplicationContext().startActivity(intent);
          } else {
              showSnackbar("verification code is not valid");
          }
          break;
          default:
              verifyEnteredCode();
              break;
      }

    }
    /**
     * Copies the Prefs "account" value into default_account, makes it the current UserDetails
     * session, and records the same verified flags as verifyEnteredCode.
     */
    private void saveSession(){
        AppUtils.SettingsStore.putSetting(getApplicationContext(), "default_account", Prefs.getString("account"," "));
        UserDetails.setCurrentSession(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account"));
        AppUtils.SettingsStore.putSetting(this, "SMSVerify", "true");
        AppUtils.SettingsStore.putSetting(this, "MSDN", AppSession.getInstance().getMemberRecord().getMsisdn());
        AppUtils.SettingsStore.putSetting(this, "firsTime", "NotFirstTime");
    }



    @Override
    public void onDestroy() {
        try {
            // Any exception while unregistering is ignored so that super.onDestroy() still runs.
            LocalBroadcastManager.getInstance(SMSVerify.this).unregisterReceiver(otpReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();

    }
    private void collectEnteredCode() {
         // Joins the four fields in order without trimming. An empty field just shortens the
         // result, e.g. "4", "", "2", "1" gives "421", which never equals a four-digit code.
         enteredCode=otpField1.getText().toString() + otpField2.getText().toString() + otpField3.getText().toString() + otpField4.getText().toString();
    }

    //OTP text watchers
    public class OtpTextWatcher implements TextWatcher {

        /**
         * The field this watcher is attached to; afterTextChanged switches on its id to decide
         * which neighbour gets focus.
         */
        private View otpView;

        private OtpTextWatcher(View view) {
            this.otpView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        /**
         * One character moves focus forward and highlights the next field, while an emptied field
         * moves focus back and resets its background. Only the fourth field triggers verification.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String text = s.toString();
            //Get viewId
            switch (otpView.getId()) {
                case R.id.et_otp_1:
                    if (text.length() == 1) {
                        otpField1.setBackgroundResource(R.drawable.et_otp_bg_selected);
                        otpField2.requestFocus();
                        otpField2.setBackgroundResource(R.drawable.et_otp_bg_selected);


                    } else if (text.length() == 0) {
                        otpField1.requestFocus();
                        otpField1.setBackgroundResource(R.drawable.et_otp_bg);
                    }
                    break;
                case R.id.et_otp_2:
                    if (text.length() == 1) {
                        otpField3.setBackgroundResource(R.drawable.et_otp_bg_selected);
                        otpField3.requestFocus();
                    } else if (text.length() == 0) {
                        otpField1.requestFocus();
                        otpField2.setBackgroundResource(R.drawable.et_otp_bg);
                    }
                    break;

                case R.id.et_otp_3:
                    if (text.length() == 1) {
                        otpField4.requestFocus();
                        otpField4.setBackgroundResource(R.drawable.et_otp_bg_selected);

                    } else if (text.length() == 0) {
                        otpField2.requestFocus();
                        otpField3.setBackgroundResource(R.drawable.et_otp_bg);
                    }
                    break;

                case R.id.et_otp_4:
                    if (text.length() == 0) {
                        otpField3.requestFocus();
                        otpField4.setBackgroundResource(R.drawable.et_otp_bg);

                    } else if (otpField1.getText().toString().trim().length() == 1 ||
                            otpField2.getText().toString().trim().length() == 1 ||
                            otpField3.getText().toString().trim().length() == 1 ||
                            otpField4.getText().toString().trim().length() == 1){
                        // Runs when the fourth field is non-empty and any field holds exactly one
                        // non-space character, so an incomplete code is checked too and gets the
                        // invalid-code snackbar.
                        try {
                            routeAfterVerify();
                        }catch (Exception e) {

                        }
                    }
                    break;
            }

        }

    }

    /**
     * Counts down 9.5 seconds in one-second ticks with no per-tick update, then hides the timer
     * message and shows the verify-another-way button.
     */
    void startResendTimer() {
        new CountDownTimer(9500, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                timerMessage.setVisibility(View.GONE);
                verifyAnotherWayButton.setVisibility(View.VISIBLE);


            }

        }.start();
    }

}
