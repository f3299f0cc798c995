/*
 * Runs a bill-payment screen: each card opens a form dialog that collects a customer number and an
 * amount, then posts a hand-built JSON payment request through ApiClient and shows the server's
 * answer in an alert. Each pay handler reads the API key and token from AppSession and the device
 * id, mobile and email from Prefs, so onCreate's Prefs.init must run before any dialog opens. A
 * non-cancelable progress dialog, held in one shared field, is shown before each request and
 * dismissed in its response callback. One of the dialogs also looks up the account holder's name
 * while the account number is typed, using the enquiry path instead of the payment-advice path.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;

/**
 * Acts as the single click listener for the back button and every card, so all taps on the main
 * layout go to onClick(View) at the bottom of the class.
 */
public class InterswitchUtilities extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each card opens one biller's dialog, or shows a placeholder alert for the two billers that
     * have no form; onClick matches the tapped view against these fields by reference.
     */
    Button backButton;
    CardView kplcCard, kplcPrepaidCard, gotvCard, zukuCard, jamboCard, kqCard, starCard, waterCard;

    /**
     * Each show*Dialog method stores its dialog here so that the dialog's own cancel button, wired
     * before the dialog exists, can dismiss it later; the field is replaced every time the dialog
     * is opened again.
     */
    android.support.v7.app.AlertDialog kplcDialog, kplcPrepaidDialog, gotvDialog, zukuDialog, startimesDialog, waterDialog;

    /**
     * Shared by every payment flow: each show*Progress call replaces it with a new dialog, and
     * each payment callback dismisses whatever dialog the field holds when the response arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Binds the views, registers this activity as their click listener, and starts a token
     * refresh; nothing else is loaded here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interswitch_utilities);
        // Must come before any Prefs.getString call in the dialogs, which read the phone number,
        // email and device id from these preferences.
        Prefs.init(getApplicationContext());

        backButton = (Button) findViewById(R.id.backBtn);
        kplcCard = (CardView) findViewById(R.id.card_kplc);
        kplcPrepaidCard = (CardView) findViewById(R.id.card_kplc_p);
        gotvCard = (CardView) findViewById(R.id.card_gotv);
        zukuCard = (CardView) findViewById(R.id.card_zuku);
        jamboCard = (CardView) findViewById(R.id.card_jambo);
        kqCard = (CardView) findViewById(R.id.card_kq);
        starCard = (CardView) findViewById(R.id.card_star);
        waterCard = (CardView) findViewById(R.id.card_water);

        // Registering the same listener on all nine views means onClick(View) has to tell them
        // apart by comparing references.
        backButton.setOnClickListener(this);
        kplcCard.setOnClickListener(this);
        kplcPrepaidCard.setOnClickListener(this);
        gotvCard.setOnClickListener(this);
        zukuCard.setOnClickListener(this);
        jamboCard.setOnClickListener(this);
        kqCard.setOnClickListener(this);
        starCard.setOnClickListener(this);
        waterCard.setOnClickListener(this);

        // The pay handlers read the token from AppSession's token store when the pay button is
        // tapped, not at this point, so they use whatever token the store holds at that moment.
        ApiClient.refreshToken(getApplicationContext());
    }

    /**
     * Creates a fresh modal spinner and stores it in progressDialog; setCancelable(false) keeps
     * the back key and outside touches from closing it, so it stays up until the payment callback
     * calls dismiss.
     */
    public void showKplcProgress(){
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Processing your payment request...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Same dialog as showKplcProgress; it is called only from the prepaid pay handler before that
     * handler posts its request.
     */
    public void showKplcPrepaidProgress(){
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Processing your payment request...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Called by the account-based pay handler in showGotvDialog, just before the request is built,
     * so the spinner is already up while the body is assembled.
     */
    public void showGotvProgress(){
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Processing your payment request...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Called only by the pay button in showZukuDialog; the live account lookup in that dialog uses
     * the inline progress bar instead of this modal dialog.
     */
    public void showZukuProgress(){
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Processing your payment request...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Called by both the showStarTimesDialog and showWaterDialog pay handlers, so both flows put
     * their spinner in the same shared field.
     */
    public void showStarTimesProgress(){
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Processing your payment request...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Builds the meter-number payment form: it inflates the layout, wires the pay and cancel
     * buttons, then creates and shows the dialog, storing it in kplcDialog.
     */
    private void showKplcDialog(){
        // Inflated with no parent because the AlertDialog builder hosts the view; this view's
        // findViewById is used for every lookup, because the controls live in the dialog, not in
        // the activity layout.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_kplc, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        Button kplcPayBtn = (Button) dialogView.findViewById(R.id.kplcPayBtn);

        final EditText etAmount = (EditText) dialogView.findViewById(R.id.etKplcAmount);
        final EditText etMeter = (EditText) dialogView.findViewById(R.id.etKplcMeter);

        // Read once when the dialog opens and captured by the pay handler, so a value saved to
        // Prefs while the form is open is not seen until the dialog is reopened; a missing key
        // gives null, which the concatenation below writes as the text null inside quotes.
        final String userMobile = Prefs.getString("REFINED_PHONE_NUMBER", null);

        final String email = Prefs.getString("EMAIL_ADDRESS", null);

        kplcPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner goes up before any work so it is visible for the whole round trip;
                // the callback is the only place that dismisses it.
                showKplcProgress();
                // Fixed biller code sent as payment_code; the prepaid dialog sends this same
                // value, so on the wire the two flows differ only in the typed meter and amount.
                String payment_code = "0515693244590";
                // Credentials are read at tap time, so a token refreshed after the form opened is
                // still used; deviceId is null when DEVICE_ID was never stored.
                final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                final String deviceId = Prefs.getString("DEVICE_ID", null);
                String token = AppSession.getInstance().getTokenStore().getToken();
                // Concatenated without quotes below, this null becomes the JSON literal null,
                // giving the line "request_reference": null.
                String transaction_reference = null;

                // Values are inserted verbatim between quotes: a meter of 12345 and an amount of
                // 500 give "customer_id": "12345" and "amount": "500", with the amount sent as a
                // string exactly as typed, and an empty field gives "".
                String paymentBody = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+ apiKey+"\",\n" +
                        "    \"device_id\": \""+ deviceId +"\",\n" +
                        "    \"token\": \""+ token +"\"\n" +
                        "  },\n" +
                        "  \"payment_code\": \""+ payment_code +"\",\n" +
                        "  \"customer_id\": \""+ etMeter.getText().toString() +"\",\n" +
                        "  \"customer_mobile\": \""+ userMobile +"\",\n" +
                        "  \"customer_email\": \""+ email +"\",\n" +
                        "  \"amount\": \""+ etAmount.getText().toString() +"\",\n" +
                        "  \"request_reference\": "+ transaction_reference +"\n" +
                        "}";

                // The request runs through ApiClient with this activity as context; everything
                // after the post happens in onResponse, not on this line's return.
                ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersPaymentAdvicePath, paymentBody, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so the spinner is cleared on every outcome,
                        // including a response that fails to parse.
                        progressDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(response);
                            // On Android, JSONObject.getString coerces non-string values, so both
                            // a JSON boolean true and the string "TRUE" take the success branch; a
                            // missing is_successful key throws and ends in the Connection Lost
                            // alert.
                            if(jsonObject.getString("is_successful").equalsIgnoreCase("true")){

                                Gson gson = new Gson();
                                // Gson serialises the already-serialised response text as a string
                                // literal, so the log line shows the whole response quoted and
                                // escaped.
                                String json = gson.toJson(jsonObject.toString());
                                Log.e("Interswitch response :",json);
                                // The alert text joins two advice fields, so a description of
                                // Approved with reference R1 reads "Approved. Transaction
                                // reference is R1"; if either key or the advice object is missing,
                                // the JSONException path runs instead.
                                JSONObject advice = jsonObject.getJSONObject("biller_payment_advice");
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Alert!", advice.getString("ResponseDescription")
                                        + ". Transaction reference is " + advice.getString("TransactionReference"));

                            }else{
                                // Shows the server's error text; if the failure response has no
                                // error key, getString throws and the catch below shows Connection
                                // Lost instead.
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                            }

                        } catch (JSONException e) {
                            // Any JSON problem in this callback, whether malformed text or a
                            // missing key in either branch, ends here, so the Connection Lost
                            // message also covers responses the server did send.
                            e.printStackTrace();
                            AppUtils.showAlertDialog(InterswitchUtilities.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }
                    }
                });


            }
        });

        // By the time this can be tapped, kplcDialog has been assigned below, because the builder
        // creates the dialog before the form is shown.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kplcDialog.dismiss();
            }
        });

        // The pay handler never dismisses this form, so after a payment it stays open beneath the
        // result alert and can be submitted again.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        kplcDialog  = builder.create();
        kplcDialog.show();

    }

    /**
     * Same flow as showKplcDialog but inflates dialog_kplcp; it looks up the same view ids, so
     * that layout must define cancelButton, kplcPayBtn, etKplcAmount and etKplcMeter, or the
     * setOnClickListener call throws and onClick shows its toast.
     */
    private void showKplcPrepaidDialog(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_kplcp, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        Button kplcpPayBtn = (Button) dialogView.findViewById(R.id.kplcPayBtn);

        final EditText etAmount = (EditText) dialogView.findViewById(R.id.etKplcAmount);
        final EditText etMeter = (EditText) dialogView.findViewById(R.id.etKplcMeter);

        final String userMobile = Prefs.getString("REFINED_PHONE_NUMBER", null);

        final String email = Prefs.getString("EMAIL_ADDRESS", null);

        kplcpPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the modal spinner into the shared progressDialog field that this handler's
                // callback dismisses.
                showKplcPrepaidProgress();
                // Same biller code as showKplcDialog sends.
                String payment_code = "0515693244590";
                final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                final String deviceId = Prefs.getString("DEVICE_ID", null);
                String token = AppSession.getInstance().getTokenStore().getToken();
                // Left null, so request_reference goes out as a bare JSON null, as in the other
                // pay handlers.
                String transaction_reference = null;

                // Meter and amount text are read when the button is tapped, not when the dialog
                // opened, so edits made right up to the tap are included.
                String paymentBody = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+ apiKey+"\",\n" +
                        "    \"device_id\": \""+ deviceId +"\",\n" +
                        "    \"token\": \""+ token +"\"\n" +
                        "  },\n" +
                        "  \"payment_code\": \""+ payment_code +"\",\n" +
                        "  \"customer_id\": \""+ etMeter.getText().toString() +"\",\n" +
                        "  \"customer_mobile\": \""+ userMobile +"\",\n" +
                        "  \"customer_email\": \""+ email +"\",\n" +
                        "  \"amount\": \""+ etAmount.getText().toString() +"\",\n" +
                        "  \"request_reference\": "+ transaction_reference +"\n" +
                        "}";

                // Posts to the same payment-advice path as the other pay handlers; only the body
                // contents differ between billers.
                ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersPaymentAdvicePath, paymentBody, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(response);
                            // Same success test as the other handlers: the case-insensitive string
                            // compare also accepts a boolean true coerced by getString.
                            if(jsonObject.getString("is_successful").equalsIgnoreCase("true")){

                                Gson gson = new Gson();
                                String json = gson.toJson(jsonObject.toString());
                                Log.e("Interswitch response :",json);
                                JSONObject advice = jsonObject.getJSONObject("biller_payment_advice");
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Alert!", advice.getString("ResponseDescription")
                                        + ". Transaction reference is " + advice.getString("TransactionReference"));

                            }else{
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached for malformed responses and for missing keys alike.
                            AppUtils.showAlertDialog(InterswitchUtilities.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }
                    }
                });


            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refers to the field, not a local, because the dialog is created after this
                // listener is attached.
                kplcPrepaidDialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Replaces any earlier prepaid dialog reference, so the cancel button always acts on the
        // most recently opened form.
        kplcPrepaidDialog  = builder.create();
        kplcPrepaidDialog.show();

    }

    /**
     * Account-number form for another biller: same request shape as the meter forms, but
     * customer_id comes from the account field and a different payment code is sent.
     */
    private void showGotvDialog(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_gotv, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        Button gotvPayBtn = (Button) dialogView.findViewById(R.id.gotvPayBtn);

        // Both fields are final so the pay handler's closure can read their text when the button
        // is tapped.
        final EditText etAmount = (EditText) dialogView.findViewById(R.id.etGotvAmount);
        final EditText etAccount = (EditText) dialogView.findViewById(R.id.etGotvAccount);

        final String userMobile = Prefs.getString("REFINED_PHONE_NUMBER", null);

        final String email = Prefs.getString("EMAIL_ADDRESS", null);

        gotvPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGotvProgress();
                // Fixed biller code for this form; it is the only field that separates this
                // request from the others on the same path.
                String payment_code = "0515739244748";
                final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                final String deviceId = Prefs.getString("DEVICE_ID", null);
                String token = AppSession.getInstance().getTokenStore().getToken();
                String transaction_reference = null;

                String paymentBody = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+ apiKey+"\",\n" +
                        "    \"device_id\": \""+ deviceId +"\",\n" +
                        "    \"token\": \""+ token +"\"\n" +
                        "  },\n" +
                        "  \"payment_code\": \""+ payment_code +"\",\n" +
                        "  \"customer_id\": \""+ etAccount.getText().toString() +"\",\n" +
                        "  \"customer_mobile\": \""+ userMobile +"\",\n" +
                        "  \"customer_email\": \""+ email +"\",\n" +
                        "  \"amount\": \""+ etAmount.getText().toString() +"\",\n" +
                        "  \"request_reference\": "+ transaction_reference +"\n" +
                        "}";

                // Same callback contract as the meter forms: dismiss the spinner, then branch on
                // is_successful.
                ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersPaymentAdvicePath, paymentBody, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.getString("is_successful").equalsIgnoreCase("true")){

                                Gson gson = new Gson();
                                String json = gson.toJson(jsonObject.toString());
                                Log.e("Interswitch response :",json);
                                // The advice object must carry both ResponseDescription and
                                // TransactionReference for the success alert to appear.
                                JSONObject advice = jsonObject.getJSONObject("biller_payment_advice");
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Alert!", advice.getString("ResponseDescription")
                                        + ". Transaction reference is " + advice.getString("TransactionReference"));

                            }else{
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showAlertDialog(InterswitchUtilities.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }
                    }
                });


            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only the form; a request already posted from it still completes and shows
                // its alert.
                gotvDialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        gotvDialog = builder.create();
        gotvDialog.show();

    }

    /**
     * Account-number form that also checks the account as it is typed: a TextWatcher posts an
     * enquiry and shows the holder's name in accountStatus, while the pay button posts a payment
     * and shows its own two-button alert.
     */
    private void showZukuDialog(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_zuku, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        final Button zukuPayBtn = (Button) dialogView.findViewById(R.id.zukuPayBtn);

        final EditText etAmount = (EditText) dialogView.findViewById(R.id.etZukuAmount);
        final EditText etAccount = (EditText) dialogView.findViewById(R.id.etZukuAccount);
        // Starts in whatever visibility the layout gives it; the watcher below hides it on every
        // edit and shows it only when an enquiry response arrives.
        final TextView accountStatus = (TextView) dialogView.findViewById(R.id.accountStatus);

        final String userMobile = Prefs.getString("REFINED_PHONE_NUMBER", null);

        final String email = Prefs.getString("EMAIL_ADDRESS", null);

        // Inline spinner for the account lookup, separate from the shared modal progressDialog
        // used by payments.
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.accountPb);

        // Look up the account holder's name while the account number is typed
        etAccount.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does any work; this and onTextChanged are required by
            // TextWatcher and left empty.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Reads the field again rather than using the editable argument; both hold the
                // same text after the change.
                String accountNumber = etAccount.getText().toString();

                // Fewer than three characters: both the spinner and the status are hidden, and no
                // request is sent.
                if(accountNumber.length() < 3){

                    progressBar.setVisibility(View.GONE);
                    accountStatus.setVisibility(View.GONE);
                }

                // Three to seven characters show the spinner; from eight characters on, this edit
                // leaves the spinner as earlier edits set it, for example still visible from the
                // edit at seven.
                if(accountNumber.length() >= 3 && accountNumber.length() <= 7){

                    progressBar.setVisibility(View.VISIBLE);
                    accountStatus.setVisibility(View.GONE);
                }

                // Overlaps the band above: at length 4 only the spinner shows, while at 6 the
                // spinner shows and an enquiry is posted. Each qualifying edit posts its own
                // enquiry, and each response that arrives overwrites the status label.
                if(accountNumber.length() >= 5){

                    accountStatus.setVisibility(View.GONE);

                    // Same biller code as the pay button below uses, so the enquiry and the
                    // payment name the same biller.
                    String payment_code = "0515696244594";
                    final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                    final String deviceId = Prefs.getString("DEVICE_ID", null);
                    String token = AppSession.getInstance().getTokenStore().getToken();

                    // The enquiry body carries only the credentials, the biller code and
                    // customer_id, with no amount, contact details or reference.
                    String paymentBody = "{\n" +
                            "  \"authorization_credentials\": {\n" +
                            "    \"api_key\": \""+ apiKey+"\",\n" +
                            "    \"device_id\": \""+ deviceId +"\",\n" +
                            "    \"token\": \""+ token +"\"\n" +
                            "  },\n" +
                            "  \"payment_code\": \""+ payment_code +"\",\n" +
                            "  \"customer_id\": \""+ etAccount.getText().toString() +"\"\n" +
                            "}";

                    // Uses the enquiry path, not payment-advice, so this lookup does not submit a
                    // payment.
                    ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersEnquiryPath, paymentBody, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                final JSONObject jsonObject = new JSONObject(response);
                                if(jsonObject.getString("is_successful").equalsIgnoreCase("true")){

                                    // The spinner is hidden only on the success branch.
                                    progressBar.setVisibility(View.GONE);


                                    Gson gson = new Gson();
                                    String json = gson.toJson(jsonObject.toString());
                                    Log.e("Interswitch response :",json);

                                    // An empty customer_name is treated as an unknown account:
                                    // Jane typed in as a name would show "Registered under Jane"
                                    // in green, while an empty name shows the red not-found text.
                                    // A missing customer_name key throws and goes to the catch
                                    // below.
                                    if(jsonObject.getString("customer_name").length() > 0){
                                        accountStatus.setVisibility(View.VISIBLE);
                                        accountStatus.setText("Registered under " + jsonObject.getString("customer_name"));
                                        accountStatus.setTextColor(getResources().getColor(R.color.green));
                                        
                                    }else{
                                        accountStatus.setVisibility(View.VISIBLE);
                                        accountStatus.setText("Account does not exists!");
                                        accountStatus.setTextColor(getResources().getColor(R.color.red));
                                    }

                                }else{
                                    // Hides the label and shows the server's error text in a modal
                                    // alert on top of the form.
                                    accountStatus.setVisibility(View.GONE);
                                    AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                                }

                            } catch (JSONException e) {
                                // Unlike the pay handlers, a parse failure here only prints the
                                // stack trace and shows nothing to the user.
                                e.printStackTrace();
                            }
                        }
                    });

                }

            }


        });

        // Pay flow for this form; it differs from the others only in how the success result is
        // shown.
        zukuPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZukuProgress();
                String payment_code = "0515696244594";
                final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                final String deviceId = Prefs.getString("DEVICE_ID", null);
                String token = AppSession.getInstance().getTokenStore().getToken();
                // Left null, so request_reference is sent as a bare JSON null.
                String transaction_reference = null;

                String paymentBody = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+ apiKey+"\",\n" +
                        "    \"device_id\": \""+ deviceId +"\",\n" +
                        "    \"token\": \""+ token +"\"\n" +
                        "  },\n" +
                        "  \"payment_code\": \""+ payment_code +"\",\n" +
                        "  \"customer_id\": \""+ etAccount.getText().toString() +"\",\n" +
                        "  \"customer_mobile\": \""+ userMobile +"\",\n" +
                        "  \"customer_email\": \""+ email +"\",\n" +
                        "  \"amount\": \""+ etAmount.getText().toString() +"\",\n" +
                        "  \"request_reference\": "+ transaction_reference +"\n" +
                        "}";

                // The body matches the other pay handlers, with customer_id taken from the same
                // field the watcher checks.
                ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersPaymentAdvicePath, paymentBody, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.getString("is_successful").equalsIgnoreCase("true")){


                                Gson gson = new Gson();
                                String json = gson.toJson(jsonObject.toString());
                                Log.e("Interswitch response :",json);

                                // Every key read below must be present, even those not shown in
                                // the message; any missing one throws and the user sees the
                                // Connection Lost alert although the server answered.
                                final JSONObject biller_payment_advice = jsonObject.getJSONObject("biller_payment_advice");

                                String responseCode = biller_payment_advice.getString("isSuccessful");
                                responseCode = biller_payment_advice.getString("ResponseCode");
                                String ref = biller_payment_advice.getString("TransactionReference");
                                String amount = biller_payment_advice.getString("Amount");
                                String description = biller_payment_advice.getString("ResponseDescription");

                                // Only the description and reference reach the user, for example
                                // "Approved. Transaction reference is R1".
                                String message = description + ". Transaction reference is " + ref;

                                // Built here instead of through AppUtils so that it has two
                                // buttons; both DONE and Cancel only cancel the alert, and
                                // setCancelable(true) lets the back key close it too.
                                android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(InterswitchUtilities.this);
                                builder1.setMessage(message);
                                builder1.setTitle("Alert!");
                                builder1.setCancelable(true);
                                builder1.setPositiveButton(
                                        "DONE",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                builder1.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                android.app.AlertDialog alertDialog = builder1.create();
                                alertDialog.show();

                            }else{
                                // The failure branch uses the shared AppUtils alert, like the
                                // other billers.
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Also reached when the success branch is missing any of the five
                            // advice keys above.
                            AppUtils.showAlertDialog(InterswitchUtilities.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }
                    }
                });


            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses only the form; the TextWatcher and any enquiries still in flight are
                // not stopped by this.
                zukuDialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        zukuDialog = builder.create();
        zukuDialog.show();

    }

    /**
     * Account-number form with the same flow as showGotvDialog: the pay button shows the spinner,
     * posts to payment-advice, and reports the description and reference.
     */
    private void showStarTimesDialog(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_startimes, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        Button starPayBtn = (Button) dialogView.findViewById(R.id.starPayBtn);

        final EditText etAmount = (EditText) dialogView.findViewById(R.id.etStarAmount);
        final EditText etAccount = (EditText) dialogView.findViewById(R.id.etStarAccount);

        final String userMobile = Prefs.getString("REFINED_PHONE_NUMBER", null);

        final String email = Prefs.getString("EMAIL_ADDRESS", null);

        starPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStarTimesProgress();
                // Fixed biller code for this form; it is sent unchanged on every request.
                String payment_code = "0515786244973";
                final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                final String deviceId = Prefs.getString("DEVICE_ID", null);
                String token = AppSession.getInstance().getTokenStore().getToken();
                // Left null, so request_reference is sent as a bare JSON null.
                String transaction_reference = null;

                String paymentBody = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+ apiKey+"\",\n" +
                        "    \"device_id\": \""+ deviceId +"\",\n" +
                        "    \"token\": \""+ token +"\"\n" +
                        "  },\n" +
                        "  \"payment_code\": \""+ payment_code +"\",\n" +
                        "  \"customer_id\": \""+ etAccount.getText().toString() +"\",\n" +
                        "  \"customer_mobile\": \""+ userMobile +"\",\n" +
                        "  \"customer_email\": \""+ email +"\",\n" +
                        "  \"amount\": \""+ etAmount.getText().toString() +"\",\n" +
                        "  \"request_reference\": "+ transaction_reference +"\n" +
                        "}";

                // Same callback contract as the other simple pay handlers.
                ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersPaymentAdvicePath, paymentBody, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.getString("is_successful").equalsIgnoreCase("true")){

                                Gson gson = new Gson();
                                String json = gson.toJson(jsonObject.toString());
                                Log.e("Interswitch response :",json);
                                JSONObject advice = jsonObject.getJSONObject("biller_payment_advice");
                                // The description and reference must both be present in the advice
                                // object, or the catch shows Connection Lost.
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Alert!", advice.getString("ResponseDescription")
                                        + ". Transaction reference is " + advice.getString("TransactionReference"));

                            }else{
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showAlertDialog(InterswitchUtilities.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }
                    }
                });


            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refers to the field assigned after this listener is set, which is always before
                // the dialog can be tapped.
                startimesDialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        startimesDialog = builder.create();
        startimesDialog.show();

    }

    /**
     * Account-number form with the same request shape as the other simple billers; its callback
     * checks failure first but reaches the same two alerts.
     */
    private void showWaterDialog(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_water, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        // Looked up by the starPayBtn id, so dialog_water must define a button with that id or the
        // listener call throws and onClick shows its toast.
        Button waterPayBtn = (Button) dialogView.findViewById(R.id.starPayBtn);

        final EditText etAmount = (EditText) dialogView.findViewById(R.id.etWaterAmount);
        final EditText etAccount = (EditText) dialogView.findViewById(R.id.etWaterAccount);

        final String userMobile = Prefs.getString("REFINED_PHONE_NUMBER", null);

        final String email = Prefs.getString("EMAIL_ADDRESS", null);

        waterPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the StarTimes spinner method; all the show*Progress methods build the same
                // dialog into the same field.
                showStarTimesProgress();
                // Fixed biller code for this form.
                String payment_code = "0515695487602";
                final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
                final String deviceId = Prefs.getString("DEVICE_ID", null);
                String token = AppSession.getInstance().getTokenStore().getToken();
                String transaction_reference = null;

                String paymentBody = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+ apiKey+"\",\n" +
                        "    \"device_id\": \""+ deviceId +"\",\n" +
                        "    \"token\": \""+ token +"\"\n" +
                        "  },\n" +
                        "  \"payment_code\": \""+ payment_code +"\",\n" +
                        "  \"customer_id\": \""+ etAccount.getText().toString() +"\",\n" +
                        "  \"customer_mobile\": \""+ userMobile +"\",\n" +
                        "  \"customer_email\": \""+ email +"\",\n" +
                        "  \"amount\": \""+ etAmount.getText().toString() +"\",\n" +
                        "  \"request_reference\": "+ transaction_reference +"\n" +
                        "}";

                // Same path and body layout as the other pay handlers.
                ApiClient.postRequest(InterswitchUtilities.this, ApiClient.iswBillersPaymentAdvicePath, paymentBody, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(response);
                            // Inverted form of the other handlers' test, with the same outcome:
                            // anything other than a case-insensitive "true" shows the server's
                            // error, and this handler writes no log line.
                            if(!jsonObject.getString("is_successful").equalsIgnoreCase("true")){
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Error!", jsonObject.getString("error"));
                            }else{
                                JSONObject advice = jsonObject.getJSONObject("biller_payment_advice");
                                AppUtils.showAlertDialog(InterswitchUtilities.this, "Alert!", advice.getString("ResponseDescription")
                                        + ". Transaction reference is " + advice.getString("TransactionReference"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached for malformed responses and for missing keys in either
                            // branch.
                            AppUtils.showAlertDialog(InterswitchUtilities.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }
                    }
                });


            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only the form, not a request already in flight.
                waterDialog.dismiss();
            }
        });

        // The form stays open after a payment because the pay handler never dismisses it.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        waterDialog = builder.create();
        waterDialog.show();

    }

    /**
     * Each branch compares by reference, and since every field holds a different view, at most one
     * branch runs per tap even though they are separate ifs.
     */
    @Override
    public void onClick(View view) {

        if (view == backButton) {
            // Starts the Interswitch activity and finishes this one, so pressing back from there
            // does not return to this screen.
            startActivity(new Intent(getApplicationContext(), Interswitch.class));
            finish();
        }

        // The try only covers building and showing the dialog, such as a missing view id causing a
        // NullPointerException; errors inside the listeners happen after this returns and are not
        // caught here.
        if(view == kplcCard){
            try {
                showKplcDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to start your request ", Toast.LENGTH_SHORT).show();
            }

        }

        if(view == kplcPrepaidCard){
            try {
                showKplcPrepaidDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to start your request ", Toast.LENGTH_SHORT).show();
            }

        }

        if(view == gotvCard){
            try {
                showGotvDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to start your request ", Toast.LENGTH_SHORT).show();
            }

        }

        if(view == zukuCard){
            try {
                showZukuDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to start your request ", Toast.LENGTH_SHORT).show();
            }

        }

        // This card has no form; it only shows a placeholder alert.
        if(view == jamboCard){
            AppUtils.showAlertDialog(this, "Under Construction", "This feature is still under construction.");
        }

        // Also placeholder-only, like the card above.
        if(view == kqCard){
            AppUtils.showAlertDialog(this, "Under Construction", "This feature is still under construction.");
        }

        // Same guard as the other forms: a failure while building the dialog shows a short toast
        // instead of crashing the activity.
        if(view == starCard){
            try {
                showStarTimesDialog();
            }catch (Exception e){

                Toast.makeText(getApplicationContext(),"unable to start your request ", Toast.LENGTH_SHORT).show();
            }

        }

        // Opens the form whose pay button is looked up by the StarTimes button id; if dialog_water
        // lacks that id, this catch shows the toast.
        if(view == waterCard){
            try {
                showWaterDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to start your request ", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
