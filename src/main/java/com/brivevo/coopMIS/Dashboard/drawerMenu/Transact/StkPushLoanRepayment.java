/*
 * Lets a member send a loan repayment request for their phone number to a business number, with an
 * account reference and an amount. It follows the same flow as StkPush, using its own layout and
 * asking the keywords endpoint for Type "1" entries. onCreate builds the form only when mobile
 * data is connected and answers Wi-Fi with a dialog that ends the process. The account field opens
 * a selection dialog filled by fetchAccounts, and the send button validates the fields and posts
 * to the push endpoint. Views, the session singleton and Prefs are shared across these methods.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.AccountAdapter;
import unnamed.BaseActivity;
import unnamed.Prefs;
import unnamed.ApiClient.ResponseCallback;
import unnamed.UserDetails;

public class StkPushLoanRepayment extends BaseActivity implements View.OnClickListener {
    EditText businessNumberField;
    EditText accountFromField;
    EditText amountField;
    Button sendButton;
    Button cancelButton;
    /**
     * accountsRecyclerView, titleView and dialogProgressBar belong to the selection dialog and are
     * rebound on each showAccountDialog call, so they are null until the first one.
     */
    RecyclerView accountsRecyclerView;
    TextView titleView;
    ProgressBar dialogProgressBar;

    /**
     * This spinner belongs to the form itself and is visible while a send request awaits its
     * reply.
     */
    ProgressBar progressBar;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi wins when both networks are connected, so such a device is still refused.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            // With cancelable set to false, only the OK button closes the dialog, and it also
            // finishes the activity and exits the process.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                    System.exit(0);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (mobile != null && mobile.isConnectedOrConnecting()) {

            // The form and its listeners exist only after this branch runs. Prefs must be
            // initialised before either payload builder reads DEVICE_ID.
            Prefs.init(getApplicationContext());
            setContentView(R.layout.activity_stk_push_loan_repayment);
            TextView textView=findViewById(R.id.activeSacco);
            textView.setText(R.string.mpesa_);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // getSupportActionBar depends on this toolbar being set as the action bar first.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);

            businessNumberField = (EditText) findViewById(R.id.business_number);
            accountFromField = (EditText) findViewById(R.id.account_from);
            accountFromField.setOnClickListener(this);


            progressBar = findViewById(R.id.progressbar1);
            cancelButton = (Button) findViewById(R.id.button_cancel);
            sendButton = (Button) findViewById(R.id.button_send);

            amountField = (EditText) findViewById(R.id.ed_amount);
            amountField.clearFocus();
            sendButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            //        Fetching the corporate number from the stored settings
            businessNumberField.setText(AppUtils.SettingsStore.getSetting(this, "corporate_no2"));

        } else {
            // The alert appears without any layout behind it.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }

    }

    @Override
    public void onClick(View v) {

        // Each branch tests view identity. A view can match only one of these independent checks.
        if (v == accountFromField) {
            showAccountDialog(AppSession.getInstance().getMemberRecord().getMsisdn(), "account_from", ApiClient.getPaybillKeywordsPath);
        }

        if (v == cancelButton) {
            finish();
        }

        if (v == sendButton) {
            // An empty field blocks sending, but whitespace-only text is not empty to matches("").
            // A blank amount such as " " is then rejected by formatAmount, which trims it to ""
            // and gets null back.
            if (!accountFromField.getText().toString().matches("") && !businessNumberField.getText().toString().matches("") && !amountField.getText().toString().matches("")) {
                String amount = formatAmount(amountField.getText().toString());
                if (amount == null) {
                    AppUtils.showAlertDialog(this, "Invalid Amount", "Please enter a valid amount");
                    return;
                }
                // The only place this spinner is hidden again is the send callback.
                progressBar.setVisibility(View.VISIBLE);
                // JSONObject.quote wraps and escapes the paybill number and reference, while the
                // amount is inserted unquoted as a number; "75" becomes "amount": 75.
                String payload = "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  },\n" +
                        "  \"paybill_no\": " + JSONObject.quote(businessNumberField.getText().toString()) + ",\n" +
                        "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                        "  \"account_reference\": " + JSONObject.quote(accountFromField.getText().toString()) + ",\n" +
                        "  \"amount\": " + amount + "\n" +
                        "}";

                ApiClient.postRequestWithToken(StkPushLoanRepayment.this, ApiClient.stkPushPath,
                        payload, new ResponseCallback() {

                            @Override
                            public void onResponse(final String response) {
                                // The reply's content is ignored: any response hides the spinner,
                                // empties the amount and account fields and restores the hint,
                                // leaving the business number in place.
                                progressBar.setVisibility(View.GONE);
                                amountField.setText("");
                                accountFromField.setText("");
                                accountFromField.setHint(getResources().getString(R.string.select_sacco));

                            }


                        });
            } else {
                AppUtils.showAlertDialog(this, "Empty Fields", "Some Field's are empty");
            }

        }
    }

    /**
     * The dialog layout is inflated anew each time and its views are assigned to the fields before
     * fetchAccounts runs, because fetchAccounts and showAccounts read those fields.
     */
    public void showAccountDialog(final String mobile, final String title, final String path) {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(StkPushLoanRepayment.this);
        final LayoutInflater inflater = LayoutInflater.from(StkPushLoanRepayment.this);
        View v = inflater.inflate(R.layout.alert, null);
        titleView = v.findViewById(R.id.title);
        accountsRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        dialogProgressBar = v.findViewById(R.id.progressbar);
        alert.setView(v);

        alert.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
        // Spaces, tabs and newlines are removed from the number, so "07 12 345" becomes "0712345".
        fetchAccounts(mobile.replaceAll("\\s+", "").trim(), title, path);
    }

    /**
     * Sends the credentials, the session's member number, Type "1" and the corporate number to the
     * keywords endpoint, then builds the dialog list from the "keywords" array in the reply.
     */
    private void fetchAccounts(String mobile, final String title, final String path) {
        dialogProgressBar.setVisibility(View.VISIBLE);
        String payload = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n " +
                "\"Type\": \"1\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + "\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getPaybillKeywordsPath,
                payload, new ResponseCallback() {

                    @Override
                    public void onResponse(final String response) {
                        dialogProgressBar.setVisibility(View.GONE);
                        try {
                            JSONObject responseJson = new JSONObject(response);

                            // A reply without a "keywords" array throws JSONException, which is
                            // handled below with the error dialog.
                            JSONArray accounts = responseJson.getJSONArray("keywords");
                            List<UserDetails> userDetails = new ArrayList<>();
                            // An empty array only adds a toast; showAccounts still runs and shows
                            // no rows.
                            if (accounts.length() < 1) {
                                AppUtils.showToast(StkPushLoanRepayment.this, "No account found");
                            }
                            for (int i = 0; i < accounts.length(); i++) {
                                JSONObject accountJSON = accounts.getJSONObject(i);
                                // Any entry lacking string "destination" or "keyword" throws and
                                // drops the whole list.
                                UserDetails userDetails1 = new UserDetails(accountJSON.getString("destination"));
                                userDetails1.setReference(accountJSON.getString("keyword"));
                                userDetails.add(userDetails1);
                                // Each account is passed to the session in the same order as the
                                // reply.
                                AppSession.getInstance().setAccountStore(userDetails1);
                            }

                            showAccounts(userDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showAlertDialog(StkPushLoanRepayment.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                        }

                    }


                });
    }

    /**
     * Each call replaces the dialog list's layout manager and adapter, and a non-fixed size lets
     * its height follow the row count.
     */
    private void showAccounts(List<UserDetails> userDetails) {
        AccountAdapter accountAdapter = new AccountAdapter(this, userDetails);
        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        accountsRecyclerView.setAdapter(accountAdapter);
        accountsRecyclerView.setHasFixedSize(false);
    }

    /**
     * A public setter for the account field. showAccounts gives its adapter this activity.
     */
    public void setAccountFrom(String s) {
        accountFromField.setText(s);
    }

    /**
     * Returns BigDecimal's plain string of the trimmed text or null: "  20 " gives "20", "2.5E2"
     * gives "250", and "" gives null.
     */
    private static String formatAmount(String text) {
        try {
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }


}
