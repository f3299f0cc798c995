/*
 * Home grid of transaction cards. On mobile data, onCreate sets up the cards and stores the
 * member's digits-only phone number. It also asks for contact access, refreshes the token and
 * requests the account's enabled features. The withdrawal, airtime and transfer cards are made
 * visible when their flags come back true. Clicks open the linked screens through
 * AppUtils.openActivityIfActivated or show a not-active or coming-soon notice. When the stored
 * AccountNo setting is "0", loadAccounts fetches the active accounts and writes each to that
 * setting in turn.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Airtime;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Interswitch;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Mobiloan;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Transfer;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccount;
import com.brivevo.coopMIS.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import test.jinesh.easypermissionslib.EasyPermission;

import unnamed.ApiClient;
import unnamed.ServerConfig;
import unnamed.SessionPrefs;
import unnamed.UserDetails;
import unnamed.AppSession;
import unnamed.Prefs;
import unnamed.AppUtils;

public class TransactClass extends AppCompatActivity implements View.OnClickListener,
        EasyPermission.OnPermissionResult {

    CardView cardAirtime, cardMpesa, cardTransfer, cardWithdraw, cardLoans, cardPayBill, cardInterswitch, cardLoad,
    cardBalance, cardBuyGoods;
    SessionPrefs store;
    private static String serverUrl;
    /**
     * provider is never changed in this class and decides whether the airtime card opens Airtime
     * or a coming-soon notice.
     */
    String lastValue="", lastMessage="", lastCode="",provider = "safaricom";
    ProgressBar progressBar;

    EasyPermission permission;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));

            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            setTaskDescription(taskDescription);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // The screen only runs over mobile data; on WIFI the app is closed.
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    TransactClass.this.finish();
                    System.exit(0);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }else if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()){


        // Reached only when WIFI is down and mobile data is connected or connecting. With neither,
        // no layout is set, none of the fields below are assigned and a message says so.
        setContentView(R.layout.transact);
        Prefs.init(getApplicationContext());
        textView = (TextView) findViewById(R.id.activeSacco);
        textView.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        try {

            // Keeps only digits, e.g. "+12 345-678" becomes "12345678". Any exception, such as a
            // null member record or MSISDN, is swallowed and the stored value is left as it was.
            String refinedNumber = AppSession.getInstance().getMemberRecord().getMsisdn().replaceAll("[^0-9]", "");
            Prefs.putString("REFINED_PHONE_NUMBER", refinedNumber);

        } catch (Exception e) {


        }

        // READ_CONTACTS is requested every time this screen opens; onPermissionResult does not ask
        // again after a denial.
        permission = new EasyPermission();
        permission.requestPermission(this, Manifest.permission.READ_CONTACTS);


        // The field named serverUrl holds the server URL from ServerConfig.
        serverUrl = ServerConfig.getServerUrl();
        store = new SessionPrefs(getApplicationContext());

        cardMpesa = (CardView) findViewById(R.id.card_Mpesa);
        cardAirtime = (CardView) findViewById(R.id.card_Airtime);
        cardTransfer = (CardView) findViewById(R.id.card_transfer);
        cardWithdraw = (CardView) findViewById(R.id.card_withraw);
        cardPayBill = (CardView) findViewById(R.id.card_pay_bill);
        cardInterswitch = (CardView) findViewById(R.id.card_interswitch);
        cardLoad = (CardView) findViewById(R.id.card_load);
        cardLoans = (CardView) findViewById(R.id.card_loans);
        cardBalance = (CardView) findViewById(R.id.card_balance);
        cardBuyGoods = (CardView) findViewById(R.id.card_buy_goods);
        progressBar = (ProgressBar) findViewById(R.id.progressbar1);

        cardMpesa.setOnClickListener(this);


        cardAirtime.setOnClickListener(this);
        cardTransfer.setOnClickListener(this);
        cardWithdraw.setOnClickListener(this);
        cardPayBill.setOnClickListener(this);
        cardInterswitch.setOnClickListener(this);
        cardLoad.setOnClickListener(this);

        cardBalance.setOnClickListener(this);
        cardBuyGoods.setOnClickListener(this);

        cardLoans.setOnClickListener(this);
        ApiClient.refreshToken(getApplicationContext());
        // The spinner stays up until the features response is handled, on both the success and the
        // JSON-error paths.
        progressBar.setVisibility(View.VISIBLE);

        String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
        final String deviceId = Prefs.getString("DEVICE_ID", null);
        final String msisdn = AppSession.getInstance().getMemberRecord().getMsisdn();

        // Here corporate_no comes from the default_account setting, whereas loadAccounts uses
        // UserDetails.currentSession.
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + apiKey + "\",\n" +
                "    \"device_id\": \"" + deviceId + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+msisdn+"\",\n" +
                "  \"corporate_no\": "+AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account")+"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getSaccoFeaturesPath, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A JSON null reads back as the text "null". The message then shows,
                    // getJSONObject below throws, and the catch hides the spinner.
                    if (jsonResponse.getString("supported_features").equals("null")) {
                        progressBar.setVisibility(View.GONE);
                        showMessage("Could not get sacco features..try again");
                    }

                    JSONObject saccoFeatures = jsonResponse.getJSONObject("supported_features");

                    // getBoolean throws if a key is missing, so one absent flag skips every check
                    // after it, though cards already shown stay visible.
                    if (saccoFeatures.getBoolean("withdrawals")) {
                        //feature is active. Let user access.
                        cardMpesa.setVisibility(View.VISIBLE);

                    }
                    if (saccoFeatures.getBoolean("airtime")) {
                        //feature is active. Let user access.
                        cardAirtime.setVisibility(View.VISIBLE);
                    }
                    // Any one of the three transfer flags shows the card; || stops at the first
                    // true one, so later keys are not read then.
                    if (saccoFeatures.getBoolean("transfer_to_bank") || saccoFeatures.getBoolean("transfer_to_Account") || saccoFeatures.getBoolean("transfer_to_shares_deposits")) {
                        //feature is active. Let user access.
                        cardTransfer.setVisibility(View.VISIBLE);
                    }
                    if (saccoFeatures.getBoolean("paybill")) {

                    }

                    progressBar.setVisibility(View.GONE);

                } catch (JSONException ex) {

                    ex.printStackTrace();

                    progressBar.setVisibility(View.GONE);
                }
            }
        });

            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            // Accounts are loaded only when the stored AccountNo setting equals "0", ignoring
            // case.
            if (AppUtils.SettingsStore.getSetting(this, "AccountNo").equalsIgnoreCase("0")){

                loadAccounts();
            }
    }else {
        AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
    }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.card_transfer:
                AppUtils.openActivityIfActivated(getApplicationContext(), Transfer.class);
                break;
            case R.id.card_Airtime:
                // Airtime opens only for the provider held in the field above; any other value
                // shows the coming-soon dialog.
                if (provider == "safaricom"){
                    AppUtils.openActivityIfActivated(getApplicationContext(), Airtime.class);

                }else {

                    AppUtils.showAlertDialog(this, "Coming Soon","We are pleased to inform you that We working very hard to bring this feature.");

                }

                break;
            // This card only shows a notice, even when the features response has made it visible.
            case R.id.card_Mpesa:
                showMessage("Feature is not active");

                break;
            case R.id.card_loans:
                AppUtils.openActivityIfActivated(getApplicationContext(), Mobiloan.class);

                break;
            case R.id.card_balance:
                AppUtils.openActivityIfActivated(getApplicationContext(), MyAccount.class);
                break;
            case R.id.card_interswitch:
                AppUtils.openActivityIfActivated(getApplicationContext(), Interswitch.class);

                break;
            case R.id.card_load:
                AppUtils.showAlertDialog(this, "Coming Soon", "We are pleased to inform you that We working very hard to bring this feature.");

                break;
            case R.id.card_withraw:
                showMessage("Feature is not active");

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are handed to the EasyPermission helper so it can report them back through
        // onPermissionResult.
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionResult(String permission, boolean result) {
        switch (permission){
            case Manifest.permission.READ_CONTACTS:
                // A denial is left standing: the screen does not ask again until it is next opened.
                break;
        }
    }

    /**
     * Posts the member's credentials and MSISDN to fetch active accounts, then stores them in the
     * AccountNo setting. An empty array leaves the setting untouched, and a JSON error is only
     * logged.
     */
    private void loadAccounts() {

        final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
        final String deviceId = Prefs.getString("DEVICE_ID", null);
        final String msisdn = AppSession.getInstance().getMemberRecord().getMsisdn();

        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + apiKey + "\",\n" +
                "    \"device_id\": \"" + deviceId + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+msisdn+"\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + "\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getActiveFosaAccountsPath, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray jsonArray = jsonResponse.getJSONArray("accounts");

                    List<UserDetails> mAccounts = new ArrayList<>();
                    int x = jsonArray.length();
                    x = 0;
                    for (;x < jsonArray.length(); x++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(x);

                        // Each account overwrites the setting as "account_name - AccountNo", e.g.
                        // "Savings - 123", so after the loop the last account in the array
                        // remains.
                        AppUtils.SettingsStore.putSetting(TransactClass.this, "AccountNo", jsonObject.getString("account_name") + " - " + jsonObject.getString("AccountNo"));
                    }
                } catch (JSONException ex) {

                    ex.printStackTrace();


                }
            }
        });



    }


    private void showMessage(String msg) {
        // The duration of 2000 is taken as milliseconds, not as one of the LENGTH constants.
        Snackbar snack = Snackbar.make(findViewById(android.R.id.content), msg, 2000);
        snack.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        snack.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        snack.show();
    }

}
