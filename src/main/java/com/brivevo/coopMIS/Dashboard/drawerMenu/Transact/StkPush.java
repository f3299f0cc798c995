/*
 * Lets a member send a payment request for their phone number to a business number, with an
 * account reference and an amount. onCreate builds the form only when mobile data is connected,
 * and answers Wi-Fi with a dialog that ends the process. Tapping the account field opens a dialog,
 * and fetchAccounts posts the session credentials to the keywords endpoint and lists the returned
 * references through AccountAdapter. The send button checks the three fields, normalises the
 * amount with formatAmount and posts a JSON payload to the push endpoint. Shared state is the
 * session singleton, Prefs, and the views bound in onCreate and showAccountDialog.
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

public class StkPush extends BaseActivity implements View.OnClickListener {
    EditText businessNumberField;
    EditText accountFromField;
    EditText amountField;
    Button sendButton;
    Button cancelButton;
    /**
     * These three dialog views are rebound from a freshly inflated layout on each
     * showAccountDialog call, so they refer to the most recently opened dialog and are null before
     * the first one.
     */
    RecyclerView accountsRecyclerView;
    TextView titleView;
    ProgressBar dialogProgressBar;

    /**
     * This is the form's spinner, shown while a send request is waiting for its reply.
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

        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile data connected still gets
        // the refusal dialog.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            // Because the dialog is not cancelable, back and outside taps do not dismiss it; OK is
            // the only way out, and it finishes the activity and exits the process.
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

            // Only this branch inflates the form and sets the click listeners, so onClick can be
            // reached only from here. Prefs is initialised first because both payload builders
            // read DEVICE_ID from it.
            Prefs.init(getApplicationContext());
            setContentView(R.layout.activity_stk_push);
            TextView textView=findViewById(R.id.activeSacco);
            textView.setText(R.string.mpesa_);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // The toolbar has to be installed as the support action bar before getSupportActionBar
            // is called on the next lines.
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
            // No layout is set in this branch, so only the alert is shown.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }

    }

    @Override
    public void onClick(View v) {

        // Views are compared by identity. The three checks are separate ifs, but a given view
        // matches at most one of them.
        if (v == accountFromField) {
            showAccountDialog(AppSession.getInstance().getMemberRecord().getMsisdn(), "account_from", ApiClient.getPaybillKeywordsPath);
        }

        if (v == cancelButton) {
            finish();
        }

        if (v == sendButton) {
            // matches("") is true only for an empty string, so a field holding only spaces passes
            // this check. For the amount, that case is still caught: formatAmount trims "  " to
            // "", BigDecimal rejects it, and null comes back.
            if (!accountFromField.getText().toString().matches("") && !businessNumberField.getText().toString().matches("") && !amountField.getText().toString().matches("")) {
                String amount = formatAmount(amountField.getText().toString());
                if (amount == null) {
                    AppUtils.showAlertDialog(this, "Invalid Amount", "Please enter a valid amount");
                    return;
                }
                // The spinner is hidden again only in the response callback below.
                progressBar.setVisibility(View.VISIBLE);
                // The paybill number and account reference go through JSONObject.quote, which adds
                // the surrounding quotes and escapes the text. The amount is written bare as a
                // JSON number, so input "250.00" gives "amount": 250.00. The credentials come from
                // the session token store and the DEVICE_ID preference.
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

                ApiClient.postRequestWithToken(StkPush.this, ApiClient.stkPushPath,
                        payload, new ResponseCallback() {

                            @Override
                            public void onResponse(final String response) {
                                // Any reply, whatever it contains, hides the spinner and clears
                                // the amount and account fields so the form is ready for another
                                // payment. The reply text is not read, and the business number is
                                // kept.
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
     * Inflates the selection dialog, rebinds the dialog view fields to it, shows it and then
     * starts the fetch. fetchAccounts uses dialogProgressBar and showAccounts uses
     * accountsRecyclerView, so both must be bound here first.
     */
    public void showAccountDialog(final String mobile, final String title, final String path) {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(StkPush.this);
        final LayoutInflater inflater = LayoutInflater.from(StkPush.this);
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
        // Whitespace is stripped from the number before it is passed on, so "07 12 345" becomes
        // "0712345".
        fetchAccounts(mobile.replaceAll("\\s+", "").trim(), title, path);
    }

    /**
     * Posts the session credentials, the member's number from the session, Type "0" and the
     * current corporate number to the keywords endpoint. Each returned entry becomes a UserDetails
     * in the dialog's list.
     */
    private void fetchAccounts(String mobile, final String title, final String path) {
        dialogProgressBar.setVisibility(View.VISIBLE);
        // corporate_no is written without quotes from UserDetails.currentSession. The loan
        // repayment screen builds the same request with Type "1".
        String payload = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n " +
                "\"Type\": \"0\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + "\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getPaybillKeywordsPath,
                payload, new ResponseCallback() {

                    @Override
                    public void onResponse(final String response) {
                        dialogProgressBar.setVisibility(View.GONE);
                        try {
                            JSONObject responseJson = new JSONObject(response);

                            // getJSONArray throws JSONException when "keywords" is absent or is
                            // not an array, and that lands in the catch below.
                            JSONArray accounts = responseJson.getJSONArray("keywords");
                            List<UserDetails> userDetails = new ArrayList<>();
                            // An empty array still reaches showAccounts, so the dialog shows an
                            // empty list next to the toast.
                            if (accounts.length() < 1) {
                                AppUtils.showToast(StkPush.this, "No account found");
                            }
                            for (int i = 0; i < accounts.length(); i++) {
                                JSONObject accountJSON = accounts.getJSONObject(i);
                                // Each entry needs string fields "destination" and "keyword".
                                // destination is the constructor argument and keyword becomes the
                                // reference. A single entry without them aborts the whole list
                                // through the catch.
                                UserDetails userDetails1 = new UserDetails(accountJSON.getString("destination"));
                                userDetails1.setReference(accountJSON.getString("keyword"));
                                userDetails.add(userDetails1);
                                // Every parsed account is handed to the session in turn, in
                                // response order.
                                AppSession.getInstance().setAccountStore(userDetails1);
                            }

                            showAccounts(userDetails);
                        } catch (JSONException e) {
                            // A malformed reply is reported to the user with the same message as a
                            // lost connection.
                            e.printStackTrace();
                            AppUtils.showAlertDialog(StkPush.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");

                        }

                    }


                });
    }

    /**
     * Attaches a new adapter on each call. A non-fixed size lets the list grow or shrink with its
     * contents, for example from zero rows to several.
     */
    private void showAccounts(List<UserDetails> userDetails) {
        AccountAdapter accountAdapter = new AccountAdapter(this, userDetails);
        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        accountsRecyclerView.setAdapter(accountAdapter);
        accountsRecyclerView.setHasFixedSize(false);
    }

    /**
     * This is the public way for code outside this class to fill the account field; the adapter
     * built in showAccounts is given this activity.
     */
    public void setAccountFrom(String s) {
        accountFromField.setText(s);
    }

    /**
     * Trims the text, parses it with BigDecimal and returns the plain form, or null if it does not
     * parse. " 1500.50 " gives "1500.50", "1e3" gives "1000" with no exponent, and "12a" gives
     * null.
     */
    private static String formatAmount(String text) {
        try {
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }


}
