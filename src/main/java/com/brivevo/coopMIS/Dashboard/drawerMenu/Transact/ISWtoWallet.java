/*
 * Runs a screen that sends an amount from the stored wallet to another wallet number entered by
 * the user. onCreate binds the views, routes both back controls to InterswitchTransfer, enables
 * submit only when Prefs holds a wallet number and calls ApiClient.refreshToken last. A submit
 * with a non-empty amount blocks the screen with a progress dialog and posts one JSON request; the
 * callback dismisses that dialog and shows the server's success or error text in an alert.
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
 * Acts as the submit button's listener, so clicks arrive in onClick below.
 */
public class ISWtoWallet extends AppCompatActivity implements View.OnClickListener {

    Button submitButton;
    LinearLayout backLayout;
    ImageView backButton;
    TextView walletNoText;
    EditText amountField;
    EditText walletNumberField;
    /**
     * Set on each submit and dismissed by the response callback through this field.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iswtowallet);
        // Initialised first so the WALLET_NO read in this method and the reads in onClick can use
        // Prefs.
        Prefs.init(getApplicationContext());

        backButton = (ImageView) findViewById(R.id.btnBack);
        backLayout =(LinearLayout) findViewById(R.id.back);
        submitButton = (Button)findViewById(R.id.submitBtn);
        walletNoText = (TextView)findViewById(R.id.walletNo);
        amountField = (EditText)findViewById(R.id.enterAmount);
        walletNumberField = (EditText) findViewById(R.id.etWalletNumber);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launching the transfer menu and finishing keeps this screen off the back stack;
                // the back layout click does the same.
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

        submitButton.setOnClickListener(this);

        // Read only at creation; when none is stored, submit stays disabled for as long as this
        // screen lives.
        String walletNo = Prefs.getString("WALLET_NO",null);
        walletNoText.setText(walletNo);

        if (walletNo == null){

            submitButton.setEnabled(false);

        }
        else {
            submitButton.setEnabled(true);

        }
        // The credentials sent by onClick are read from AppSession's token store at tap time, not
        // at this point.
        ApiClient.refreshToken(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton){
            // Only an empty amount is refused; the target wallet number is not checked and is sent
            // even when blank.
            if (amountField.getText().toString().isEmpty()){
                Toast.makeText(this, "Please input amount!", Toast.LENGTH_SHORT).show();
            }
            else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Processing your request...");
                // As on the other transfer screens, this dialog cannot be dismissed by the user.
                // It stays until the response callback runs, so a request whose callback never
                // fires leaves the screen blocked.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // This holds the stored refined phone number. It is sent as
                // phone_number, while the target wallet goes in beneficiary_account.
                String refinedPhoneNumber = Prefs.getString("REFINED_PHONE_NUMBER",null);
                // JSONObject.quote wraps and escapes the amount and wallet number, so an amount
                // typed as 250 goes out as the JSON string "250"; the api key, device id, token,
                // phone number and sacco_id are placed between quotes unescaped. Appending null
                // writes the literal null, so provider_id is always JSON null here. The other
                // transfer screens post to the same path and differ in transaction_type,
                // narration, beneficiary and provider_id.
                ApiClient.postRequest(ISWtoWallet.this, ApiClient.iswWalletTransactionPath,
                        "{\n" +
                                "  \"authorization_credentials\": {\n" +
                                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                                "  },\n" +
                                "  \"amount\": " + JSONObject.quote(amountField.getText().toString()) + ",\n" +
                                "  \"beneficiary_account\": " + JSONObject.quote(walletNumberField.getText().toString())
                                + ",\n" +
                                "  \"transaction_type\": \"9001\",\n" +
                                "  \"narration\": \"Wallet to Wallet\",\n" +
                                "  \"phone_number\": \""+ refinedPhoneNumber +"\",\n" +
                                "  \"sacco_id\": \""+ UserDetails.currentSession +"\",\n" +
                                "  \"provider_id\": " + null + "\n" +
                                "}",
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(String responseMessage) {
                                // Dismissed before parsing so the blocked screen is released on
                                // every reply, whatever the catch below does.
                                progressDialog.dismiss();
                                try {
                                    // A dialog is shown only for is_successful "true" or "false",
                                    // ignoring case. Parse errors show the connection message.
                                    JSONObject jsonobject = new JSONObject(responseMessage);

                                    // Android's org.json getString coerces values, so a JSON
                                    // boolean true matches here too.
                                    if (jsonobject.getString("is_successful")
                                            .equalsIgnoreCase("true")){

                                        // Success text is responseMessage inside the nested
                                        // WalletTransDetails object; a reply lacking either throws
                                        // into the catch.
                                        JSONObject responseObject =
                                                jsonobject.getJSONObject("WalletTransDetails");
                                        String responseBody = responseObject
                                                .getString("responseMessage");
                                        String amountSent = amountField.getText().toString()
                                                + " has been sent to "
                                                + walletNumberField.getText().toString() +" wallet " +
                                                "account";


                                        AlertDialog.Builder builder = new AlertDialog.Builder(ISWtoWallet.this);
                                        builder.setMessage(responseBody);

                                        builder.setTitle("Response");
                                        // Cancelable, and both DONE and Cancel simply cancel it;
                                        // the amount and wallet number fields keep their text
                                        // afterwards.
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
                                    // A separate test, not else-if: it fails for a true reply, and
                                    // for a false one the dialog shows the top-level error field.
                                    if (jsonobject.getString("is_successful").
                                            equalsIgnoreCase("false")){
                                        // If a false reply has no error key this throws, and the
                                        // user sees the connection message although the server
                                        // answered.
                                        String responseBody = jsonobject.getString("error");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ISWtoWallet.this);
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
                                    AppUtils.showAlertDialog(ISWtoWallet.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                                }
                            }
                        });
            }
        }
    }
}
