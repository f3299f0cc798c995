/*
 * Runs a screen that posts a wallet transfer to a phone number the user enters, in the same shape
 * as the other transfer screens but with its own transaction_type and narration. onCreate binds
 * the views, points both back controls at InterswitchTransfer, enables submit only if Prefs holds
 * a wallet number, and then calls ApiClient.refreshToken. onClick validates the amount, blocks the
 * screen with a progress dialog and posts the request; the callback closes that dialog and reports
 * the server's success or error text in an alert.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UserDetails;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;

/**
 * Handles its own submit clicks through onClick, the only listener method it implements.
 */
public class ISWtoTkash extends AppCompatActivity implements View.OnClickListener {

    Button submitButton;
    LinearLayout backLayout;
    ImageView backButton;
    TextView walletNoText;
    EditText phoneNumberField;
    EditText amountField;
    /**
     * Holds the dialog of the latest submit; the callback dismisses it through this field.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iswtotkash);
        // Must run before the Prefs reads in this method and in onClick.
        Prefs.init(getApplicationContext());

        backButton = (ImageView) findViewById(R.id.btnBack);
        backLayout =(LinearLayout) findViewById(R.id.back);
        submitButton = (Button)findViewById(R.id.submitBtn);
        walletNoText = (TextView)findViewById(R.id.walletNo);
        phoneNumberField = (EditText) findViewById(R.id.etPhoneNumber);
        amountField = (EditText)findViewById(R.id.enterAmount);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the transfer menu and then finishing leaves no copy of this screen on
                // the back stack; the back layout does the same.
                startActivity(new Intent(getApplicationContext(),InterswitchTransfer.class));
                finish();
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),InterswitchTransfer.class));
                finish();
            }
        });

        // Read only here, so a null wallet number keeps submit disabled while this screen lives.
        String walletNo = Prefs.getString("WALLET_NO",null);
        walletNoText.setText(walletNo);

        submitButton.setOnClickListener(this);

        if (walletNo == null){

            submitButton.setEnabled(false);
        }
        else {
            submitButton.setEnabled(true);
        }
        // onClick fetches the api key and token from AppSession's token store at the moment of the
        // tap, not when the screen opens.
        ApiClient.refreshToken(getApplicationContext());
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton){
            // An empty amount is the only check; a blank phone field still goes through to the
            // request.
            if (amountField.getText().toString().isEmpty()){
                Toast.makeText(this, "Please input amount!", Toast.LENGTH_SHORT).show();
            }
            else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Sending amount...");
                // Because this dialog cannot be cancelled, a second submit is impossible until the
                // reply's callback dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Sent as phone_number while the typed number is the beneficiary; a null value
                // becomes the text null between quotes.
                String refinedPhoneNumber = Prefs.getString("REFINED_PHONE_NUMBER",null);
                // JSONObject.quote quotes and escapes the amount and beneficiary, so typing 250
                // sends the string "250" rather than a number, while the credential values are
                // inserted between quotes as they are. Appending null writes the literal null, so
                // provider_id is JSON null on every request from here.
                ApiClient.postRequest(ISWtoTkash.this, ApiClient.iswWalletTransactionPath,
                        "{\n" +
                                "  \"authorization_credentials\": {\n" +
                                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                                "  },\n" +
                                "  \"amount\": " + JSONObject.quote(amountField.getText().toString()) + ",\n" +
                                "  \"beneficiary_account\": " + JSONObject.quote(phoneNumberField.getText().toString())
                                + ",\n" +
                                "  \"transaction_type\": \"9007\",\n" +
                                "  \"narration\": \"Wallet to TKCASH Telcom\",\n" +
                                "  \"phone_number\": \""+ refinedPhoneNumber +"\",\n" +
                                "  \"sacco_id\": \""+ UserDetails.currentSession +"\",\n" +
                                "  \"provider_id\": " + null + "\n" +
                                "}",
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(String responseMessage) {
                                // Dismissed before any parsing, so the progress dialog closes on
                                // every reply, parsable or not.
                                progressDialog.dismiss();
                                try {
                                    // Only "true" or "false" in is_successful (any case) leads to
                                    // a dialog. Any other value leaves no visible result; a missing
                                    // key shows the connection message.
                                    JSONObject jsonobject = new JSONObject(responseMessage);

                                    // Android's org.json getString coerces values, so a boolean
                                    // true in the reply matches just as the string does.
                                    if (jsonobject.getString("is_successful")
                                            .equalsIgnoreCase("true")){

                                        // The success message is read from responseMessage inside
                                        // the nested WalletTransDetails object.
                                        JSONObject responseObject =
                                                jsonobject.getJSONObject("WalletTransDetails");
                                        String responseBody = responseObject
                                                .getString("responseMessage");
                                        String amountSent = amountField.getText().toString()
                                                + " has been sent to "
                                                + phoneNumberField.getText().toString() +" wallet " +
                                                "account";


                                        AlertDialog.Builder builder = new AlertDialog.Builder(ISWtoTkash.this);
                                        builder.setMessage(responseBody);

                                        builder.setTitle("Response");
                                        // Cancelable, and both buttons only cancel it; the entered
                                        // amount and number remain in their fields.
                                        builder.setCancelable(true);
                                        builder.setPositiveButton("DONE",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                } );
                                        builder.setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                } );

                                        AlertDialog alert = builder.create();

                                        alert.show();

                                    }
                                    // Evaluated even after a true match, where it simply fails; a
                                    // false reply shows the top-level error text under the title
                                    // Failed.
                                    if (jsonobject.getString("is_successful").
                                            equalsIgnoreCase("false")){
                                        // Without an error key this throws, and the connection
                                        // message appears although the server replied.
                                        String responseBody = jsonobject.getString("error");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ISWtoTkash.this);
                                        builder.setMessage(responseBody);

                                        builder.setTitle("Failed");
                                        builder.setCancelable(true);
                                        builder.setPositiveButton("DONE",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                } );
                                        builder.setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                } );

                                        AlertDialog alert = builder.create();

                                        alert.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AppUtils.showAlertDialog(ISWtoTkash.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                                }
                            }
                        });
            }
        }
    }
}
