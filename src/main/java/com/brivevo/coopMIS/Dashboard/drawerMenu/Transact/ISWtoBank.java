/*
 * Runs a screen that fetches a list of providers, lets the user pick one in a spinner and posts a
 * wallet transfer for the chosen one. onCreate binds the views, starts loadProviders and enables
 * submit only when Prefs holds a wallet number. Picking a spinner entry copies its "ID-Name" text
 * into the beneficiary field and saves the ID part under BANK_CODE in Prefs; onClick reads
 * BANK_CODE back as provider_id, so Prefs is the state the two handlers share. The server's reply
 * to a submit is shown in an alert dialog, and both back controls return to InterswitchTransfer.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UserDetails;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;

/**
 * Serves as its own listener for the submit button and for the spinner, so onClick and
 * onItemSelected share the fields below.
 */
public class ISWtoBank extends AppCompatActivity implements View.OnClickListener,
         AdapterView.OnItemSelectedListener{

    Button submitButton;
    LinearLayout backLayout;
    ImageView backButton;
    TextView walletNoText;
    EditText beneficiaryField;
    EditText amountField;
    /**
     * Built fresh on each submit; the response callback dismisses whatever this field holds when
     * the reply comes.
     */
    private ProgressDialog progressDialog;
    private Spinner bankSpinner;
    /**
     * Backs the spinner adapter directly; loadProviders appends one "ID-Name" string per provider
     * to this list.
     */
    private ArrayList<String> providerNames = new ArrayList<String>();
    ProgressBar progressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iswtobank);
        // Prefs is initialised before anything below reads it, including loadProviders and the
        // WALLET_NO lookup.
        Prefs.init(getApplicationContext());

        backButton = (ImageView) findViewById(R.id.btnBack);
        backLayout =(LinearLayout) findViewById(R.id.back);
        submitButton = (Button)findViewById(R.id.submitBtn);
        walletNoText = (TextView)findViewById(R.id.walletNo);
        beneficiaryField = (EditText) findViewById(R.id.etBank);
        amountField = (EditText)findViewById(R.id.enterAmount);

        progressBar = (ProgressBar) findViewById(R.id.bankPB);
        // Visible while the provider request runs; the callback hides it before parsing, so it
        // goes away on success and on a parse failure alike. The SRC_IN filter tints its
        // indeterminate drawable white.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat
                .getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        // Sends the provider request with the credentials current at this moment; the spinner is
        // filled only when the callback runs.
        loadProviders();

        bankSpinner = (Spinner) findViewById(R.id.choose_bank);
        bankSpinner.setOnItemSelectedListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the transfer menu and finishing this activity keeps this screen off the
                // back stack; the back layout below does the same.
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

    // Read once: if no wallet number is stored, submit stays disabled for the life of this screen,
    // since nothing here checks again.
    String walletNo = Prefs.getString("WALLET_NO",null);
        walletNoText.setText(walletNo);

        submitButton.setOnClickListener(this);

        if (walletNo == null){

            submitButton.setEnabled(false);
        }
        else {
            submitButton.setEnabled(true);
        }


    }




    // fetches the bank providers and fills the spinner with "ID-Name" entries
    void loadProviders(){
        // The body is built by string concatenation, with the api key, device id and token placed
        // between quotes exactly as they are returned, without escaping.
        ApiClient.postRequest(ISWtoBank.this, ApiClient.iswGetBanksPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  }\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    // Each provider becomes an "ID-Name" string, for example ID "044" and Name
                    // "Access" give "044-Access". On a parse error the list stays as it was and
                    // the connection message is shown.
                    @Override
                    public void onResponse(String responseMessage) {
                        ArrayList<String> providerList = new ArrayList<>();
                        // hide the progressbar here
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonobject = new JSONObject(responseMessage);
                            JSONArray banks =jsonobject.getJSONArray("providers");

                            // An empty providers array leaves the adapter with no entries, so
                            // nothing is selected and BANK_CODE keeps whatever value Prefs already
                            // holds.
                            for (int i = 0; i < banks.length(); i++){

                                JSONObject bank = banks.getJSONObject(i);
                                String bankName = bank.getString("ID")
                                        +"-"+ bank.getString("Name");
                                providerNames.add(bankName);
                            }
                            // The spinner is looked up again here because loadProviders is called
                            // before onCreate assigns bankSpinner, so the callback does not depend
                            // on that order.
                            bankSpinner = (Spinner) findViewById(R.id.choose_bank);
                            ArrayAdapter<String> dataAdapter =
                                    new ArrayAdapter<String>(ISWtoBank.this,
                                            android.R.layout.simple_spinner_item, providerNames);
                            dataAdapter.setDropDownViewResource
                                    (android.R.layout.simple_spinner_dropdown_item);

                            // Once the adapter is set, the Spinner reports its first entry as
                            // selected, which runs onItemSelected and stores a BANK_CODE before
                            // the user taps anything.
                            bankSpinner.setAdapter(dataAdapter);

                        }catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showAlertDialog(ISWtoBank.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }



                    }
                });
    }


    @Override
    public void onClick(View view) {
        // Only an empty amount is rejected; the beneficiary text is sent as it stands, whether
        // typed or copied from the spinner.
        if (view == submitButton){
            if (amountField.getText().toString().isEmpty()){
                Toast.makeText(this, "Please input amount!", Toast.LENGTH_SHORT).show();
            }
            else {
                // The dialog cannot be dismissed while the request is in flight, so the transfer
                // cannot be sent twice. The callback dismisses it when the response arrives.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Sending amount...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Read at click time; if it is null, concatenation writes the text null between
                // the quotes of phone_number.
                String refinedPhoneNumber = Prefs.getString("REFINED_PHONE_NUMBER",null);
                // JSONObject.quote adds the quotes and escapes the typed text, so an amount typed
                // as 250 goes out as the JSON string "250". provider_id is the stored BANK_CODE
                // written without quotes, so a code of 12 is sent as the bare token 12 and a null
                // value as the literal null. The other transfer screens post to the same path and
                // differ in transaction_type, narration, beneficiary and provider_id.
                ApiClient.postRequest(ISWtoBank.this, ApiClient.iswWalletTransactionPath,
                        "{\n" +
                                "  \"authorization_credentials\": {\n" +
                                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                                "  },\n" +
                                "  \"amount\": " + JSONObject.quote(amountField.getText().toString()) + ",\n" +
                                "  \"beneficiary_account\": " + JSONObject.quote(beneficiaryField.getText().toString())
                                + ",\n" +
                                "  \"transaction_type\": \"9002\",\n" +
                                "  \"narration\": \"Wallet to Bank\",\n" +
                                "  \"phone_number\": \""+ refinedPhoneNumber +"\",\n" +
                                "  \"sacco_id\": \""+ UserDetails.currentSession +"\",\n" +
                                "  \"provider_id\": " + Prefs.getString("BANK_CODE", null) + "\n" +
                                "}",
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(String responseMessage) {
                                // Dismissed before parsing so the blocking dialog closes whatever
                                // the reply holds, including replies that end in the catch below.
                                progressDialog.dismiss();
                                try {
                                    // Only is_successful values "true" or "false" (any case) show
                                    // a dialog. A missing key or a reply that is not JSON shows the
                                    // connection message, and any other value leaves the user with
                                    // no feedback.
                                    JSONObject jsonobject = new JSONObject(responseMessage);

                                    // Android's org.json getString coerces values, so a JSON
                                    // boolean true matches here as well as the string "true".
                                    if (jsonobject.getString("is_successful")
                                            .equalsIgnoreCase("true")){

                                        // The success text is the responseMessage inside the
                                        // nested WalletTransDetails object.
                                        JSONObject responseObject =
                                                jsonobject.getJSONObject("WalletTransDetails");
                                        String responseBody = responseObject
                                                .getString("responseMessage");
                                        String amountSent = amountField.getText().toString()
                                                + " has been sent to "
                                                + beneficiaryField.getText().toString() +" wallet account";


                                        AlertDialog.Builder builder = new AlertDialog.Builder(ISWtoBank.this);
                                        builder.setMessage(responseBody);

                                        builder.setTitle("Response");
                                        // Both buttons only cancel the dialog and back closes it
                                        // too; the amount and beneficiary stay filled after the
                                        // transfer.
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
                                    // A separate test, not an else: for a true reply it fails, and
                                    // for a false reply the shown text is the top-level error
                                    // field.
                                    if (jsonobject.getString("is_successful").
                                                            equalsIgnoreCase("false")){
                                        // A false reply without an error key throws here and shows
                                        // the connection message, even though the server answered.
                                        String responseBody = jsonobject.getString("error");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ISWtoBank.this);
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
                                    AppUtils.showAlertDialog(ISWtoBank.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The id switch means only the bank spinner is handled; any other adapter using this
        // listener would be ignored.
        switch (adapterView.getId()) {
            case R.id.choose_bank:
                // The full entry, ID and name, becomes the beneficiary text later sent as
                // beneficiary_account.
                beneficiaryField.setText(adapterView.getItemAtPosition(i).toString());
                // Keeps the part before the first hyphen: "12-Some Bank" gives "12". The value
                // stays in Prefs after this screen closes.
                Prefs.putString("BANK_CODE", adapterView.getItemAtPosition(i).toString().split("-")[0]);

                break;

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Empty override; pointer capture plays no part in this screen.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
