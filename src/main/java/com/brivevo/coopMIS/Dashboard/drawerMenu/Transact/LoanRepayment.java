/*
 * Runs the loan repayment screen, where a member picks a debit account and an active loan, enters
 * an amount and confirms with a PIN before a repayment request is posted. onCreate builds the form
 * only when mobile data is connected: Wi-Fi ends the process, and no connection shows just an
 * alert. Tapping the account or loan field opens a list dialog, and applySelection writes the
 * chosen values back into the form. The recyclerView and dialogProgress fields always point at the
 * most recently opened dialog, while activeLoans caches the loans across dialogs. A successful
 * repayment swaps in a success layout built from the stored loanType and loanNumber.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountAdapter;
import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.LoanAccountAdapter;
import unnamed.LoanInfo;
import unnamed.Prefs;
import unnamed.UserDetails;

public class LoanRepayment extends AppCompatActivity implements View.OnClickListener {
    TextView accountNameView;
    EditText loanTypeField, accountField, amountField, loanNumberField;
    Button cancelButton, sendButton;
    FrameLayout loaderLayout;
    /**
     * loanProgress sits on the form; dialogProgress is reassigned each time a selection dialog is
     * inflated.
     */
    ProgressBar loanProgress, dialogProgress;

    /**
     * Reassigned by every showSelectionDialog call, so the adapter setters and the loan-loading
     * callback act on the list in the latest dialog.
     */
    RecyclerView recyclerView;
    /**
     * Cache filled by loadActiveLoans. This same list object is handed to LoanAccountAdapter, so
     * refilling it in place and notifying the adapter updates an open dialog.
     */
    List<LoanInfo> activeLoans = new ArrayList<>();

    /**
     * Last PIN entered in the confirm dialog, after trimming.
     */
    String pin;
    private boolean online = false;
    /**
     * Set together with loanNumber in applySelection and read by showSuccess; both stay null until
     * a loan is chosen.
     */
    private String loanType;
    private String loanNumber;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Status bar and task colours are only set on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));

            // Null label and icon keep the task's defaults and only change its colour.
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            setTaskDescription(taskDescription);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi is tested first, so a device with both Wi-Fi and mobile data connected still takes
        // the blocking branch.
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
                            // finish() followed by System.exit(0) ends the whole process, not just
                            // this screen.
                            finish();
                            System.exit(0);

                        }
                    });
            AlertDialog alert = builder1.create();
            alert.show();
        } else if (mobNetInfo != null && mobNetInfo.isConnectedOrConnecting()) {
            Prefs.init(getApplicationContext());
            setContentView(R.layout.loan_repayment);

            ((TextView) findViewById(R.id.activeSacco)).setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
            loanTypeField = findViewById(R.id.loan_type);
            accountField = findViewById(R.id.select_account);
            accountField.setOnClickListener(this);
            loanTypeField.setOnClickListener(this);
            loaderLayout = findViewById(R.id.loader);
            cancelButton = findViewById(R.id.button_cancel);
            sendButton = findViewById(R.id.button_send);
            accountNameView = findViewById(R.id.account_name);
            amountField = findViewById(R.id.ed_amount);
            amountField.clearFocus();
            loanNumberField = findViewById(R.id.loan_number);
            loanProgress = findViewById(R.id.pb_loan);
            sendButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            // Loans are fetched as soon as the form is built, using the form's progress bar, so
            // the loan dialog usually finds the cache already full.
            loadActiveLoans(loanProgress);

        } else {
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }

    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, and these checks are independent ifs, but only one view
        // can match a given click.
        if (v == accountField) {
            // The member's msisdn is passed as the first argument; loadAccounts builds its request
            // from session and settings values.
            showSelectionDialog(AppSession.getInstance().getMemberRecord().getMsisdn(), "account_from");
        }
        if (v == cancelButton) {
            finish();
        }
        if (v == sendButton) {
            // matches("") is true only for an empty string, so input made only of spaces passes
            // this check. The loan number field is not checked.
            if (!accountField.getText().toString().matches("") && !loanTypeField.getText().toString().matches("") && !amountField.getText().toString().matches("")) {
                showPinDialog();
            } else {
                AppUtils.showAlertDialog(this, "Empty Fields", "Some Fields are empty");
            }
        }
        if (v == loanTypeField) {
            showSelectionDialog(AppSession.getInstance().getMemberRecord().getMsisdn(), "loan_type");

        }
    }


    @SuppressLint("InflateParams")
    public void showPinDialog() {

        // Network availability is checked again at send time, because the check in onCreate only
        // ran at start.
        online = AppUtils.getInstance(this).isNetworkAvailable();
        if (online) {

            // Send stays disabled while the dialog is open. Cancel, an empty PIN and a wrong PIN
            // turn it back on. A correct PIN leaves it off for submitRepayment.
            sendButton.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Please enter your pin to proceed");

            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.pin_confirm, null);
            final EditText pinInput = dialogView.findViewById(R.id.et_otp_code);
            final CheckBox ckb = dialogView.findViewById(R.id.code_chk);
            builder.setView(dialogView);

            // The checkbox toggles between showing the PIN in plain text and masking it.
            ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        pinInput.setTransformationMethod(null);
                    } else {
                        pinInput.setTransformationMethod(new PasswordTransformationMethod());
                    }

                }
            });

            builder.setCancelable(false).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            pin = pinInput.getText().toString().trim();
                            // A PIN that is blank after trimming drops to the else branch and asks
                            // for the password.
                            if (pin != null && pin != "" && !pin.equals("")) {

                                // The PIN is compared on the device against ApiClient.getPin();
                                // the repayment request is only sent on a match.
                                if (pin.equals(ApiClient.getPin())) {
                                    submitRepayment();
                                } else {
                                    sendButton.setEnabled(true);
                                    AppUtils.showAlertDialog(LoanRepayment.this, "Attention", "Enter the correct password");
                                }
                            } else {
                                sendButton.setEnabled(true);
                                AppUtils.showAlertDialog(LoanRepayment.this, "Attention", "Enter your password");
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            sendButton.setEnabled(true);

                        }
                    });

            AlertDialog pinDialog = builder.create();
            pinDialog.show();
        } else {
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }


    @SuppressLint("InflateParams")
    public void showSelectionDialog(String companyId, final String category) {


        // Uses the support AlertDialog builder, unlike the framework builder used for the PIN
        // dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.alert, null);
        // These fields are overwritten before any data is requested, so later callbacks fill this
        // dialog rather than an earlier one.
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        dialogProgress = dialogView.findViewById(R.id.progressbar);
        builder.setView(dialogView);

        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        // The dialog is shown before its data arrives; its own progress bar stays visible until a
        // response comes back.
        builder.show();

        if (category.equalsIgnoreCase("account_from")) {
            loadAccounts(companyId, category);
        }
        if (category.equalsIgnoreCase("loan_type")) {
            // A non-empty cache is bound at once, with no new request.
            if (activeLoans.size() > 0) {
                setLoanAdapter(activeLoans, "loan_type");
            } else {
                // When the cache is empty, a fetch starts using the dialog's progress bar. The
                // adapter is then bound right away to the still-empty shared list.
                loadActiveLoans(dialogProgress);
                setLoanAdapter(activeLoans, "loan_type");
            }
        }

    }

    private void loadAccounts(String id, final String tag) {
        dialogProgress.setVisibility(View.VISIBLE);
        // The body is built by string concatenation. corporate_no is inserted without quotes, so
        // the stored default_account setting must itself be a valid JSON value such as a number.
        // An unset DEVICE_ID becomes the text null inside quotes.
        ApiClient.postRequestWithToken(this, ApiClient.getDebitableAccountsPath, "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": " + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + ",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden before parsing, so it also disappears when parsing
                // fails.
                dialogProgress.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A response without an Accounts array throws JSONException; it is only
                    // printed, leaving the dialog list empty.
                    JSONArray arr = obj.getJSONArray("Accounts");

                    dialogProgress.setVisibility(View.GONE);
                    if (arr.length() < 1) {
                        AppUtils.showAlertDialog(LoanRepayment.this, "Attention", "No account linked to your Phone Number");
                    } else {

                        List<UserDetails> accounts = new ArrayList<>();

                        for (int i = 0; i < arr.length(); ++i) {

                            JSONObject account = arr.getJSONObject(i);
                            UserDetails accountCo = new UserDetails(account.getString("AccountNumber"));
                            accounts.add(accountCo);
                            // Each parsed account is passed to setAccountStore in turn, in server
                            // order.
                            AppSession.getInstance().setAccountStore(accountCo);
                        }
                        setAccountAdapter(accounts, tag);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A new layout manager is set on every bind because the recyclerView may belong to a newly
     * inflated dialog. setHasFixedSize(false) lets the list change size.
     */
    private void setAccountAdapter(List<UserDetails> accounts, String tag) {
        AccountAdapter accountAdapter = new AccountAdapter(this, accounts, tag);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(accountAdapter);
        recyclerView.setHasFixedSize(false);

    }

    private void setLoanAdapter(List<LoanInfo> loans, String tag) {
        LoanAccountAdapter loanAdapter = new LoanAccountAdapter(this, loans, tag);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(loanAdapter);
        recyclerView.setHasFixedSize(false);

    }

    /**
     * Receives the tag each adapter was built with, along with the chosen values, and updates only
     * the fields for that tag.
     */
    public void applySelection(String tag, String details, String loanNo, String loanType) {
        if (tag.equalsIgnoreCase("account_from")) {
            try {
                // details is read as number:name. For example, ACC1:Savings sets the account field
                // to ACC1 and the label to (Savings). Without a colon, arr[1] throws before either
                // view changes, and the empty catch leaves both as they were.
                final String[] arr = details.split(":");
                accountNameView.setText(String.format("(%s)", arr[1]));
                accountField.setText(arr[0]);
            } catch (Exception e) {
            }
        }
        if (tag.equalsIgnoreCase("loan_type")) {
            try {

                loanTypeField.setText(loanType);
                // Only the part before the first semicolon is kept. L100;x gives L100, and a value
                // with no semicolon is kept whole.
                final String[] arr = loanNo.split(";");
                loanNumberField.setText(arr[0]);
                loanNumberField.setText(arr[0]);
                this.loanType = loanType;
                this.loanNumber = arr[0];

                // Hides the form's loader in case the first loan fetch was still showing it when a
                // loan was picked.
                loanProgress.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Takes the progress bar to toggle as a parameter, so the same loader code serves both the
     * form and a selection dialog.
     */
    private void loadActiveLoans(final ProgressBar progressBar) {

        progressBar.setVisibility(View.VISIBLE);
        // If the session's token store or member record is missing, the resulting
        // NullPointerException is swallowed and no request is sent.
        try {
            final String token = AppSession.getInstance().getTokenStore().getToken();
            final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
            final String msisdn = AppSession.getInstance().getMemberRecord().getMsisdn();
            ApiClient.postRequestWithToken(this, ApiClient.getActiveLoansPath, "{\n" +
                    "  \"authorization_credentials\": {\n" +
                    "    \"api_key\": \"" + apiKey + "\",\n" +
                    "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                    "    \"token\": \"" + token + "\"\n" +
                    "  },\n" +
                    "  \"msisdn\": \"" + msisdn + "\",\n" +
                    "  \"corporate_no\": " + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + ",\n" +
                    "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                    "}", new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray arr = obj.getJSONArray("active_loans");
                        // An empty result only shows an alert. The cache is not cleared, so any
                        // loans loaded earlier stay available.
                        if (arr.length() < 1) {
                            AppUtils.showAlertDialog(LoanRepayment.this, "Attention", "Your have no active loans");
                        } else {
                            // The cache is cleared just before refilling, so a repeated fetch
                            // replaces its entries instead of adding duplicates.
                            activeLoans.clear();
                            for (int i = 0; i < arr.length(); ++i) {
                                JSONObject loan = arr.getJSONObject(i);
                                // Each loan is stored from its loan_no, product_type and
                                // amount_payable strings.
                                activeLoans.add(new LoanInfo(loan.getString("loan_no"), loan.getString("product_type"), loan.getString("amount_payable")));
                            }
                            // A loan picker opened before the loans came shows them now.
                            if (recyclerView != null && recyclerView.getAdapter() != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (NullPointerException n) {
        }
    }

    private void submitRepayment() {
        // Send is disabled again here so the button stays off for the whole request, whichever
        // path reached this method.
        sendButton.setEnabled(false);
        String deviceId = Prefs.getString("DEVICE_ID", null);
        // The loader overlay is shown over the form until the server responds.
        loaderLayout.setVisibility(View.VISIBLE);

        // user-entered values are quoted so they cannot break out of their JSON strings
        ApiClient.postRequestWithToken(this, ApiClient.repayLoanPath, "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + deviceId + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "  \"loan_prod_type\": " + JSONObject.quote(loanTypeField.getText().toString()) + ",\n" +
                "  \"acct_no\": " + JSONObject.quote(accountField.getText().toString()) + ",\n" +
                "  \"loan_no\": " + JSONObject.quote(loanNumberField.getText().toString()) + ",\n" +
                "  \"repayment_amount\": " + JSONObject.quote(amountField.getText().toString()) + ",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                loaderLayout.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(response);

                    // is_successful is read with getString, which in Android's org.json also turns
                    // a JSON boolean into its text, so a boolean true and any case of the string
                    // "true" both count as success.
                    if (obj.getString("is_successful").equalsIgnoreCase("true")) {
                        showSuccess();
                    } else {
                        sendButton.setEnabled(true);
                        // The server's error text is shown through showFinishableAlert with true
                        // as its last argument. Send is turned back on so the member can retry.
                        AppUtils.showFinishableAlert(LoanRepayment.this, "Error", obj.getString("error"),true);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Replaces the whole content view, so the form views are no longer shown. Done is the only
     * control and it finishes the activity.
     */
    public void showSuccess() {
        setContentView(R.layout.success_layout);
        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        ImageView success = (ImageView) findViewById(R.id.iv_success);
        success.setAnimation(animFadeIn);
        TextView text = findViewById(R.id.tv_success_message);
        Button done = findViewById(R.id.btn_success_done);
        TextView prod = findViewById(R.id.tv_success_param1);
        TextView loan = findViewById(R.id.tv_success_param2);

        // The values come from the stored loanType and loanNumber set in applySelection, not from
        // the form's text fields.
        prod.setText(loanType);
        loan.setText(loanNumber);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
