/*
 * Screen for withdrawing money from a chosen account to a mobile number. onCreate first checks the
 * network. A Wi-Fi connection shows a blocking dialog that closes the app, mobile data builds the
 * form, and no connection shows only an alert. Send runs the same chain as the transfer screen:
 * check the fields, fetch the balance and compare it, confirm the PIN, then post the withdrawal. A
 * ProgressDialog kept in a field is created by showProgress and dismissed by each request
 * callback.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.bilibili.magicasakura.widgets.TintButton;
import com.brivevo.coopMIS.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountAdapter;
import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.PinCallback;
import unnamed.Prefs;
import unnamed.UserDetails;

public class WithdrawMobile extends AppCompatActivity implements View.OnClickListener {
    /**
     * The phone field starts with the member's own number, and the self radio button restores it.
     */
    EditText phoneInput, amountInput;
    protected TintButton sendButton, cancelButton;
    RadioButton selfRadio, otherRadio;
    /**
     * Replaced on every showProgress call, so each callback dismisses the dialog created most
     * recently.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    TextView accountNoText;
    EditText selectInput;
    RecyclerView accountsRecycler;
    ProgressBar dialogProgress;
    /**
     * Shows the part of a picked item after the colon, in parentheses.
     */
    TextView accountNoTitle;

    public WithdrawMobile() {

    }
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            this.setTaskDescription(taskDescription);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wi-Fi is checked before mobile data, so a device connected to both gets the Wi-Fi dialog
        // and never sees the form.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(wifiInfo != null && wifiInfo.isConnectedOrConnecting()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            // The dialog cannot be cancelled, so its OK button is the only way out.
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                            // After finish, System.exit ends the whole app process, not just this
                            // screen.
                            System.exit(0);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else if(mobileInfo != null && mobileInfo.isConnectedOrConnecting()){
            // The layout is set only in this branch. In the other two branches no views are bound
            // and no listeners are attached.
            setContentView(R.layout.transact_mpesa);
            // Prefs is initialised here, after the layout but before any read of DEVICE_ID.
            Prefs.init(getApplicationContext());
            TextView textView = findViewById(R.id.activeSacco);
            textView.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));
            Toolbar toolbar = findViewById(R.id.toolbar);
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
            initViews();
            setListeners();
        }else{
            // No content view is set, so the screen behind this alert stays empty.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }



    }

    private void initViews() {
        phoneInput = findViewById(R.id.ed_phone_number);
        sendButton = findViewById(R.id.button_send);
        cancelButton = findViewById(R.id.button_cancel);
        selfRadio = findViewById(R.id.radio_self);
        otherRadio = findViewById(R.id.radio_other);
        amountInput = findViewById(R.id.ed_amount);
        selectInput = findViewById(R.id.select);
        accountNoText = findViewById(R.id.account_no);
        progressBar = findViewById(R.id.progressbar1);
        accountNoTitle = findViewById(R.id.account_no_title);
        // The member's own number is filled in at start, matching the self radio option.
        phoneInput.setText(AppSession.getInstance().getMemberRecord().getMsisdn());
    }

    private void setListeners() {
        phoneInput.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selfRadio.setOnClickListener(this);
        otherRadio.setOnClickListener(this);
        selectInput.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_self:
                // Selecting self puts the member's stored number back into the phone field.
                phoneInput.setText(AppSession.getInstance().getMemberRecord().getMsisdn());
                break;
            case R.id.radio_other:

                // The other option only shows this message and leaves the phone field as it is.
                AppUtils.showAlertDialog(this, "Attention", "This functionality has been disabled due to security.");
                break;
            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_send:
                // Any exception during validation or the request setup is swallowed. The amount
                // is parsed later, in the balance callback, which refuses a bad one with a message.
                try {
                    validateAndWithdraw();
                } catch (Exception ignored) {
                }
                break;
            case R.id.select:
                showAccountPicker();
                break;
        }
    }


    private void validateAndWithdraw() {
        // matches("") is true only for empty text, so text made only of spaces is accepted here.
        if (phoneInput.getText().toString().matches("") || amountInput.getText().toString().matches("") || selectInput.getText().toString().matches("")) {
            AppUtils.showAlertDialog(this, "Empty Fields", "Please make sure you fill all the Required");
        } else {
            // The progress dialog is dismissed as the first step of the balance callback.
            showProgress();
            ApiClient.getAccountBalance(this, selectInput.getText().toString(), new PinCallback() {
                @Override
                public void onPinConfirmed(String data) {
                    progressDialog.dismiss();
                    // The amount and balance are compared as doubles; text that does not parse is
                    // refused with a message. An amount equal to the balance may be withdrawn.
                    final double amount, balance;
                    try {
                        amount = Double.parseDouble(amountInput.getText().toString());
                        balance = Double.parseDouble(data);
                    } catch (NumberFormatException e) {
                        AppUtils.showAlertDialog(WithdrawMobile.this, "Invalid Amount", "Please enter a valid amount");
                        return;
                    }
                    if(amount > balance){
                        // Only the first word of the member name is used, in title case. For
                        // example, "mary ann" gives "mary", which becomes "Mary".
                        String name = AppSession.getInstance().getMemberRecord().getMemberName().split("\\s+")[0];
                        String Name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();

                        AppUtils.showAlertDialog(WithdrawMobile.this, "Insufficient funds", "Hi " + Name +" you have insufficient funds in your account");
                    }else {

                        AppUtils.confirmPin(WithdrawMobile.this, new PinCallback() {
                            @Override
                            public void onPinConfirmed(String data) {
                                // The withdrawal is posted only when the PIN callback returns
                                // "true", in any letter case. Otherwise nothing more happens.
                                if (data.equalsIgnoreCase("true")) {
                                    withdrawFunds(phoneInput.getText().toString(), selectInput.getText().toString(), amountInput.getText().toString());
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    public void showAccountPicker() {
        // Uses the support AlertDialog by its full name, because the android.app AlertDialog
        // imported for the Wi-Fi dialog takes the short name.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        View accountView = LayoutInflater.from(this).inflate(R.layout.alert, null);
        accountsRecycler = (RecyclerView) accountView.findViewById(R.id.recyclerView);
        dialogProgress = (ProgressBar) accountView.findViewById(R.id.progressbar);
        dialog.setView(accountView);
        dialog.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();

        loadAccounts();
    }

    private void loadAccounts() {
        dialogProgress.setVisibility(View.VISIBLE);
        // corporate_no is inserted without quotes, so it is sent as a raw JSON token. This body
        // has no company_id.
        String data = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + "\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getActiveFosaAccountsPath, data, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String data) {
                // The spinner is hidden before parsing, so it also disappears when the parse
                // fails.
                dialogProgress.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(data);
                    JSONArray accountJSONArray = object.getJSONArray("accounts");
                    List<UserDetails> accounts = new ArrayList<>();

                    // An empty array only adds a toast. The empty list still reaches showAccounts.
                    if (accountJSONArray.length() < 1) {
                        AppUtils.showToast(WithdrawMobile.this, "No account found");
                    }
                    for (int i = 0; i < accountJSONArray.length(); i++) {
                        JSONObject accountJSONObject = accountJSONArray.getJSONObject(i);
                        UserDetails userDetails = new UserDetails(accountJSONObject.getString("AccountNo"));
                        userDetails.setAccountName(accountJSONObject.getString("account_name"));
                        accounts.add(userDetails);
                        AppSession.getInstance().setAccountStore(userDetails);
                    }

                    showAccounts(accounts);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    private void showAccounts(List<UserDetails> accountList) {
        // A new adapter is built on every load, with this activity passed in along with the list.
        AccountAdapter adapter = new AccountAdapter(this, accountList);
        accountsRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        accountsRecycler.setAdapter(adapter);
        accountsRecycler.setHasFixedSize(false);
    }

    public void setSelectedAccount(String selectedItem) {
        try {
            // The text is split on colons. For example, "0123:Savings" puts "0123" in the field
            // and "(Savings)" in the title. With no colon, reading index 1 throws, the exception
            // is swallowed and only the field is updated.
            String[] itemInfo = selectedItem.split(":");
            selectInput.setText(itemInfo[0]);
            accountNoTitle.setText("(" + itemInfo[1] + ")");
        } catch (Exception e) {
        }
    }


    public void withdrawFunds(String msisdn, String account, String amount) {
        // The date pattern gives a four-digit year, month and day separated by slashes and
        // followed by a trailing space, in the device's default time zone.
        String requestDate = new SimpleDateFormat("yyyy/MM/dd ").format(new Date());
        String deviceId = Prefs.getString("DEVICE_ID", null);
        // Same normalisation as the transfer screen. For example, "1e3" becomes "1000". The balance
        // check has already refused an amount that does not parse.
        String amountValue = new BigDecimal(amount.trim()).toPlainString();
        showProgress();

        // The phone number and account pass through JSONObject.quote. corporate_no and the amount
        // are inserted unquoted.
        String data = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + deviceId + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": " + JSONObject.quote(msisdn) + ",\n" +
                "  \"selected_account_no\": " + JSONObject.quote(account) + ",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + ",\n" +
                "  \"amount\": " + amountValue + ",\n" +
                "  \"request_date\": \"" + requestDate + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.withdrawFundsPath,
                data, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String data) {
                        // The dialog is dismissed before parsing, so it closes even when the
                        // response cannot be read.
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String success = jsonObject.getString("is_successful");
                            // Only a success clears the phone, amount and account fields. A
                            // failure keeps them so the request can be sent again.
                            if (success.equalsIgnoreCase("true")) {
                                AppUtils.showAlertDialog(WithdrawMobile.this, "WithdrawMobile", "Request to withdraw funds to WithdrawMobile was Successful ");
                                amountInput.setText(null);
                                phoneInput.setText(null);
                                selectInput.setText(null);
                            } else {
                                // A failed response must carry an "error" key; if it does not,
                                // getString throws and only the stack trace is printed.
                                String error = jsonObject.getString("error");
                                AppUtils.showAlertDialog(WithdrawMobile.this, "WithdrawMobile", error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Creates and shows a new indeterminate dialog on each call without dismissing the previous
     * one.
     */
    void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Sending request, please wait..");
        // The dialog is cancellable, so Back hides it while the request keeps running, and the
        // callback still dismisses it later.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
}
