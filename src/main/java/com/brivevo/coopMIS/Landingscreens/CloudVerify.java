/*
 * Confirms the member's phone number through Firebase phone authentication before the user can go
 * on to the PIN screen. onCreate binds six single-digit boxes and at once asks Firebase to send a
 * code to the number in the session's member record. The callbacks store the verification id when
 * the code is sent, or fill the boxes and verify straight away when Firebase retrieves the code
 * itself. Both paths, button and auto-retrieval, go through verifyCode and then signIn, which on
 * success writes verification flags to the settings store and opens PinView. verificationId is the
 * state shared between the callbacks and the button handler.
 */
package com.brivevo.coopMIS.Landingscreens;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import unnamed.AppSession;
import unnamed.AppUtils;

public class CloudVerify extends AppCompatActivity {
    /**
     * Each box holds one character of the code; getEnteredCode joins them in this order.
     */
    EditText firstOtpDigit, secondOtpDigit, thirdOtpDigit, fourthOtpDigit, fifthOtpDigit, sixthOtpDigit;
    Button verifyButton;
    private FirebaseAuth auth;
    /**
     * Stays null until onCodeSent runs; verifyCode reads it to build the credential.
     */
    private String verificationId;

    /**
     * Runs after onCreate, so the window and theme exist when the bar colour is changed.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Changes status bar and task manager item color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar colour only takes effect with system bar backgrounds drawn and
            // translucent status cleared, so both flags are set before setStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // Null label and icon keep the app's own ones in the recents entry; only the header
            // colour changes.
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_verify);
        verifyButton = (Button) findViewById(R.id.btn_verifyCloud);
        firstOtpDigit = (EditText) findViewById(R.id.et_otp_1);
        secondOtpDigit = (EditText) findViewById(R.id.et_otp_2);
        thirdOtpDigit = (EditText) findViewById(R.id.et_otp_3);
        fourthOtpDigit = (EditText) findViewById(R.id.et_otp_4);
        fifthOtpDigit = (EditText) findViewById(R.id.et_otp_5);
        sixthOtpDigit = (EditText) findViewById(R.id.et_otp_6);

        //initialize Firebase Auth
        auth = FirebaseAuth.getInstance();

        // The request starts in onCreate, so every creation of the activity, recreation included,
        // asks for a new code.
        sendVerificationCode();
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifies only once all six boxes are filled and onCodeSent has stored the id.
                if (verificationId != null && getEnteredCode().length() == 6) {
                    verifyCode(getEnteredCode());
                }
            }
        });
    }

    /**
     * Empty boxes add nothing, so boxes "1","2","","4","5","6" give "12456", length 5, which the
     * button handler ignores.
     */
    String getEnteredCode() {
        return firstOtpDigit.getText().toString() + secondOtpDigit.getText().toString() + thirdOtpDigit.getText().toString() + fourthOtpDigit.getText().toString() + fifthOtpDigit.getText().toString() +
                sixthOtpDigit.getText().toString();
    }

    /**
     * The number goes to Firebase exactly as held in the member record, so it has to be in
     * international form with its leading dial code; substring(0, 4) throws if it has fewer than
     * four characters.
     */
    private void sendVerificationCode() {
        String msisdn = AppSession.getInstance().getMemberRecord().getMsisdn();
        String countryCode = msisdn.substring(0, 4);
        // Callbacks run on the main thread, so they can write to the boxes directly; the 60-second
        // value is the auto-retrieval timeout.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(AppSession.getInstance().getMemberRecord().getMsisdn(), 60, TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, verificationCallbacks);
    }


    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // The SMS code is null when Firebase verifies the number without an SMS, in which case
            // nothing is filled or verified here.
            String otp = phoneAuthCredential.getSmsCode();
            if (otp != null) {
                // Reads characters 0 to 5, so the code is expected to be six characters long.
                firstOtpDigit.setText(String.valueOf(otp.charAt(0)));
                secondOtpDigit.setText(String.valueOf(otp.charAt(1)));
                thirdOtpDigit.setText(String.valueOf(otp.charAt(2)));
                fourthOtpDigit.setText(String.valueOf(otp.charAt(3)));
                fifthOtpDigit.setText(String.valueOf(otp.charAt(4)));
                sixthOtpDigit.setText(String.valueOf(otp.charAt(5)));
                verifyCode(otp);//auto-retrieval or instant validation
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Only the Firebase message is shown; verificationId and the boxes keep their current
            // values.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            // The resend token is not kept; only the id is needed to build credentials.
            verificationId = s;
        }

    };

    /**
     * Needs the id that onCodeSent stored: with verificationId null, building the credential fails.
     */
    private void verifyCode(String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signIn(credential);
    }

    /*
     * Sign in with credentials
     */
    private void signIn(PhoneAuthCredential credential) {

        // Passing the activity scopes the listener to it, so it is removed when the activity
        // stops.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            //success.
                            AppUtils.SettingsStore.putSetting(getApplicationContext(), "SMSVerify", "true");
                            AppUtils.SettingsStore.putSetting(getApplicationContext(), "MSDN", AppSession.getInstance().getMemberRecord().getMsisdn());
                            AppUtils.SettingsStore.putSetting(getApplicationContext(), "firsTime", "NotFirstTime");
                            startActivity(new Intent(getApplicationContext(), PinView.class));
                            finish();
                            // finish() only schedules the activity's end, so this write still
                            // runs.
                            AppUtils.SettingsStore.putSetting(getApplicationContext(), "skipped", "false");
                        } else {
                            Toast.makeText(getApplicationContext(), "Failed to verify", Toast.LENGTH_SHORT).show();
                            String message = "An error occurred..";
                            // A wrong code gives FirebaseAuthInvalidCredentialsException and the
                            // "Invalid code" text; every other failure keeps the generic message.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                message = "Invalid code ";
                            }
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                            snackbar.show();
                        }
                    }
                });

    }

    @Override
    public void onBackPressed() {
        // Returns to GetStarted rather than to whatever screen lay beneath this one.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), GetStarted.class));
        finish();
    }


}
