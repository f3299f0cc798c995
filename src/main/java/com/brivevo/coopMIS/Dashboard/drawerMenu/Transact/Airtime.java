/*
 * Lets a member buy airtime for their own number or a picked contact, paid from a chosen account.
 * The form is laid out only when mobile data is up and WIFI is not. On WIFI, a dialog ends the
 * process. Sending runs in stages: confirmAndSend checks the fields, fetches the account balance
 * and compares it with the amount. It then asks for the PIN, and sendTopUp posts the JSON request.
 * The account field can also be filled from a dialog whose list loadAccounts fetches, and
 * setAccountText lets other code write a number into it.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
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
import com.onegravity.contactpicker.ContactElement;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.group.Group;
import com.onegravity.contactpicker.picture.ContactPictureType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.ApiClient;
import unnamed.UserDetails;
import unnamed.AppSession;
import unnamed.PinCallback;
import unnamed.Prefs;
import unnamed.AppUtils;
import unnamed.AccountAdapter;

public class Airtime extends BaseActivity implements View.OnClickListener{

    TintButton sendButton, cancelButton;
    EditText phoneField, amountField, accountField;
    /**
     * progressBar belongs to the form; dialogProgress belongs to the account dialog and is only
     * assigned once showAccountDialog has run.
     */
    ProgressBar progressBar, dialogProgress;
    private RadioButton otherRadio, selfRadio;
    /**
     * Points at the list in the most recent account dialog and is reassigned each time
     * showAccountDialog inflates one.
     */
    RecyclerView recyclerView;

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

        // getNetworkInfo returns null for a network type the device lacks, which is why both
        // branches check for null.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // WIFI takes precedence: if it is connected, mobile data being up as well does not matter.
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Airtime.this.finish();
                    // System.exit ends the whole process, not just this screen.
                    System.exit(0);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }else if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()){

            // Views are bound only in this branch; with no connection at all no layout is set and
            // every view field stays null.
            setContentView(R.layout.transact_airtime);
            // Initialised here, before any Prefs.getString call this class makes for DEVICE_ID.
            Prefs.init(getApplicationContext());
            textView = (TextView) findViewById(R.id.activeSacco);
            textView.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
            phoneField = (EditText) findViewById(R.id.ed_phone_number);
            sendButton = (TintButton) findViewById(R.id.button_send);
            cancelButton = (TintButton) findViewById(R.id.button_cancel);
            selfRadio = (RadioButton) findViewById(R.id.radio_self);
            otherRadio = (RadioButton) findViewById(R.id.radio_other);
            amountField = (EditText) findViewById(R.id.ed_amount);
            accountField = (EditText) findViewById(R.id.select);
            progressBar = (ProgressBar) findViewById(R.id.progressbar1);

            phoneField.setOnClickListener(this);
            sendButton.setOnClickListener(this);
            selfRadio.setOnClickListener(this);
            otherRadio.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            accountField.setOnClickListener(this);

            // The field starts with the member number from the session record; setAccountText can
            // replace it.
            accountField.setText(AppSession.getInstance().getMemberRecord().getMemberNumber());
        }else {
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.radio_other:

                // Other: clears the number and opens the contact picker with request code 0, the
                // code onActivityResult checks for.
                phoneField.setText("");
                // Extras ask for round badges, a check-all option, mobile-number descriptions and
                // automatic sort order.
                startActivityForResult(new Intent(this, ContactPickerActivity.class)
                        .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                        .putExtra("EXTRA_SHOW_CHECK_ALL", true)
                        .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                        .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", Phone.TYPE_MOBILE)
                        .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name()), 0);

                break;
            case R.id.radio_self:
                // Self: fills in the member's own MSISDN and makes the field non-focusable so it
                // cannot be typed over.
                phoneField.setText(AppSession.getInstance().getMemberRecord().getMsisdn());
                phoneField.setFocusable(false);
                break;
            case R.id.button_cancel:
                finish();
                break;
            // The account field is driven by taps: touching it opens the account list dialog
            // instead of editing.
            case R.id.select:
                showAccountDialog();
                break;
            case R.id.button_send:
                confirmAndSend();
                break;
        }
    }

    // Never hand a null intent on to the framework.
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent != null ? intent : new Intent(), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results, request code 0 returned with RESULT_OK, are read.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("RESULT_CONTACT_DATA")) {

                otherRadio = (RadioButton) findViewById(R.id.radio_other);
                phoneField = (EditText) findViewById(R.id.ed_phone_number);

                SpannableStringBuilder sb = new SpannableStringBuilder();

                // we got a result from the contact picker

                @SuppressWarnings("unchecked")

                List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
                if (contacts != null && !contacts.isEmpty()) {

                    // Each picked contact's mobile number is written into the field in turn, so
                    // with several picked the last one stays.
                    for (Contact contact : contacts) {

                        appendContact(sb, contact, "");

                        phoneField.setText(contact.getPhone(Phone.TYPE_MOBILE));

                    }
                }

                @SuppressWarnings("unchecked")
                List<Group> groups = (List<Group>) data.getSerializableExtra("RESULT_GROUP_DATA");
                for (Group group : groups) {

                }

            }

        }
    }

    private void appendContact(SpannableStringBuilder sb, ContactElement contact, String prefix) {
        String name = contact.getDisplayName();


        sb.append(prefix);
        sb.append(name);
        sb.append("\n");
    }

    /**
     * Validates, then chains two callbacks: the balance lookup, then PIN confirmation, and only
     * after both does sendTopUp run.
     */
    private void confirmAndSend() {
        // matches("") is true only for an empty string, so a field holding just spaces passes this
        // check.
        if (phoneField.getText().toString().matches("") || accountField.getText().toString().matches("") || amountField.getText().toString().matches("")) {
            AppUtils.showAlertDialog(this, "Empty Fields", "Please make sure you fill all the Required");
        }else {
            progressBar.setVisibility(View.VISIBLE);
            // Balance is fetched for the number in accountField. The callback here receives the
            // balance string, not a PIN status.
            ApiClient.getAccountBalance(this, accountField.getText().toString(), new PinCallback() {
                @Override
                public void onPinConfirmed(String balance) {
                    progressBar.setVisibility(View.GONE);
                    // Compared as doubles, so an amount equal to the balance is allowed. A balance
                    // or amount that is not a number is refused with a message.
                    final double amount, available;
                    try {
                        amount = Double.parseDouble(amountField.getText().toString());
                        available = Double.parseDouble(balance);
                    } catch (NumberFormatException e) {
                        AppUtils.showAlertDialog(Airtime.this, "Invalid Amount", "Please enter a valid amount");
                        return;
                    }
                    // Example: an amount of 500 against a balance of 450.5 stops here with the
                    // insufficient-funds message.
                    if (amount > available) {
                        // The greeting uses the first whitespace-separated word of the member name
                        // with only its first letter upper case, so "ABC DEF" gives "Abc". An
                        // empty name, or one starting with whitespace, leaves an empty first word,
                        // and substring(0, 1) then throws.
                        String username = AppSession.getInstance().getMemberRecord().getMemberName().split("\\s+")[0];
                        String first = username.substring(0, 1).toUpperCase();
                        String rest = username.substring(1).toLowerCase();
                        username = first + rest;
                        AppUtils.showAlertDialog(Airtime.this, "Insufficient funds","Hi "+username +" you have insufficient funds in your account");
                    }else{
                        AppUtils.confirmPin(Airtime.this, new PinCallback() {
                            @Override
                            public void onPinConfirmed(String status) {
                                // Only the status "true", in any letter case, sends; any other
                                // status ends here without a message.
                                if (status.equalsIgnoreCase("true")){

                                    String phoneNo = phoneField.getText().toString();
                                    String sAccount = accountField.getText().toString();
                                    String sAmount = amountField.getText().toString();
                                    // The provider passed on is fixed; nothing on this screen
                                    // chooses another.
                                    String whichProvider = "Safaricom";

                                    sendTopUp(phoneNo, sAccount, sAmount, whichProvider);

                                }
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Builds the top-up body from the given values plus session credentials and posts it; on
     * success the form's three fields are cleared.
     */
    public void sendTopUp(String recipientMsisdn, String userAccount, String amount, String provider){
        // With no stored DEVICE_ID this is null, and String.valueOf below turns it into the text
        // "null" inside the quotes.
        String myDevice = Prefs.getString("DEVICE_ID", null);
        progressBar.setVisibility(View.VISIBLE);
        String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
        // Normalised through BigDecimal so the amount goes in as a bare JSON number: " 1e2 "
        // becomes 100 and "50.00" stays 50.00. Text that BigDecimal cannot parse throws
        // NumberFormatException here.
        String amountValue = new BigDecimal(amount.trim()).toPlainString();
        // String values go through JSONObject.quote, which adds the quotes and escapes quotes and
        // backslashes; corporate_no and amount are inserted raw as numbers.
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": " + JSONObject.quote(String.valueOf(apiKey)) + ",\n" +
                "    \"device_id\": " + JSONObject.quote(String.valueOf(myDevice)) + ",\n" +
                "    \"token\": " + JSONObject.quote(String.valueOf(AppSession.getInstance().getTokenStore().getToken())) + "\n" +
                "  },\n" +
                "  \"requesting_msisdn\": "+JSONObject.quote(String.valueOf(AppSession.getInstance().getMemberRecord().getMsisdn()))+",\n" +
                "  \"recipient_msisdn\": "+JSONObject.quote(String.valueOf(recipientMsisdn))+",\n" +
                "  \"selected_account_no\": "+JSONObject.quote(String.valueOf(userAccount))+",\n" +
                "  \"corporate_no\": "+ UserDetails.currentSession+",\n" +
                "  \"amount\": "+amountValue+"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.airtimeTopUpPath, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {

                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getString throws JSONException when is_successful is missing; the catch only
                    // logs it, and the spinner is already hidden by then.
                    if (jsonResponse.getString("is_successful").equalsIgnoreCase("true")) {

                        AppUtils.showAlertDialog(Airtime.this, "Airtime", " Airtime Top Up Requests Successful "
                        );

                        // Fields are cleared only after a successful top-up, so a refused request
                        // leaves them filled for another try.
                        amountField.setText(null);

                        phoneField.setText(null);
                        accountField.setText(null);

                    } else {
                        // On failure the server's error text serves as both the dialog title and
                        // its message.
                        String message = jsonResponse.getString("error");

                        AppUtils.showAlertDialog(Airtime.this,jsonResponse.getString("error"), message);

                    }

                } catch (JSONException ex) {

                    ex.printStackTrace();


                }
            }
        });

    }

    /**
     * Each call inflates a new dialog and repoints recyclerView and dialogProgress at its views.
     * This must happen before loadAccounts, which shows dialogProgress at once and later fills
     * recyclerView.
     */
    public void showAccountDialog(){

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Airtime.this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.alert, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        dialogProgress = (ProgressBar) v.findViewById(R.id.progressbar);
        builder.setView(v);
        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

        loadAccounts();
    }

    private void loadAccounts() {
        dialogProgress.setVisibility(View.VISIBLE);
        final String apiKey = AppSession.getInstance().getTokenStore().getApiKey();
        final String mDevice = Prefs.getString("DEVICE_ID", null);
        final String msisdn = AppSession.getInstance().getMemberRecord().getMsisdn();

        // corporate_no comes from UserDetails.currentSession and is written unquoted, as a number.
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + apiKey + "\",\n" +
                "    \"device_id\": \"" + mDevice + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+msisdn+"\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + "\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getActiveFosaAccountsPath, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                dialogProgress.setVisibility(View.GONE);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray jsonArray = jsonResponse.getJSONArray("accounts");

                    List<UserDetails> mAccounts = new ArrayList<>();
                    // An empty array shows a toast but still reaches showAccounts, so the dialog
                    // opens with an empty list.
                    if (jsonArray.length() < 1){
                        AppUtils.showToast(Airtime.this, "Not found");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        UserDetails account = new UserDetails(jsonObject.getString("AccountNo"));
                        mAccounts.add(account);
                        // setAccountStore is called once for each account, in array order.
                        AppSession.getInstance().setAccountStore(account);

                    }
                    showAccounts(mAccounts);

                } catch (JSONException ex) {

                    ex.printStackTrace();


                }
            }
        });



    }

    private void showAccounts(List<UserDetails> mAccounts) {
        AccountAdapter accountAdapter = new AccountAdapter(Airtime.this, mAccounts);
        // Layout manager and adapter are set on every call because each dialog brings a new list
        // view.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(accountAdapter);
        recyclerView.setHasFixedSize(false);
    }

    public void setAccountText(String accountNumber){
        accountField.setText(accountNumber);
    }
}
