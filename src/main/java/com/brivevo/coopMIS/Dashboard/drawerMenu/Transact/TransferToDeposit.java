/*
 * An Android screen that moves money from one of the member's accounts to a second account, then
 * posts the transfer to the server. The "transfer" intent extra picks the mode: "individual" shows
 * a recipient account field, and any other value shows a destination spinner. Tapping either
 * account area opens a picker dialog that loads the member's accounts. The field the picked
 * account fills is decided by accountRole, which the last tap set. Sending runs a fixed chain of
 * checks: empty fields, same accounts, a server balance lookup and a PIN prompt. Only after these
 * does it post the transfer.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.bilibili.magicasakura.widgets.TintButton;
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
import unnamed.PinCallback;
import unnamed.Prefs;
import unnamed.UserDetails;

public class TransferToDeposit extends AppCompatActivity implements View.OnClickListener {

    protected TintButton sendButton, cancelButton;
    /**
     * Backs the destination spinner, one "code-description" string per server entry; it is cleared
     * before each reload so entries do not pile up.
     */
    private ArrayList<String> destinations = new ArrayList<String>();
    Spinner destinationSpinner;
    AlertDialog.Builder dialogBuilder;
    ProgressDialog progressDialog;
    EditText amount, sourceAccount,accountTo,destinationAccount;
    TextView accountNo,titleText,accountToText;
    ProgressBar loadingBar,accountsProgress;
    TextView accountNameText;
    TextView accountNameToText;
    LinearLayout fromLayout,toLayout;
    RecyclerView accountsList;
    FrameLayout loaderLayout;
    /**
     * Starts as a single space, which matches neither "source" nor "to", so an account picked
     * before any field is tapped fills no field.
     */
    String accountRole=" ";

    /**
     * On Lollipop and later, colours the status bar with the dark theme colour and the
     * recents-screen entry with the theme's primary colour; older versions keep the default window
     * look.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            setTaskDescription(tDesc);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs.init(getApplicationContext());
        setContentView(R.layout.transfer_to_deposit);
        TextView headerText = (TextView) findViewById(R.id.activeSacco);
        headerText.setText(R.string.transfer_to_deposit_);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        destinationSpinner = (Spinner) findViewById(R.id.destination);
        destinationAccount = (EditText)findViewById(R.id.destination_account);
        toLayout = (LinearLayout) findViewById(R.id.linear_to);
        titleText=(TextView) findViewById(R.id.tv_title);
        accountTo=(EditText) findViewById(R.id.et_account_to);
        accountToText=(TextView) findViewById(R.id.tv_account_to);
        loaderLayout =(FrameLayout) findViewById(R.id.loader);
        // A null extra skips both branches, leaving every view with the visibility the layout
        // gives it.
        final String transfertype= getIntent().getStringExtra("transfer");

        if(transfertype!=null){
            if(transfertype.equals("individual")) {
                titleText.setText("Transfer funds to your individual account");
                headerText.setText("Transfer funds to your individual account");
                destinationSpinner.setVisibility(View.GONE);
                toLayout.setVisibility(View.VISIBLE);
                accountTo.setVisibility(View.VISIBLE);
                accountToText.setVisibility(View.VISIBLE);
            }else{
                titleText.setText("Transfer funds to your Share / Deposit account");
                destinationSpinner.setVisibility(View.VISIBLE);
            }
        }
        // bindViews registers listeners on accountTo and toLayout, so those two lookups must
        // happen above this call or bindViews would hit null views.
        bindViews();
        setButtonListeners();
    }

    private void bindViews() {
        cancelButton = (TintButton) findViewById(R.id.button_cancel);
        sendButton = (TintButton) findViewById(R.id.button_send);
        amount = (EditText) findViewById(R.id.ed_amount);
        sourceAccount = (EditText) findViewById(R.id.select);
        accountNo = (TextView) findViewById(R.id.account_no);
        loadingBar = (ProgressBar) findViewById(R.id.progressbar1);
        accountNameText = (TextView) findViewById(R.id.account_name);
        accountNameToText = (TextView) findViewById(R.id.account_name_to);

        fromLayout=(LinearLayout)findViewById(R.id.linear_from);

        accountTo.setOnClickListener(this);
        accountNameText.setOnClickListener(this);
        accountNameToText.setOnClickListener(this);
        toLayout.setOnClickListener(this);
        fromLayout.setOnClickListener(this);

        destinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                (( TextView ) parent.getChildAt( 0 )).setTextColor( Color.GRAY );
                String selected = parent.getItemAtPosition(position).toString();
                String selectedTransfer = destinationSpinner.getSelectedItem().toString();
                // Stores only the part before the first dash, since loadDestinations builds each
                // entry as code, dash, description; for example "D01-Deposits" saves "D01".
                Prefs.putString("DESTI_NATION", selectedTransfer.substring(0, selectedTransfer.indexOf("-")));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fetches destination choices for the current corporate number and company, and fills the
     * spinner from them. It is called only from setSelectedAccount, so the spinner stays empty
     * until an account has been picked.
     */
    private void loadDestinations() {
        String postData = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID",null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}\n";

        ApiClient.postRequestWithToken(this, ApiClient.getTransferDestinationsPath, postData, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                   boolean success = jsonRootObject.getBoolean("is_successful");
                    // When the reply is not successful, the list and spinner keep their previous
                    // contents; a reply that is not JSON is only logged.
                    if(success){
                        JSONArray jsonArray = jsonRootObject.getJSONArray("destinations");
                        destinations.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String destinationCode = jsonObject.getString("destination");
                            String description = jsonObject.getString("description");
                            // The dash joining code and description is what the spinner listener
                            // later splits on.
                            String destination= destinationCode +"-"+ description;
                            destinations.add(destination);

                            // Creating adapter for spinner
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(TransferToDeposit.this, android.R.layout.simple_spinner_item, destinations);

                            // Drop down layout style - list view with radio button
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            // Setting the adapter to the spinner
                            destinationSpinner.setAdapter(dataAdapter);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setButtonListeners() {
        sourceAccount.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Tapping the recipient's name label sets the role to "to", so the chosen account
            // fills the recipient field.
            case R.id.account_name_to:
                accountRole="to";
                showAccountPicker();
                break;


            case R.id.button_cancel:
                finish();
                break;

            case R.id.button_send:
                onSendClicked();
                break;

            case R.id.et_account_to:
                accountRole="to";
                showAccountPicker();
                break;

            case R.id.linear_from:
                accountRole="source";
                showAccountPicker();
                break;

            case R.id.linear_to:
                accountRole="to";
                showAccountPicker();
                break;

            case R.id.select:
                accountRole="source";
                showAccountPicker();
                break;

            default:
        }

    }

    /**
     * First step of the send chain. Each step calls the next only when its check passes, so a
     * failed check just shows a dialog and leaves the form as typed.
     */
    private void onSendClicked() {
        if(sourceAccount.getText().toString().isEmpty() || amount.getText().toString().isEmpty()){
            AppUtils.showAlertDialog(this,"Empty Fields","Some Field's are empty");
        }
        else {
            AppUtils.hideKeyboard(this);

            checkSameAccounts();
        }


    }

    private void checkSameAccounts()
    {
        // Both numbers are trimmed and compared ignoring case, so " 0012 " and "0012" count as the
        // same account. When the recipient field is empty there is no match, because the source
        // field was already checked to be non-empty.
        if(sourceAccount.getText().toString().trim().equalsIgnoreCase(accountTo.getText().toString().trim()))
        {
            AppUtils.showAlertDialog(this,"Attention","Accounts cannot be similar");

        }else {

            checkBalance();
        }

    }

    /**
     * Shows the full-screen loader, then asks the server for the source account's balance. The
     * reply text is treated as a plain number, and the loader is hidden as soon as the reply
     * arrives.
     */
    private void checkBalance(){

        loaderLayout.setVisibility(View.VISIBLE);
       ApiClient.getAccountBalance(this, sourceAccount.getText().toString(), new PinCallback() {
           @Override
           public void onPinConfirmed(String response) {
               loaderLayout.setVisibility(View.GONE);
               // Both values are parsed here, after the balance reply. Input such as "." or a
               // non-numeric balance reply is refused with a message, the loader already hidden.
               final double amountValue, balance;
               try {
                   amountValue = Double.parseDouble(amount.getText().toString());
                   balance = Double.parseDouble(response);
               } catch (NumberFormatException e) {
                   AppUtils.showAlertDialog(TransferToDeposit.this, "Invalid Amount", "Please enter a valid amount");
                   return;
               }
               // Only an amount above the balance is refused; for example, 500 against a balance
               // of 500 goes on to the PIN prompt.
               if(amountValue>balance) {
                   String name = AppSession.getInstance().getMemberRecord().getMemberName().split("\\s+")[0];
                   // Keeps the first word of the member name and capitalises only its first
                   // letter; for example "ABC DEF" becomes "Abc".
                   name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
                   AppUtils.showAlertDialog(TransferToDeposit.this, "Insufficient funds", "Hi " + name + " you have insufficient funds in your account");

               }
               else{
                   AppUtils.confirmPin(TransferToDeposit.this, new PinCallback() {
                       @Override
                       public void onPinConfirmed(String status) {

                           // Any status other than "true", in any letter case, ends the flow
                           // without a message.
                           if (status.equalsIgnoreCase("true")) {
                             // The transfer type from the intent picks the recipient: an
                             // "individual" transfer sends the trimmed recipient field; any other
                             // sends the destination account field.
                             if("individual".equals(getIntent().getStringExtra("transfer"))) {
                                    submitTransfer(sourceAccount.getText().toString(), accountTo.getText().toString().trim(), amount.getText().toString());
                                }else {
                                    submitTransfer(sourceAccount.getText().toString(), destinationAccount.getText().toString(), amount.getText().toString());

                                }

                           }


                       }
                   });
               }

           }
       });
    }

    /**
     * Builds and shows the picker dialog at once, then starts the account request. The
     * accountsList and accountsProgress fields are pointed at this dialog's views, so the reply
     * fills the most recently opened picker.
     */
    public void showAccountPicker() {

        AlertDialog.Builder accountPickerBuilder = new AlertDialog.Builder(this);
        View convertView = LayoutInflater.from(this).inflate(R.layout.alert, null);
        accountsList = (RecyclerView) convertView.findViewById(R.id.recyclerView);
        accountsProgress = (ProgressBar) convertView.findViewById(R.id.progressbar);
        accountPickerBuilder.setView(convertView);

        // set up the ok button
        accountPickerBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        accountPickerBuilder.show();

        loadAccounts();
    }

    /**
     * Asks the server for the member's active accounts, keyed by phone number, corporate number
     * and company, and turns the "accounts" array into a list of UserDetails for the picker.
     */
    private void loadAccounts() {

            accountsProgress.setVisibility(View.VISIBLE);
            final String postData = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID",null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + ",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getActiveFosaAccountsPath, postData, new ApiClient.ResponseCallback() {
        @Override
        public void onResponse(String response) {
            accountsProgress.setVisibility(View.GONE);
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                //Get the instance of JSONArray that contains JSONObjects
                JSONArray jsonArray = jsonRootObject.getJSONArray("accounts");
                List<UserDetails> accountDetailsList = new ArrayList<>();
                // An empty array shows a toast but still reaches displayAccounts, so the picker
                // shows an empty list.
                if (jsonArray.length() < 1){
                    AppUtils.showToast(TransferToDeposit.this,"No account found");
                }

                //Iterate the jsonArray and collect the accounts
                for(int i=0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The list shows the account number from "AccountNo", and the account name is
                    // stored through setAccountName.
                    UserDetails accounts = new UserDetails(jsonObject.getString("AccountNo"));
                    accounts.setAccountName(jsonObject.getString("account_name"));
                    accountDetailsList.add(accounts);
                    // Every parsed account is passed to setAccountStore in turn, in server order.
                    AppSession.getInstance().setAccountStore(accounts);

                }
                displayAccounts(accountDetailsList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    });
    }

    /**
     * Sets a new adapter and layout manager each time, so each reply fully replaces whatever the
     * picker list showed before.
     */
    private void displayAccounts(List<UserDetails> accounts) {
        AccountAdapter adapter = new AccountAdapter(TransferToDeposit.this, accounts);
        accountsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        accountsList.setAdapter(adapter);
        accountsList.setHasFixedSize(false);


    }

    /**
     * Writes the picked account number into the field chosen by accountRole, with the name shown
     * in brackets; for example "Savings" displays as "(Savings)".
     */
    public void setSelectedAccount(String accountNumber, String accountName) {

        if(accountRole.equals("source")){
            sourceAccount.setText(accountNumber);
            accountNameText.setText(String.format("(%s)", accountName));

        }
        else if(accountRole.equals("to")) {
            accountTo.setText(accountNumber);
            accountNameToText.setText(String.format("(%s)", accountName));
        }
        // Runs on every pick, whatever the role, so the destination spinner is reloaded each time
        // an account is chosen.
        loadDestinations();
    }


    /**
     * Builds the transfer request as a JSONObject, so values are escaped rather than pasted into a
     * string. Each value is wrapped in String.valueOf, so a null value goes out as the text
     * "null".
     */
    private void submitTransfer(String from, String to, String value) {
        AppUtils.hideKeyboard(this);

        final String deviceId = Prefs.getString("DEVICE_ID",null);
        // The transaction type is "2" only for that one corporate number and "1" for every other.
        String transactionType= UserDetails.currentSession.equals("878517") ? "2" : "1";

        JSONObject credentials = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            credentials.put("api_key", String.valueOf(AppSession.getInstance().getTokenStore().getApiKey()));
            credentials.put("device_id", String.valueOf(deviceId));
            credentials.put("token", String.valueOf(AppSession.getInstance().getTokenStore().getToken()));
            body.put("authorization_credentials", credentials);
            body.put("msisdn", String.valueOf(AppSession.getInstance().getMemberRecord().getMsisdn()));
            body.put("corporate_no", String.valueOf(UserDetails.currentSession));
            body.put("reference", "TF");
            body.put("acc_from", String.valueOf(from));
            body.put("acc_to", String.valueOf(to));
            body.put("transaction_type", transactionType);
            // The amount is sent as text with one leading space, so "500" is posted as " 500".
            body.put("amount", " " + value);
            body.put("company_id", String.valueOf(AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")));
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns before the loader or progress dialog appears, so a failed build leaves
            // nothing on screen to dismiss.
            return;
        }

        loaderLayout.setVisibility(View.VISIBLE);
        // showProgress assigns progressDialog, which the reply handler below dismisses, so it must
        // run before the request is posted.
        showProgress();

        ApiClient.postRequestWithToken(this, ApiClient.fundsTransferPath, body.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Both indicators are hidden before parsing, so a reply that is not JSON still
                // clears them; the parse error itself is only logged.
                loaderLayout.setVisibility(View.GONE);
                progressDialog.dismiss();
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    String status = jsonRootObject.getString("is_successful");

                    // "is_successful" is read as a string here and compared ignoring case, so both
                    // true and "TRUE" count as success.
                    if ( status.equalsIgnoreCase("true")) {
                        showMessage("Success","Funds Transfer Request Successful");
                        amount.setText(null);
                        sourceAccount.setText(null);
                        accountNameText.setText(null);
                        accountTo.setText(null);
                        accountNameToText.setText(null);



                    }else {
                        // On failure the server's "error" text is shown, and the form is cleared
                        // just as on success, so the user must re-enter everything.
                        String error = jsonRootObject.getString("error");
                        showMessage("Alert!",error);
                        amount.setText(null);
                        sourceAccount.setText(null);
                        accountTo.setText(null);
                        accountNameText.setText(null);
                        accountNameToText.setText(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Creates a new builder on every call and keeps it in dialogBuilder; OK only closes the
     * dialog.
     */
    public void showMessage(String title,String Message){
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(Message);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Replaces progressDialog with a new instance on each call; the dialog is indeterminate only
     * in look, since no progress value is ever set.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("please wait..");
        progressDialog.show();
    }

}
