/*
 * Runs the loan request screen: it checks the network type at start-up, lets a member pick an
 * account and a loan type, fills the limit, guarantor and installment controls from server
 * replies, and posts the request after a PIN check and a confirmation. Each server call goes
 * through ApiClient.postRequestWithToken with a JSON body built from the session's API key and
 * token, the stored DEVICE_ID and the member's msisdn, and its callback writes straight into this
 * activity's views and fields. Choosing a loan type starts loadLoanRange, checkGuarantors and
 * loadInstallments together. Their replies set maxAmount, the guarantor row's visibility and the
 * INSTALL_MENT preference, which submitLoanRequest later reads. The send path runs onClick,
 * confirmPin, showConfirmDialog, submitLoanRequest, and then either showSuccessScreen or an alert.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.group.Group;
import com.onegravity.contactpicker.picture.ContactPictureType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AccountAdapter;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.PinCallback;
import unnamed.Prefs;
import unnamed.UserDetails;

/**
 * Acts as the click listener for the views wired in onCreate, and onClick tells them apart by
 * comparing object identity.
 */
public class LoanRequest extends AppCompatActivity implements View.OnClickListener {
    TextView phoneNumberView;
    TextView accountView;
    RecyclerView recyclerView;
    ProgressBar dialogProgress;
    ProgressBar progressBar;
    EditText loanTypeField;
    EditText amountField;
    EditText guarantorsField;
    Button sendButton;
    Button cancelButton;
    ProgressBar loanProgress;
    LinearLayout guarantorLayout;
    TextView limitRangeView;
    FrameLayout loaderLayout;
    ImageView guarantorIcon;
    private ProgressDialog progressDialog;
    private Spinner installmentsSpinner;
    /**
     * maxAmount is the upper bound the send check compares against; its large default holds until
     * loadLoanRange replaces it with the server's amount. minAmount only feeds the range text.
     * loanCode holds the chosen loan's description, which submitLoanRequest sends as loan_code.
     */
    String maxAmount="100000000000", minAmount="1000",loanCode="";
    /**
     * Request code for the contact picker; onActivityResult accepts a result only when the
     * returned code equals this value.
     */
    int requestCode=1;
    /**
     * Spinner entries in the form installment-description, rebuilt by loadInstallments and bound
     * to the spinner through an ArrayAdapter.
     */
    private ArrayList<String> installmentOptions = new ArrayList<String>();

