/*
 * Shows the signed-in member's active loans and, once one is picked, its balance figures and
 * guarantors. onCreate checks the network, binds the loan_status layout and starts
 * loadActiveLoans. That reply fills loansRecyclerView through displayLoans, whose
 * LoanAccountAdapter is handed this activity. The public showLoanInfo takes a chosen loan number
 * and starts two independent requests: loadLoanDetails fills the outstanding-figures card and
 * loadGuarantors fills the horizontal guarantor strip. Each request shows its own progress bar
 * before posting and hides it first thing in its callback, so every view field bound in onCreate
 * must exist before any of these methods run.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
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
import unnamed.LoanAccountAdapter;
import unnamed.LoanInfo;
import unnamed.PersonShareAdapter;
import unnamed.Prefs;
import unnamed.UserDetails;

public class LoanStatus  extends AppCompatActivity  implements View.OnClickListener{

    /**
     * Vertical list of active loans. Its layout manager and adapter are set afresh on every
     * displayLoans call, not in onCreate.
     */
    RecyclerView loansRecyclerView;
    TextView outstandingInterestText, loanPrincipalText,
            outstandingAmountText, productNameText,
            activeLoanHint,guarantorsText;
    /**
     * miniStatementProgressBar tracks the active-loans request, balanceProgressBar the
     * loan-details request and guarantorsProgressBar the guarantors request, so the three can
     * overlap without hiding each other.
     */
    ProgressBar  mainProgressBar, miniStatementProgressBar, balanceProgressBar, guarantorsProgressBar;
    RecyclerView guarantorsRecyclerView;
    /**
     * Replaced by a new PersonShareAdapter on each displayGuarantors call.
     */
    RecyclerView.Adapter guarantorsAdapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Anchor view for showSnackbar, so loan-detail errors appear inside this screen's account
     * area.
     */
    LinearLayout accountLayout;

    /**
     * Holds the four loan-detail figures and is made visible only by a successful loan-details
     * reply.
     */
    CardView loanHolderCard;


    /**
     * On Lollipop and later, paints the status bar with the theme's dark primary colour and sets
     * the recents-screen colour to colorPrimary. Older releases keep the default window styling.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added first because setStatusBarColor only
            // takes effect while the window draws its own system-bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // The null label and null icon keep the app's defaults, so only the task colour
            // changes.
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }


    /**
     * Network gate: with Wi-Fi connected, a non-cancelable dialog exits the whole process; with
     * neither Wi-Fi nor mobile data, it says there is no connection and no view fields are assigned.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both network types are read up front. Wi-Fi is tested first, so a device with Wi-Fi and
        // mobile data both up still gets the exit dialog.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo dataInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder1.setTitle("Connected to WIFI");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is cancelled and the activity finished before System.exit
                            // ends the process, so no other screen is left to resume.
                            dialog.cancel();
                            LoanStatus.this.finish();
                            System.exit(0);
                        }
                    });
            AlertDialog alert = builder1.create();
            alert.show();
        } else {
            if (dataInfo != null && dataInfo.isConnectedOrConnecting()) {
                // Prefs must be initialised before loadActiveLoans reads DEVICE_ID from it.
                Prefs.init(getApplicationContext());
                setContentView(R.layout.loan_status);

                TextView activeSaccoTxt = (TextView) findViewById(R.id.activeSacco);
                // Shows the stored default account name in the header.
                activeSaccoTxt.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));


                Toolbar mToolbar = findViewById(R.id.toolbar);
                this.setSupportActionBar(mToolbar);
                // setSupportActionBar has just installed the toolbar, so getSupportActionBar
                // returns it here. Clearing the title leaves only the toolbar's own layout
                // content.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(null);

                loanHolderCard = (CardView) findViewById(R.id.cv_loanHolder);

                guarantorsProgressBar = (ProgressBar) findViewById(R.id.progressbarG);

                activeLoanHint = (TextView) findViewById(R.id.tv_active_loan_hint);
                guarantorsText = (TextView)findViewById(R.id.tvLoansGuarentors);
                accountLayout = (LinearLayout) findViewById(R.id.dash_my_account);
                loansRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
                mainProgressBar = (ProgressBar) findViewById(R.id.progressbar);
                miniStatementProgressBar = (ProgressBar) findViewById(R.id.progressbarMiniStatement);
                balanceProgressBar = (ProgressBar) findViewById(R.id.progressbarBalance);

                outstandingInterestText = (TextView) findViewById(R.id.outstanding_interest);
                loanPrincipalText = (TextView) findViewById(R.id.loan_pricipal);
                outstandingAmountText = (TextView) findViewById(R.id.outstanding_amount);
                productNameText = (TextView) findViewById(R.id.product_name);

                guarantorsRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewH);
                // The guarantor strip scrolls sideways with a fixed size. The loans list is
                // configured separately, in displayLoans.
                guarantorsRecyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(LoanStatus.this, LinearLayoutManager.HORIZONTAL, false);
                guarantorsRecyclerView.setLayoutManager(layoutManager);

                // Any exception thrown while the request is being built hides the progress bar and
                // tells the user the server could not be reached.
                try {
                    loadActiveLoans();
                } catch (Exception e) {
                    miniStatementProgressBar.setVisibility(View.GONE);
                    AppUtils.showAlertDialog(this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                }

            } else {
                // The gate is reached only when Wi-Fi is off and mobile data is neither connected
                // nor connecting.
                AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
            }
        }

    }
    /**
     * Builds a new PersonShareAdapter over the list on every call, so picking a second loan
     * replaces the earlier guarantors instead of appending to them. loadGuarantors' callback calls
     * it.
     */
    public void displayGuarantors(List<DetailItem> list) {

                guarantorsAdapter = new PersonShareAdapter(getApplicationContext(),list);

                guarantorsRecyclerView.setAdapter(guarantorsAdapter);

    }

    @Override
    public void onClick(View view) {
    }
    /**
     * Installs a fresh vertical LinearLayoutManager and a LoanAccountAdapter built from this
     * activity, the loans and the loanType label. The only caller passes the literal "loan_type".
     * setHasFixedSize(false) lets the list resize as its item count changes.
     */
    private void displayLoans(List<LoanInfo> loans, String loanType){
        LoanAccountAdapter loanAdapter = new LoanAccountAdapter(this,loans, loanType);
        loansRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        loansRecyclerView.setAdapter(loanAdapter);
        loansRecyclerView.setHasFixedSize(false);
    }
    /**
     * Hides the hint once a loan is chosen, then starts the details and guarantors requests
     * together. Their replies may arrive in either order, since each one touches only its own
     * views. Only loanNo reaches the server: type, productName and loanType are only printed to
     * standard output.
     */
    public void showLoanInfo(String type, String productName, String loanNo, String loanType) {
        activeLoanHint.setVisibility(View.GONE);
        System.out.print("###"+productName+"|"+loanType+"|"+ type);

        loadLoanDetails(loanNo);
        loadGuarantors(loanNo);
    }
    /**
     * Posts the API key, device id, token, phone number, session corporate number and company id
     * to the active-loans path. The body is built by string concatenation, so values go in
     * unescaped, and a null DEVICE_ID becomes the text null inside quotes. corporate_no is written
     * without quotes here, so currentSession goes out as a bare JSON value.
     */
    private void loadActiveLoans(){
        String deviceID = Prefs.getString("DEVICE_ID", null);
        miniStatementProgressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, ApiClient.getActiveLoansPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                        "    \"device_id\": \""+deviceID+"\",\n" +
                        "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                        "  \"corporate_no\": "+UserDetails.currentSession+",\n" +
                        "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        // The bar is hidden before parsing, so it also disappears when the reply
                        // cannot be parsed.
                        miniStatementProgressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray;
                            List<LoanInfo> loans;
                            // A false is_successful puts the server's error text in a dialog, and
                            // execution then carries on to read active_loans.
                            if(!jsonObject.getBoolean("is_successful")){
                                AppUtils.showAlertDialog(LoanStatus.this, "Error", jsonObject.getString("error"));
                            }
                            jsonArray = jsonObject.getJSONArray("active_loans");

                            loans = new ArrayList<>();

                            // An empty array shows a notice, and displayLoans still runs with the
                            // empty list, which clears any rows shown before.
                            if(jsonArray.length() < 1){
                                AppUtils.showAlertDialog(LoanStatus.this, "Attention", "Your have no active loans");
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                // Every element must carry loan_no, product_type and
                                // amount_payable. A missing key throws a JSONException, which is
                                // only printed, and displayLoans is skipped. For example,
                                // {"loan_no":"L1","product_type":"X","amount_payable":"500"}
                                // becomes LoanInfo("L1","X","500").
                                loans.add(new LoanInfo(obj.getString("loan_no"), obj.getString("product_type"), obj.getString("amount_payable")));
                            }
                            displayLoans(loans, "loan_type");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Sends the same credentials plus the chosen loan_no, this time with corporate_no quoted as a
     * string, and fills the detail card from the reply.
     */
    private void loadLoanDetails(String loanNo){
        String deviceID = Prefs.getString("DEVICE_ID", null);
        balanceProgressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, ApiClient.getLoanStatusPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                        "    \"device_id\": \""+deviceID+"\",\n" +
                        "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                        "  \"corporate_no\": \""+UserDetails.currentSession+"\",\n" +
                        "  \"loan_no\": \""+loanNo+"\",\n" +
                        "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        balanceProgressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String isSuccessful = jsonObject.getString("is_successful");
                            // is_successful is read with getString and compared ignoring case, so
                            // either a JSON boolean true or a string such as "TRUE" passes.
                            if(isSuccessful.equalsIgnoreCase("true")){
                                loanHolderCard.setVisibility(View.VISIBLE);
                                outstandingInterestText.setText(jsonObject.getString("outstanding_interest"));
                                // Reads the key loan_pricipal exactly as spelled, matching the
                                // view id.
                                loanPrincipalText.setText(jsonObject.getString("loan_pricipal"));
                                outstandingAmountText.setText(jsonObject.getString("outstanding_amount"));
                                productNameText.setText(jsonObject.getString("product_name"));
                            }else{
                                String errorMessage = jsonObject.getString("error");
                                // On failure the server's error text goes to a snackbar rather
                                // than a dialog, and loanHolderCard is not made visible.
                                showSnackbar(errorMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }
    /**
     * Sends loan_no and the usual credentials to the guarantors path. The reply is expected to
     * hold a loan_guarantors array of name and amount pairs.
     */
    private void loadGuarantors(String loanNo){
        String deviceID = Prefs.getString("DEVICE_ID", null);
        guarantorsProgressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, ApiClient.getLoanGuarantorsPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                        "    \"device_id\": \""+deviceID+"\",\n" +
                        "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                        "  },\n" +
                        "   \"loan_no\": \""+loanNo+"\",\n" +
                        "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                        "   \"corporate_no\": \""+UserDetails.currentSession+"\",\n" +
                        "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        guarantorsProgressBar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String isSuccessful = jsonObject.getString("is_successful");


                            // A reply that is not successful leaves the strip unchanged and shows
                            // no message.
                            if(isSuccessful.equalsIgnoreCase("true")){
                                JSONArray jsonArray = jsonObject.getJSONArray("loan_guarantors");
                                List<DetailItem> guarantors = new ArrayList<>();

                                // The heading is shown only when at least one guarantor comes
                                // back. Nothing here hides it again, so it stays visible after a
                                // later loan that has none.
                                if (jsonArray.length() > 0){

                                    guarantorsText.setVisibility(View.VISIBLE);
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);


                                    // Each guarantor becomes a card labelled Amount. For example,
                                    // {"name":"A","amount":"1500"} becomes
                                    // DetailItem("A","KES.1500","Amount").
                                    guarantors.add(new DetailItem(obj.getString("name"), "KES." + obj.getString("amount"), "Amount"));
                                }
                                displayGuarantors(guarantors);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }
    /**
     * The 2000 passed to make is a custom duration in milliseconds, not one of Snackbar's LENGTH
     * constants. The background is set to blue and the action text to white.
     */
    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar
                .make(accountLayout, message, 2000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        snackbar.show();

    }
}
