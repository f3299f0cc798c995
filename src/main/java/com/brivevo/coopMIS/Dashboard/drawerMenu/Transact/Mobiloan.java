/*
 * Loan hub screen with cards for requesting a loan, repaying one and viewing loan status. After
 * the same Wi-Fi and mobile-data gate as LoanStatus, onCreate binds the transact_mobiloan layout
 * and fires two requests. loadActiveLoans blocks the screen with a progress dialog and hides the
 * repayment and status cards when the member has no active loans. loadGuaranteedLoans fills a
 * horizontal strip of loans the member guarantees. onClick routes the cards, and the repayment
 * card first asks the server which features are supported, then picks LoanRepayment,
 * StkPushLoanRepayment or Deposit; every screen change goes through
 * AppUtils.openActivityIfActivated with the application context.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.DetailItem;
import unnamed.LoanInfo;
import unnamed.PersonShareAdapter;
import unnamed.Prefs;
import unnamed.UserDetails;

public class Mobiloan  extends AppCompatActivity implements View.OnClickListener{
    /**
     * Progress bar for the guaranteed-loans request only. The active-loans request uses
     * statusDialog instead.
     */
    ProgressBar progressBar;
    TextView guaranteedLoansText;
    /**
     * The three cards are compared by identity in onClick to decide where to go.
     */
    CardView requestLoanCard, loanRepaymentCard, loanStatusCard;
    /**
     * loadingDialog and waitDialog belong to the two steps of the repayment flow, and statusDialog
     * to loadActiveLoans. Each is replaced by a new instance on every use, so a dismiss always
     * targets the latest dialog.
     */
    ProgressDialog loadingDialog, waitDialog, statusDialog;
    RecyclerView guaranteedRecyclerView;
    RecyclerView.Adapter guaranteedAdapter;
    RecyclerView.LayoutManager layoutManager;

    /**
     * On Lollipop and later, sets the status-bar colour and the recents-screen task colour from
     * the theme. Older releases are left untouched.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be on for setStatusBarColor to have any
            // effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        // Prefs is initialised before anything else, including the network check, because both
        // startup requests and the repayment flow read DEVICE_ID from it.
        Prefs.init(getApplicationContext());
        super.onCreate(savedInstanceState);

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo dataInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi is tested before mobile data, so with both connected the exit dialog wins.
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder1.setTitle("Connected to WIFI");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Mobiloan.this.finish();
                            // After the activity finishes, System.exit ends the whole process, not
                            // just this screen.
                            System.exit(0);
                        }
                    });
            AlertDialog alert = builder1.create();
            alert.show();
        } else {
            // With no mobile data either, the layout is never set and the click-card fields stay
            // null; the user is told there is no connection.
            if (dataInfo != null && dataInfo.isConnectedOrConnecting()) {

                // Every findViewById below depends on this layout, which is set only on the
                // mobile-data path.
                setContentView(R.layout.transact_mobiloan);

                TextView activeSaccoTxt = (TextView) findViewById(R.id.activeSacco);
                activeSaccoTxt.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));

                Toolbar mToolbar = findViewById(R.id.toolbar);
                this.setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(null);

                progressBar = (ProgressBar) findViewById(R.id.progress);

                requestLoanCard = (CardView) findViewById(R.id.request_loan);
                // All three cards report to this activity's onClick.
                requestLoanCard.setOnClickListener(this);

                loanRepaymentCard = (CardView) findViewById(R.id.cLoanRepayment);
                loanRepaymentCard.setOnClickListener(this);

                loanStatusCard = (CardView) findViewById(R.id.cLoanStatus);
                loanStatusCard.setOnClickListener(this);

                guaranteedRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewH);
                // Horizontal, fixed-size strip that stays hidden until at least one guaranteed
                // loan is returned.
                guaranteedRecyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(Mobiloan.this, LinearLayoutManager.HORIZONTAL, false);
                guaranteedRecyclerView.setLayoutManager(layoutManager);

                // Heading shown only when the guaranteed-loans reply holds entries.
                guaranteedLoansText = (TextView)findViewById(R.id.tvLoansGuarenteed);

                // Both requests start back to back, and an exception while building either one is
                // only printed. If loadActiveLoans throws, loadGuaranteedLoans is never started.
                try {
                    loadActiveLoans();

                    loadGuaranteedLoans();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
            }
        }

    }

    /**
     * Fills the guaranteed-loans strip, using the same adapter type as LoanStatus's guarantor
     * list.
     */
    public void displayGuaranteedLoans(List<DetailItem> list) {

        guaranteedAdapter = new PersonShareAdapter(getApplicationContext(),list);
        guaranteedRecyclerView.setAdapter(guaranteedAdapter);

    }
    /**
     * Posts the usual credentials with loan_no as an empty string, so no single loan is named, and
     * corporate_no quoted.
     */
    private void loadGuaranteedLoans(){
        String deviceID = Prefs.getString("DEVICE_ID", null);
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, ApiClient.getLoanGuaranteedPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                        "    \"device_id\": \""+deviceID+"\",\n" +
                        "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                        "  },\n" +
                        "  \"loan_no\": \"\",\n" +
                        "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                        "   \"corporate_no\": \""+UserDetails.currentSession+"\",\n" +
                        "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before parsing, so the bar also clears when the reply is
                        // malformed.
                        progressBar.setVisibility(View.GONE);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String isSuccessful = jsonObject.getString("is_successful");


                            // is_successful is compared ignoring case. A reply that is not
                            // successful changes nothing on screen.
                            if(isSuccessful.equalsIgnoreCase("true")){
                                JSONArray jsonArray = jsonObject.getJSONArray("loans_guaranteed");
                                List<DetailItem> loans = new ArrayList<>();
                                if (jsonArray.length() > 0){

                                    guaranteedLoansText.setVisibility(View.VISIBLE);
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // The strip is made visible inside the loop, so it appears
                                    // only when there is at least one entry. An empty array leaves
                                    // its visibility as the layout set it.
                                    guaranteedRecyclerView.setVisibility(View.VISIBLE);
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    // For example, {"name":"A","amount":"200"} becomes
                                    // DetailItem("A","KES.200","Amount"). A missing key throws,
                                    // and the catch only prints it, so no list is shown.
                                    loans.add(new DetailItem(obj.getString("name"), "KES." + obj.getString("amount"), "Amount"));

                                }
                                displayGuaranteedLoans(loans);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }
    /**
     * Three separate checks, one for each card. Each click matches one view, and any other view
     * does nothing.
     */
    @Override
    public void onClick(View view) {

        if(view == requestLoanCard){


            // Requesting a loan opens LoanRequest with no server check first.
            AppUtils.openActivityIfActivated(getApplicationContext(), LoanRequest.class);

        }
        if(view == loanRepaymentCard){

            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            // The non-cancelable dialog is dismissed once the reply is read; a reply that cannot be
            // parsed dismisses it too and tells the user.
            loadingDialog.show();

            ApiClient.postRequestWithToken(Mobiloan.this,
                    ApiClient.getSaccoFeaturesPath,
                    "{\n" +
                            "  \"authorization_credentials\": {\n" +
                            "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                            "    \"device_id\": \""+Prefs.getString("DEVICE_ID", null)+"\",\n" +
                            "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                            "  },\n" +
                            "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                            "  \"corporate_no\": "+UserDetails.currentSession+"\n" +
                            "}",
                    new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // On success the dialog is dismissed before supported_features is
                                // read. If supported_features or loan_repayment is missing, the
                                // JSONException path dismisses it again and shows the connection
                                // message.
                                if(jsonObject.getBoolean("is_successful")){
                                    loadingDialog.dismiss();
                                    JSONObject supportedFeatures = jsonObject.getJSONObject("supported_features");

                                    boolean loan_repayment = supportedFeatures.getBoolean("loan_repayment");

                                    // When loan_repayment is enabled, LoanRepayment opens
                                    // directly. Otherwise a second request decides, by stk_push,
                                    // between StkPushLoanRepayment and Deposit.
                                    if(loan_repayment){
                                        AppUtils.openActivityIfActivated(getApplicationContext(), LoanRepayment.class);

                                    }else{

                                        waitDialog = new ProgressDialog(Mobiloan.this);
                                        waitDialog.setMessage("Please wait...");
                                        waitDialog.setCancelable(false);
                                        waitDialog.show();

                                        // Repeats the request above with identical content; the
                                        // second dialog is dismissed by the same rule.
                                        ApiClient.postRequestWithToken(Mobiloan.this,
                                                ApiClient.getSaccoFeaturesPath,
                                                "{\n" +
                                                        "  \"authorization_credentials\": {\n" +
                                                        "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                                                        "    \"device_id\": \""+ Prefs.getString("DEVICE_ID", null)+"\",\n" +
                                                        "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                                                        "  },\n" +
                                                        "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                                                        "  \"corporate_no\": "+UserDetails.currentSession+"\n" +
                                                        "}",
                                                new ApiClient.ResponseCallback() {
                                                    @Override
                                                    public void onResponse(String response) {

                                                        try {
                                                            JSONObject jsonObject = new JSONObject(response);
                                                            if(jsonObject.getBoolean("is_successful")){
                                                                waitDialog.dismiss();
                                                                JSONObject supportedFeatures = jsonObject.getJSONObject("supported_features");

                                                                boolean stk_push = supportedFeatures.getBoolean("stk_push");

                                                                // stk_push true leads to StkPushLoanRepayment, and
                                                                // false leads to Deposit.
                                                                if(stk_push){
                                                                    AppUtils.openActivityIfActivated(getApplicationContext(), StkPushLoanRepayment.class);

                                                                }else{
                                                                    AppUtils.openActivityIfActivated(getApplicationContext(), Deposit.class);
                                                                }
                                                            }else{
                                                                // On failure the dialog closes and the server's
                                                                // error text is shown in a dialog.
                                                                waitDialog.dismiss();

                                                                String errorMessage = jsonObject.getString("error");
                                                                AppUtils.showAlertDialog(Mobiloan.this, "Error!", errorMessage);
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            waitDialog.dismiss();
                                                            AppUtils.showAlertDialog(Mobiloan.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                                                        }

                                                    }
                                                });
                                    }

                                }else{
                                    // On the first reply's failure, the server's error text is
                                    // shown and no second request is made.
                                    loadingDialog.dismiss();
                                    String errorMessage = jsonObject.getString("error");
                                    AppUtils.showAlertDialog(Mobiloan.this, "Error!", errorMessage);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                AppUtils.showAlertDialog(Mobiloan.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                            }

                        }
                    });

        }
        if(view == loanStatusCard){
            // Opening the status screen runs LoanStatus's own network gate and loan requests
            // again.
            AppUtils.openActivityIfActivated(getApplicationContext(), LoanStatus.class);
        }
    }
    /**
     * Sets the Prefs flag "loan" to true before posting. corporate_no here comes from the
     * default_account setting, not from UserDetails.currentSession, and is written without quotes.
     */
    private void loadActiveLoans(){

        showProgressDialog("loading status...");

        Prefs.putBoolean("loan", true);
        ApiClient.postRequestWithToken(this, ApiClient.getActiveLoansPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                        "    \"device_id\": \""+Prefs.getString("DEVICE_ID", null)+"\",\n" +
                        "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                        "  \"corporate_no\": "+ AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + ",\n" +
                        "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // active_loans is read before is_successful, so a reply without that
                            // array goes straight to the catch, which closes the screen.
                            JSONArray jsonArray = jsonObject.getJSONArray("active_loans");
                            List<LoanInfo> loans = new ArrayList<>();
                            // This check is a case-sensitive equals on the string form, unlike the
                            // equalsIgnoreCase checks elsewhere in this file.
                            if(jsonObject.getString("is_successful").equals("true")){

                                statusDialog.dismiss();
                            }

                            // With no active loans, the repayment and status cards are hidden and
                            // only the request card stays. The dialog is dismissed here as well.
                            if(jsonArray.length() < 1){
                                loanRepaymentCard.setVisibility(View.GONE);
                                loanStatusCard.setVisibility(View.GONE);
                                statusDialog.dismiss();
                                showSnackbar("You do not have any outstanding loan");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            statusDialog.dismiss();
                            // A reply that cannot be parsed closes this screen entirely, after
                            // clearing the blocking dialog.
                            finish();
                        }
                    }
                });

    }
    /**
     * Replaces statusDialog with a new indeterminate, non-cancelable dialog, so the user cannot
     * leave until a callback dismisses it. Only loadActiveLoans calls it.
     */
    private void showProgressDialog(String message){
        statusDialog = new ProgressDialog(this);
        statusDialog.setMessage(message);
        statusDialog.setIndeterminate(true);
        statusDialog.setCancelable(false);
        statusDialog.show();
    }
    /**
     * Anchored to the window's content root. Like LoanStatus, it passes 2000 as a custom duration
     * in milliseconds with a blue background.
     */
    private void showSnackbar(String message){
    Snackbar snackbar = Snackbar
            .make(findViewById(android.R.id.content), message, 2000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        snackbar.show();

    }
}