    /**
     * The newest picker dialog from showSelectionDialog, which fetchAccounts shows again once
     * accounts arrive; showAlert and showConfirmDialog use locals and leave it alone.
     */
    private AlertDialog alertDialog;
    /**
     * Loan types kept after the flag filter. The picker adapter is built over this same list
     * object, so clearing and refilling it in fetchLoanTypes changes what an open picker shows
     * after notifyDataSetChanged.
     */
    List<UserDetails>loanTypes=new ArrayList<UserDetails>();
    /**
     * Name and description of the chosen loan, both kept only for the success screen.
     */
    private String selectedLoanName;
    private String loanDescription;



    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor takes effect only while the window draws system bar backgrounds
            // and the status bar is not translucent, so both flags are set before the colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if network if connected
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each radio is queried by type, and the null checks below cover a device that has no such
        // network.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        //restrict app to be accessed using wifi
        if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // finish alone would leave the process running; System.exit then ends it, so
                    // the Wi-Fi path offers no way to reach the form.
                    LoanRequest.this.finish();
                    System.exit(0);

                }

            });
            AlertDialog alert = builder.create();
            alert.show();
        }else {

            // When neither Wi-Fi nor mobile data is connected, no layout is set and the user is
            // told there is no connection.
            if(mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()){
                // Prefs has to be initialised before the spinner listener and the request builders
                // read or write it.
                Prefs.init(getApplicationContext());
                setContentView(R.layout.request_loan);
                // Keeps the keyboard hidden when the form opens, so the first field is not focused
                // into typing.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                TextView saccoName=(TextView)findViewById(R.id.activeSacco);
                saccoName.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account_name"));
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(null);
                phoneNumberView =(TextView)findViewById(R.id.phone_number);
                phoneNumberView.setOnClickListener(this);

                guarantorIcon=(ImageView)findViewById(R.id.iv_loan_guarantor);
                guarantorIcon.setOnClickListener(this);
                guarantorLayout=(LinearLayout) findViewById(R.id.layout_guarantor);
                limitRangeView=(TextView)findViewById(R.id.limitrange);



                guarantorsField=(EditText)findViewById(R.id.guarantors);
                guarantorsField.setOnClickListener(this);
                //installments selector
                installmentsSpinner = (Spinner)findViewById(R.id.installments);
                // Each selection stores the chosen installment count under INSTALL_MENT, where
                // submitLoanRequest reads it.
                installmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        ((TextView) parent.getChildAt(0)).setTextColor(Color.GRAY);
                        String selectedItem =parent.getItemAtPosition(pos).toString();
                        String entry=installmentsSpinner.getSelectedItem().toString();
                        // Keeps the text before the first dash: the entry "3-Three months" stores
                        // "3". loadInstallments always joins with a dash, so indexOf finds one.
                        String installment = entry.substring(0, entry.indexOf("-"));
                        Prefs.putString("INSTALL_MENT",installment);
                        Prefs.putString("INSTALL_MENT",installment);
                    }
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });


                loanTypeField=(EditText)findViewById(R.id.loan_type);
                accountView =(TextView)findViewById(R.id.select_account);
                accountView.setOnClickListener(this);
                loanTypeField.setOnClickListener(this);
                progressBar =(ProgressBar)findViewById(R.id.progressbar1);
                loaderLayout = (FrameLayout)findViewById(R.id.loader);
                cancelButton =(Button)findViewById(R.id.button_cancel);
                sendButton =(Button)findViewById(R.id.button_send);
                amountField =(EditText)findViewById(R.id.ed_amount);
                loanProgress=(ProgressBar)findViewById(R.id.pb_loan);

                // Drops focus from the amount field so it does not start active; it stays editable
                // until a failed range lookup disables it.
                amountField.clearFocus();
                sendButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);

                try {
                    // Prefills the msisdn and member number from the session and starts the
                    // loan-type fetch early, so the picker can often open without waiting. Any
                    // exception, such as a missing member record, is printed and leaves the form
                    // unfilled.
                    String memberNumber=AppSession.getInstance().getMemberRecord().getMemberNumber();
                    String msisdn=AppSession.getInstance().getMemberRecord().getMsisdn();
                    phoneNumberView.setText(msisdn);
                    accountView.setText(memberNumber);
                    fetchLoanTypes("loan_type",msisdn,loanProgress);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else {
                AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // select account
        if(view==accountView){
            showSelectionDialog(AppSession.getInstance().getMemberRecord().getMsisdn(),"account_from");
        }
        if(view==cancelButton){
            finish();
        }
        //send
        if(view==sendButton){
            try{
                // Both values go through parseDouble; a non-numeric amount throws
                // NumberFormatException, which the catch below prints and swallows.
                double amount=Double.parseDouble(amountField.getText().toString());
                double maximum=Double.parseDouble(maxAmount);

                // Worked case: with maxAmount "3000" from loadLoanRange, an entry of 5000 shows
                // the limit alert and nothing is sent, while 2500 goes on to the empty-field
                // check.
                if(amount>maximum){
                    showAlert("Maximum limit exceeded","Please enter amount less than maximum limit ");
                }else{
                    // The non-short-circuit | evaluates all three tests; any empty account, loan
                    // type or amount stops the flow with an alert.
                    if(accountView.getText().toString().matches("") | loanTypeField.getText().toString().matches("") | amountField.getText().toString().matches("")){
                        showAlert("Empty Fields","Some Fields are empty");
                    }else {
                        // The PIN prompt comes first. Only a result equal to "true" in any case
                        // reaches the confirmation dialog, and any other result ends the flow
                        // without a message.
                        AppUtils.confirmPin(this, new PinCallback() {
                            @Override
                            public void onPinConfirmed(String result) {
                                if(result.equalsIgnoreCase("true")) {
                                    AppUtils.hideKeyboard(LoanRequest.this);
                                    showConfirmDialog("Confirm", "Proceed to request loan of amount KES " + amountField.getText().toString().trim() + "?");
                                }
                            }
                        });


                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        //select loan
        if(view==loanTypeField){
            try {

                    // Opens the picker in loan_type mode, which shows cached loanTypes or fetches
                    // them.
                    showSelectionDialog(AppSession.getInstance().getMemberRecord().getMsisdn(), "loan_type");

            }catch (Exception e){

            }
        }

        if(view==guarantorIcon){
           //pick contacts
            startActivityForResult(new Intent(this, ContactPickerActivity.class)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_BADGE_TYPE, ContactPictureType.ROUND.name())
                            .putExtra(ContactPickerActivity.EXTRA_SHOW_CHECK_ALL, true)
                            .putExtra(ContactPickerActivity.EXTRA_SELECT_CONTACTS_LIMIT, true)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_DESCRIPTION, ContactDescription.ADDRESS.name())
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_DESCRIPTION_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_SORT_ORDER, ContactSortOrder.AUTOMATIC.name()),
                    requestCode );

        }
    }

    //show selection dialog
    public void showSelectionDialog(String msisdn, String type){

        // Builds a fresh dialog around R.layout.alert and rebinds recyclerView and dialogProgress
        // to its views, so the fetch callbacks and populateRecycler act on this newest dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.alert, null);
        recyclerView =(RecyclerView)view.findViewById(R.id.recyclerView);
        dialogProgress=(ProgressBar)view.findViewById(R.id.progressbar);
        dialogBuilder.setView(view);

        dialogBuilder.setPositiveButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        // show returns the created dialog, and it is stored so fetchAccounts can show it again.
        alertDialog = dialogBuilder.show();

        // The account_from mode asks the server every time, while the loan_type mode below reuses
        // loanTypes when the list is already filled.
        if(type.equalsIgnoreCase("account_from")){
            fetchAccounts(msisdn,type);

        }

        if(type.equalsIgnoreCase("loan_type")){

            if(loanTypes.size()>0){
                // The list is already filled, so the form's progress bar from the onCreate fetch
                // is hidden.
                loanProgress.setVisibility(View.GONE);
                populateRecycler(loanTypes,type);

            }else{
                // The request is asynchronous, so the list shown next is whatever loanTypes holds
                // right now. The response later refills loanTypes in place and refreshes the list.
                fetchLoanTypes(type,msisdn,dialogProgress);
                populateRecycler(loanTypes,type);

            }
        }


    }

    //fetch accounts
    private void fetchAccounts(String msisdn, final String type){
        // Shows both the frame loader and the dialog's bar while the request runs; the callback
        // hides them.
        loaderLayout.setVisibility(View.VISIBLE);
        dialogProgress.setVisibility(View.VISIBLE);
        // Request body: the session credentials, the stored DEVICE_ID, the member's msisdn and
        // UserDetails.currentSession as an unquoted corporate_no.
        String jsonBody="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                "  \"corporate_no\": "+UserDetails.currentSession+"\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getActiveFosaAccountsPath, jsonBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                dialogProgress.setVisibility(View.GONE);

                try{
                    JSONObject result=new JSONObject(response);
                    // A reply without an accounts array throws JSONException before the loader is
                    // hidden, so the loader stays on screen after the error is printed.
                    JSONArray accounts=result.getJSONArray("accounts");
                    List<UserDetails>accountList= new ArrayList<>();
                    loaderLayout.setVisibility(View.GONE);

                    for (int j=0;j<accounts.length();j++){
                        JSONObject object=accounts.getJSONObject(j);
                        // Each account becomes a UserDetails built from AccountNo with
                        // account_name attached, and is also handed to the session's account
                        // store.
                        UserDetails details=new UserDetails(object.getString("AccountNo"));
                        details.setAccountName(object.getString("account_name"));
                        accountList.add(details);
                        AppSession.getInstance().setAccountStore(details);
                    }

                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }

                    alertDialog.show();
                    // The list is rebuilt for each reply, so accounts from earlier opens of the
                    // picker never pile up.
                    populateRecycler(accountList,type);

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

    }

    private void populateRecycler(List<UserDetails>accounts ,String type){
        // Sets a new AccountAdapter over the given list object and type on the current dialog's
        // list. Because the list is shared rather than built here, fetchLoanTypes can refresh it
        // later.
        AccountAdapter accountAdapter = new AccountAdapter(LoanRequest.this,accounts,type);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(accountAdapter);
        recyclerView.setHasFixedSize(false);
    }


    /**
     * Takes a picked row. For account_from only the account text changes. For loan_type the row's
     * first value becomes the loan name and its description becomes the loan code, and the three
     * lookups below run at once, so their replies may arrive in any order.
     */
    public void onLoanTypeChosen(String accountNo,String type,String description){
        if(type.equalsIgnoreCase("account_from")){
            accountView.setText(accountNo);
        }
        if(type.equalsIgnoreCase("loan_type")){

            loanTypeField.setText(accountNo);
            loanCode=description;
            selectedLoanName=accountNo;
            loanDescription=description;
            // Re-enables the amount field, because a failed range lookup for an earlier loan type
            // may have disabled it.
            amountField.setEnabled(true);
            loadLoanRange(description);
            checkGuarantors(description);
            loadInstallments(description);

        }
    }

    //get loan types
    private void fetchLoanTypes(String type,String msisdn, final ProgressBar progress){
        // The caller chooses which progress bar to show: the form's bar at start-up or the
        // dialog's bar from the picker.
        progress.setVisibility(View.VISIBLE);
        String jsonBody="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                "  \"corporate_no\": "+UserDetails.currentSession+"\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getLoanTypesPath, jsonBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);

                try{
                    JSONObject result=new JSONObject(response);
                    JSONArray loanArray=result.getJSONArray("loan_types");
                    // Clearing before refilling stops a repeated fetch from doubling the entries,
                    // and keeps the list object the adapter holds.
                    loanTypes.clear();

                    for (int j=0;j<loanArray.length();j++){
                        UserDetails details=new UserDetails(String.valueOf(loanArray.get(j)));
                        // Entries are colon-separated and only those whose fourth field is "Yes"
                        // in any case are kept: "X:Y:Z:Yes" stays and "X:Y:Z:No" is dropped.
                        String filterArray[]=(details.getName().split(":"));
                        //only fetch flagged loans
                        if(filterArray[3].equalsIgnoreCase("Yes")){
                            loanTypes.add(details);
                            AppSession.getInstance().setAccountStore(details);
                        }

                    }
                    // A picker opened before the types came shows them now.
                    if(recyclerView!=null&&recyclerView.getAdapter()!=null){
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    // On a parse error the bar is hidden and loanTypes keeps whatever the clear
                    // and loop reached.
                    progress.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Turns any value into a quoted, escaped JSON string. For example, a"b becomes "a\"b", and a
     * null value becomes the quoted text "null" through String.valueOf.
     */
    private static String jsonString(Object value){
        return JSONObject.quote(String.valueOf(value));
    }

    private void submitLoanRequest(){

        // The dialog cannot be cancelled by the user, and it stays up until the server replies.
        progressDialog = new ProgressDialog(LoanRequest.this);
        progressDialog.setMessage("Processing your loan request...");
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendButton.setEnabled(true);
            }
        });
        progressDialog.show();
        // Disabling send blocks a second submission while the request is pending. It is enabled
        // again on a failed reply or when the confirmation is cancelled.
        sendButton.setEnabled(false);
        String deviceId=Prefs.getString("DEVICE_ID",null);
        // Every value here goes through jsonString. If INSTALL_MENT was never stored, its null
        // default is sent as "null". corporate_no comes from the default_account setting, not from
        // UserDetails.currentSession as in the lookups.
        String jsonBody="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": "+jsonString(AppSession.getInstance().getTokenStore().getApiKey())+",\n" +
                "    \"device_id\": "+jsonString(deviceId)+",\n" +
                "    \"token\": "+jsonString(AppSession.getInstance().getTokenStore().getToken())+"\n" +
                "  },\n" +
                "  \"msisdn\": "+jsonString(AppSession.getInstance().getMemberRecord().getMsisdn())+",\n" +
                "  \"corporate_no\": "+jsonString(AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account"))+",\n" +
                "  \"loan_prod_type\": "+jsonString(loanTypeField.getText().toString())+",\n" +
                "  \"loan_code\": "+jsonString(loanCode)+",\n" +
                "  \"acct_no\": "+jsonString(accountView.getText().toString())+",\n" +
                "  \"requested_amount\": "+jsonString(amountField.getText().toString())+",\n" +
                "  \"guarantors\": "+jsonString(guarantorsField.getText().toString())+",\n" +
                "  \"installments\": "+jsonString(Prefs.getString("INSTALL_MENT",null))+",\n" +
                "   \"company_id\": "+jsonString(AppUtils.SettingsStore.getSetting(getApplicationContext(),"companyId"))+"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.requestLoanPath, jsonBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try{
                    JSONObject successObject=new JSONObject(response);
                    // is_successful is read as a string, so "true" in any case counts as success.
                    // Any other value re-enables send and shows the reply's error field.
                    if(successObject.getString("is_successful").equalsIgnoreCase("true")){
                        showSuccessScreen();

                    }else{
                        sendButton.setEnabled(true);
                        showAlert("Failed",successObject.getString("error"));
                    }
                }catch (JSONException e){
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

            }
        });


    }

    //maximum loan range
    private void loadLoanRange(String loanType){
        // The placeholder text stays if the reply fails to parse, since only the callback replaces
        // it.
        limitRangeView.setText("Loading range ...");
        String jsonBody="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n" +
                "  \"corporate_no\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account")+"\",\n" +
                "  \"loan_type\": "+jsonString(loanType)+",\n" +
                "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(),"companyId")+"\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getMaximumLoanAmountPath, jsonBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject successObject=new JSONObject(response);
                    boolean success = successObject.getBoolean("is_successful");
                    if (success) {
                        // The amount field is prefilled with the maximum. A maximum of 0, such as
                        // "0" or "0.00", also brings up the not-qualified alert while keeping the
                        // field enabled.
                        amountField.setText(successObject.getString("amount"));
                        maxAmount = successObject.getString("amount");
                        minAmount= successObject.getString("minimum_amount");
                        limitRangeView.setText("Max-" + maxAmount + "   Min-" + minAmount);
                        if(Double.parseDouble(maxAmount)==0){
                            showAlert("Sorry","You don't qualify for this loan "+loanTypeField.getText().toString());
                        }

                    } else{
                        // On failure the server's error replaces the range text in red, and amount
                        // entry is blocked until another loan type is chosen.
                        limitRangeView.setText(successObject.getString("error"));
                        limitRangeView.setTextColor(getResources().getColor(R.color.red));
                        amountField.setEnabled(false);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });


    }
    //check if a loan will require guarantors
    private void checkGuarantors(String loanCode){
        // The body carries the chosen loan code and company id. requires_guarantors true shows the
        // guarantor row and false hides it; a reply missing the key throws, and the row keeps its
        // previous visibility.
        String jsonBody="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"corporate_no\": \""+UserDetails.currentSession+"\",\n" +
                "  \"loan_code\": "+jsonString(loanCode)+",\n" +
                "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(),"companyId")+"\"\n" +
                "}\n";
        ApiClient.postRequestWithToken(this, ApiClient.requiresGuarantorsPath, jsonBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try{

                    JSONObject guarantorObject=new JSONObject(response);
                    boolean isRequired=guarantorObject.getBoolean("requires_guarantors");
                    if(isRequired){
                        guarantorLayout.setVisibility(View.VISIBLE);
                    }else{
                        guarantorLayout.setVisibility(View.GONE);
                    }


                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });


    }



    private void loadInstallments(String loanCode){
        // When is_successful is false nothing changes, so the spinner and INSTALL_MENT keep the
        // values set for the previous loan type.
        String jsonBody="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"corporate_no\": \""+UserDetails.currentSession+"\",\n" +
                "  \"loan_code\": "+jsonString(loanCode)+",\n" +
                "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(),"companyId")+"\"\n" +
                "}\n";
        ApiClient.postRequestWithToken(this, ApiClient.requiresInstallmentsPath, jsonBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject installmentsObject=new JSONObject(response);
                    boolean success=installmentsObject.getBoolean("is_successful");
                    if(success){
                        boolean requiresInstallments=installmentsObject.getBoolean("requires_installments");
                        if(requiresInstallments){
                            installmentsSpinner.setVisibility(View.VISIBLE);
                            JSONArray installments=installmentsObject.getJSONArray("installments");
                            // Each installment object becomes "installment-description". For
                            // example, installment 6 with description "Six months" gives "6-Six
                            // months", which the spinner listener cuts back to "6".
                            installmentOptions.clear();
                            for(int i=0;i<installments.length();i++){
                                JSONObject object=installments.getJSONObject(i);
                                installmentOptions.add(object.getString("installment")+"-"+object.getString("description"));
                            }
                            installmentsSpinner = (Spinner)  findViewById(R.id.installments);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoanRequest.this,android.R.layout.simple_spinner_item,installmentOptions);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // Setting a new adapter makes the spinner select the first entry,
                            // which calls the listener and stores that entry's installment count.
                            installmentsSpinner.setAdapter(adapter);


                        }else{
                            installmentsSpinner.setVisibility(View.GONE);
                            // When no installments are needed, INSTALL_MENT is set to "1", so
                            // submitLoanRequest still sends a value.
                            Prefs.putString("INSTALL_MENT","1");
                        }




                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });


    }


    //on activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or any result other than RESULT_OK, are ignored.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra(ContactPickerActivity.RESULT_CONTACT_DATA)) {

                StringBuffer stringBuffer= new StringBuffer();
                @SuppressWarnings("unchecked")
                List<Contact> contacts = (List<Contact>) data.getSerializableExtra(ContactPickerActivity.RESULT_CONTACT_DATA);
                for(Contact contact:contacts){
                    // Collects each contact's first phone value followed by a comma; the last
                    // comma is then deleted, so two contacts give "0711,0722".
                    stringBuffer.append(contact.getPhone(0)).append(",");
                }
                stringBuffer.deleteCharAt(stringBuffer.lastIndexOf(","));
               guarantorsField.setText(stringBuffer.toString());

                @SuppressWarnings("unchecked")
                List<Group> groups = (List<Group>) data.getSerializableExtra(ContactPickerActivity.RESULT_GROUP_DATA);
                for (Group group : groups) {

                }
            }
        }


    }
