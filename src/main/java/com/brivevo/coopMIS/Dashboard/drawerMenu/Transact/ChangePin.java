/*
 * Lets a signed-in member change the login PIN. onClick first checks the new PIN locally, then
 * hands off to AppUtils.confirmPin, and only that callback calls changePin. changePin posts the
 * change request and, on success, stores the new PIN in ApiClient and returns to the dashboard.
 * The old PIN sent to the server is the one ApiClient has held in memory since login.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.PinCallback;
import unnamed.Prefs;
import unnamed.UserDetails;

/**
 * Changes the login PIN. The current PIN is confirmed first (AppUtils.confirmPin), then
 * changePinPath gets: authorization_credentials, msisdn, corporate_no, company_id, old_pin (the
 * PIN used to log in) and new_pin. On success the new PIN is kept and the dashboard opens.
 */
public class ChangePin extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound once in onCreate; onClick reads the two fields, and changePin toggles the progress
     * bar.
     */
    EditText newPinField, confirmPinField;
    Button sendButton;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs is opened before anything else, because the request body later reads the device id
        // and tokens through Prefs.
        Prefs.init(getApplicationContext());
        setContentView(R.layout.activity_change_pin);
        newPinField = (EditText) findViewById(R.id.new_pin);
        confirmPinField = (EditText) findViewById(R.id.confirm_pin);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Input is trimmed, so " 1234 " counts as the four characters "1234"; only the length is
        // tested here.
        final String newPin = newPinField.getText().toString().trim();
        // Exactly four characters are needed, so an empty field or "12345" gets an alert and
        // nothing is sent.
        if (newPin.length() != 4) {
            AppUtils.showAlertDialog(this, "Attention", "The new PIN must have 4 digits");
        } else if (!newPin.equals(confirmPinField.getText().toString().trim())) {
            AppUtils.showAlertDialog(this, "Attention", "The PINs do not match");
        } else {
            // changePin runs only from inside this callback.
            AppUtils.confirmPin(this, new PinCallback() {
                @Override
                public void onPinConfirmed(String response) {
                    changePin(newPin);
                }
            });
        }
    }

    private void changePin(final String newPin) {
        // Hidden again in onResponse, which runs for every reply, including the failure JSON that
        // ApiClient builds on an I/O error.
        progressBar.setVisibility(View.VISIBLE);
        // Each string value goes through JSONObject.quote so quotes and backslashes are escaped;
        // credentials() is a JSONObject whose toString() is spliced in as a nested object.
        String content = "{\n" +
                "  \"authorization_credentials\": " + ApiClient.credentials() + ",\n" +
                "  \"msisdn\": " + JSONObject.quote(AppSession.getInstance().getMemberRecord().getMsisdn()) + ",\n" +
                "  \"corporate_no\": " + JSONObject.quote(UserDetails.currentSession) + ",\n" +
                "  \"company_id\": " + JSONObject.quote(AppUtils.SettingsStore.getSetting(this, "companyId")) + ",\n" +
                "  \"old_pin\": " + JSONObject.quote(ApiClient.getPin()) + ",\n" +
                "  \"new_pin\": " + JSONObject.quote(newPin) + "\n" +
                "}";
        // postRequestWithToken only forwards to postRequest, so the reply arrives on the main
        // thread and the views can be touched directly.
        ApiClient.postRequestWithToken(this, ApiClient.changePinPath, content, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // A reply without is_successful throws JSONException, which is only logged,
                    // leaving the progress bar hidden and the screen as it was.
                    if (responseObject.getBoolean("is_successful")) {
                        // Updated before leaving so that later checks using ApiClient.getPin
                        // compare against the new PIN.
                        ApiClient.setPin(newPin);
                        Toast.makeText(getApplicationContext(), "PIN changed successfully", Toast.LENGTH_LONG).show();
                        // CLEAR_TOP with SINGLE_TOP reuses a DashboardMain already on the back
                        // stack and drops the screens above it, instead of stacking a new copy.
                        startActivity(new Intent(getApplicationContext(), DashboardMain.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    } else {
                        AppUtils.showAlertDialog(ChangePin.this, "Alert!", responseObject.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