//alert dialogs
    private void showAlert(String title, String message) {
        // Builds a plain one-button alert that is only dismissed. It uses a local dialog, so the
        // picker dialog field is left alone.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
    //alert confirm
    public void showConfirmDialog(String title, String message) {

        // OK dismisses and calls submitLoanRequest. Cancel dismisses and re-enables send.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                submitLoanRequest();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                sendButton.setEnabled(true);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    public void showSuccessScreen(){
        // Replaces the whole layout. amountField still refers to the detached form view, so its
        // text can still be read for the message.
        setContentView(R.layout.success_layout);
        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        ImageView iv_success=(ImageView)findViewById(R.id.iv_success);
        iv_success.setAnimation(fadeIn);
        TextView textView =(TextView)findViewById(R.id.tv_success_message);
        Button button =(Button)findViewById(R.id.btn_success_done);
        TextView loanTypeView=(TextView)findViewById(R.id.tv_success_param1);
        TextView descriptionView=(TextView)findViewById(R.id.tv_success_param2);
        loanTypeView.setText(selectedLoanName);
        descriptionView.setText(loanDescription);

        // The currency label comes from the msisdn's first four characters. A number starting
        // "+2547…" gives "+254" and a KES message, while an unmatched prefix gets the neutral
        // wording.
        if(AppSession.getInstance().getMemberRecord().getMsisdn().substring(0, 4).equals("+267")) {
            textView.setText("Loan request of P "+amountField.getText().toString()+" has been submitted Successfully");
        }else if(AppSession.getInstance().getMemberRecord().getMsisdn().substring(0, 4).equals("+254")) {
            textView.setText("Loan request of KES "+amountField.getText().toString()+" has been submitted Successfully");
        }else {
            textView.setText("Loan request of amount "+amountField.getText().toString()+" has been submitted Successfully");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done closes the activity, because the form is no longer in the layout.
                LoanRequest.this.finish();
            }
        });
    }


}
