/*
 * Runs a transfer from one of the signed-in member's accounts to another member's account. Typing
 * a phone number, searching or picking a contact posts to the creditable-accounts endpoint.
 * Tapping the source field posts the member's own number to the debitable-accounts endpoint.
 * Either reply fills a list dialog, and choosing a row comes back through setAccountField. On
 * send, the fields are checked, the balance is fetched and compared, the PIN is confirmed, and the
 * transfer is posted; success replaces the screen with a summary. The shared fields (loader,
 * dialog views, fromAccount/toAccount) carry state between these asynchronous steps.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.group.Group;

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

/**
 * Screen controller and click handler for the send, cancel and source-account views; the search
 * button has its own listener.
 */
public class TransferToMember extends AppCompatActivity implements View.OnClickListener {
    EditText phoneNumberInput, destinationAccountInput, accountFromInput, amountInput;
    ProgressBar progressBar, dialogProgressBar;
    ProgressDialog progressDialog;
    Button sendButton, cancelButton, searchButton;
    AlertDialog.Builder alertBuilder;
    FrameLayout loader;
    TextView accountTitle, dialogTitle;
    /**
     * Set only after a successful transfer reply, just before showSuccess reads them.
     */
    String fromAccount, toAccount;
    RecyclerView recyclerView;
    int pageIndex = 1;
    /**
     * Request code that onActivityResult compares against to accept contact-picker results.
     */
    int contactRequestCode = 1;
    /**
     * Country dialling prefix read from settings in onCreate, used only in the phone hint and the
     * format error text.
     */
    private String msdnPrefix;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // update StatusBar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // The task description carries only a colour, the theme's primary colour, so the
            // recent-apps header matches the status bar.
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            setTaskDescription(td);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_to_member);
        // Prefs is initialised before any read, since fetchMemberAccounts and submitTransfer both
        // read DEVICE_ID from it.
        Prefs.init(getApplicationContext());

        // assigned sacco
        TextView assignedSacco = (TextView) findViewById(R.id.activeSacco);
        String defaultAccount = AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name");
        assignedSacco.setText(defaultAccount);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        loader = (FrameLayout) findViewById(R.id.loader);

        phoneNumberInput = (EditText) findViewById(R.id.ed_phone_number);
        phoneNumberInput.setOnClickListener(this);
        destinationAccountInput = (EditText) findViewById(R.id.destination_account);
        accountFromInput = (EditText) findViewById(R.id.account_from);
        accountFromInput.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar1);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        sendButton = (Button) findViewById(R.id.button_send);
        accountTitle = (TextView) findViewById(R.id.account_title);
        searchButton = (Button) findViewById(R.id.btn_search);
        amountInput = (EditText) findViewById(R.id.ed_amount);
        amountInput.clearFocus();

        // Read before the hint is set so the hint shows the prefix followed by the mask.
        msdnPrefix = AppUtils.SettingsStore.getSetting(getApplicationContext(), "msdnCode");
        phoneNumberInput.setHint(msdnPrefix + "7********");

        showSnackbar("Indicate phone number and click on search to load account");

        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberInput.setError(null);
                // The error is cleared first so a format error left by the watcher below does not
                // stay on screen while the lookup runs.
                showAccountPicker(phoneNumberInput.getText().toString(), "account_to", ApiClient.getCreditableAccountsPath);
            }
        });

        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text that does not begin with "0" shows the format error, and so does an
                // emptied field. Text beginning with "0" starts a lookup once its trimmed length
                // is 13 or more. A 13-character entry triggers on that keystroke, and every
                // further keystroke triggers another lookup.
                if (s.toString().startsWith("0")){
                    if(s.toString().trim().length()> 12){
                        //select accounts when search performed
                        phoneNumberInput.setError(null);
                        AppUtils.hideKeyboard(TransferToMember.this);
                        showAccountPicker(phoneNumberInput.getText().toString(), "account_to", ApiClient.getCreditableAccountsPath);
                    }
                }else {
                    phoneNumberInput.setError("format is "  + msdnPrefix + "7********");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {

        // The source list uses the signed-in member's own number, not the typed one, and asks the
        // debitable path.
        if (v == accountFromInput){
            showAccountPicker(AppSession.getInstance().getMemberRecord().getMsisdn(), "account_from", ApiClient.getDebitableAccountsPath);
        }

        if(v == cancelButton){
            // Cancel and back both start Transfer in a new task and close this screen, so the form
            // state is dropped.
            Intent cancelIntent = new Intent(TransferToMember.this, Transfer.class);
            cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(cancelIntent);
            finish();
        }

        if (v == sendButton){
            AppUtils.hideKeyboard(TransferToMember.this);
          validateFields();

        }

    }

    /**
     * Runs after validateFields. It chains two callbacks: a balance fetch that goes through the
     * PIN flow and hands back the balance string, then a second PIN confirmation before
     * submitTransfer.
     */
    private void checkFundsAndSubmit(){

        // The comparison is case-insensitive after trimming, so "ab12 " and "AB12" count as the
        // same account and are refused.
        if(destinationAccountInput.getText().toString().trim().equalsIgnoreCase(accountFromInput.getText().toString().trim())){
            AppUtils.showAlertDialog(TransferToMember.this,"Attention", "Accounts cannot be similar");
        }else{
            progressBar.setVisibility(View.VISIBLE);
            ApiClient.getAccountBalance(TransferToMember.this, accountFromInput.getText().toString(), new PinCallback() {
                @Override
                public void onPinConfirmed(String result) {
                    progressBar.setVisibility(View.GONE);

                    // Both the typed amount and the balance string returned by the callback are
                    // parsed as doubles; text that does not parse is refused with a message. A
                    // transfer equal to the whole balance is allowed, and only a strictly larger
                    // amount is refused.
                    final double amount, balance;
                    try {
                        amount = Double.parseDouble(amountInput.getText().toString());
                        balance = Double.parseDouble(result);
                    } catch (NumberFormatException e) {
                        AppUtils.showAlertDialog(TransferToMember.this, "Invalid Amount", "Please enter a valid amount");
                        return;
                    }
                    if (amount > balance) {
                        // Only the first word of the member name is shown, recased. "ABC DEF"
                        // becomes "Abc".
                        String name = AppSession.getInstance().getMemberRecord().getMemberName().split("\\s+")[0];
                        String part1 = name.substring(0, 1).toUpperCase();
                        String part2 = name.substring(1).toLowerCase();
                        name = part1 + part2;
                        AppUtils.showAlertDialog(TransferToMember.this, "Insufficient funds", "Hi " + name + " you have insufficient funds in your account");

                    } else {

                        AppUtils.confirmPin(TransferToMember.this, new PinCallback() {
                            @Override
                            public void onPinConfirmed(String verified) {
                                // Any result other than "true" (in any case) ends the flow
                                // silently, with no message.
                                if (verified.equalsIgnoreCase("true")) {
                                    // The fields are re-read here rather than captured earlier, so
                                    // edits made while the dialogs were open are what gets sent.
                                    submitTransfer(accountFromInput.getText().toString(),destinationAccountInput.getText().toString(), amountInput.getText().toString());
                                }
                            }
                        });

                    }

                }
            });

        }

    }

    /**
     * matches("") is true only for a truly empty field, so whitespace-only text passes here.
     * Whitespace-only amounts are then refused by the number parse in checkFundsAndSubmit.
     */
    private void validateFields(){

        if(accountFromInput.getText().toString().matches("") || destinationAccountInput.getText().toString().matches("") || amountInput.getText().toString().matches("")){

            AppUtils.showAlertDialog(TransferToMember.this, "Empty Fields", "Some Field's are empty");

        } else {

            checkFundsAndSubmit();

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both the request code and the RESULT_CONTACT_DATA extra must be present; a cancelled
        // picker leaves the form untouched.
        if (requestCode == contactRequestCode && resultCode == RESULT_OK && data != null && data.hasExtra("RESULT_CONTACT_DATA")) {
            List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
                // Each returned contact sets the phone field and opens its own lookup, so with
                // several contacts the field ends up holding the last one. setText also fires the
                // phone watcher, which can start a further lookup when the number starts with "0"
                // and is long enough.
                for (Contact contact : contacts) {
                    if(contact.getPhone(0) != null){
                        phoneNumberInput.setText(contact.getPhone(0).trim());
                        //select accounts when search performed
                        showAccountPicker(contact.getPhone(0).trim(), "account_to", ApiClient.getCreditableAccountsPath);
                    }else {
                        Toast.makeText(getApplicationContext(),"failed to obtained phone number",Toast.LENGTH_SHORT).show();
                    }
                }

            List<Group> groups = (List<Group>) data.getSerializableExtra("RESULT_GROUP_DATA");
            for (Group group : groups) {

            }
        }
    }

    /**
     * Builds the dialog and captures its title, list and progress bar in fields, but does not show
     * it. fetchMemberAccounts shows it once the reply is in. Each call replaces those fields, so a
     * reply always fills the most recently built dialog.
     */
    public void showAccountPicker(String msisdn, String pickerFor, String requestUrl)
    {
        alertBuilder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.alert, null);
        dialogTitle = (TextView) v.findViewById(R.id.title);
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);
        dialogProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        alertBuilder.setView(v);
        alertBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // All whitespace is stripped, so "0712 345 678" is sent as "0712345678".
        fetchMemberAccounts(msisdn.replaceAll("\\s+","").trim(), pickerFor, requestUrl);
    }


    /**
     * Every request in this screen embeds this object. String.valueOf turns a null device id or
     * token into the text "null", so the key is always present.
     */
    private JSONObject authorizationCredentials(String deviceId) throws JSONException {
        JSONObject credentials = new JSONObject();
        credentials.put("api_key", String.valueOf(AppSession.getInstance().getTokenStore().getApiKey()));
        credentials.put("device_id", String.valueOf(deviceId));
        credentials.put("token", String.valueOf(AppSession.getInstance().getTokenStore().getToken()));
        return credentials;
    }

    /**
     * Posts the lookup and, on reply, turns each entry's AccountNumber into a UserDetails for the
     * list. pickerFor is passed through to the adapter so a chosen row is routed to the right
     * field.
     */
    private void fetchMemberAccounts(String msisdn, final String pickerFor, String requestUrl){

        String requestBody;
        try {
            JSONObject body = new JSONObject();
            body.put("authorization_credentials", authorizationCredentials(Prefs.getString("DEVICE_ID",null)));
            body.put("msisdn", String.valueOf(msisdn));
            body.put("corporate_no", String.valueOf(UserDetails.currentSession));
            body.put("company_id", "11");
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The full-screen loader is hidden when the response arrives; a reply that is not JSON or
        // lacks the accounts is reported with a message.
        loader.setVisibility(View.VISIBLE);
        AppUtils.hideKeyboard(this);

        dialogProgressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, requestUrl, requestBody, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                dialogProgressBar.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                try {
                    JSONObject MemberJson = new JSONObject(response);
                    boolean is_success = MemberJson.getBoolean("is_successful");
                    // A failed lookup only shows a snackbar. Parsing continues, and a reply
                    // without an Accounts array falls into the catch below with the connection
                    // alert.
                    if(!is_success){
                        phoneNumberInput.setError(null);
                        phoneNumberInput.clearFocus();
                        showSnackbar("Member account not found");
                    }

                    JSONArray jsonArray = MemberJson.getJSONArray("Accounts");
                    List<UserDetails> accountList = new ArrayList<>();
                    if (jsonArray.length() < 1) phoneNumberInput.setError(null);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        UserDetails accountObj = new UserDetails(jsonData.getString("AccountNumber"));
                        accountList.add(accountObj);
                        // The session's account store is set once per entry, so after the loop it
                        // was last given the final account in the list.
                        AppSession.getInstance().setAccountStore(accountObj);

                    }

                    showAccountList(accountList, pickerFor);

                    // The dialog is shown even when the list is empty, giving an empty picker with
                    // the Okay button.
                    alertBuilder.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showAlertDialog(TransferToMember.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                }

            }
        });
    }

    /**
     * A new adapter is created for each lookup. The layout manager uses the application context,
     * and the adapter gets this activity so it can reach setAccountField.
     */
    private void showAccountList(List<UserDetails> accountsList, String pickerFor){

        final AccountAdapter popupAccountAdapter = new AccountAdapter(TransferToMember.this, accountsList, pickerFor);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(popupAccountAdapter);
        recyclerView.setHasFixedSize(false);

    }

    /**
     * Expects "number:title". For the source, "123:Savings" puts "123" in the field and
     * "(Savings)" in the title. Text with no colon still sets the number, but reading index 1
     * throws, the exception is swallowed, and the title keeps its old text. The destination uses
     * only the part before the colon.
     */
    public void setAccountField(String account, String pickerFor){
            if (pickerFor.equalsIgnoreCase("account_from")) {
                try {
                    String[] accountInfo = account.split(":");
                    accountFromInput.setText(accountInfo[0]);
                    accountTitle.setText(String.format("(%s)", accountInfo[1]));
                }catch (Exception ex){ }
            }

            if (pickerFor.equalsIgnoreCase("account_to")) {
                try {
                    String[] accountInfo = account.split(":");
                    destinationAccountInput.setText(accountInfo[0]);
                }catch (Exception ex){ }
            }
    }

    /**
     * Reached only after the balance check and PIN confirmation. The amount is re-parsed from
     * text, so "1,000" fails here and the transfer is dropped with only a stack trace.
     */
    private void submitTransfer(final String account_from, final String account_to, String amount){
        String  deviceId = Prefs.getString("DEVICE_ID",null);

        String requestBody;
        try {
            JSONObject body = new JSONObject();
            body.put("authorization_credentials", authorizationCredentials(deviceId));
            body.put("msisdn", String.valueOf(AppSession.getInstance().getMemberRecord().getMsisdn()));
            body.put("corporate_no", String.valueOf(UserDetails.currentSession));
            body.put("reference", "TF");
            body.put("acc_from", String.valueOf(account_from));
            body.put("acc_to", String.valueOf(account_to));
            // reference "TF" and transaction_type 1 are sent as fixed values for every transfer
            // from this screen.
            body.put("transaction_type", 1);
            body.put("amount", Double.parseDouble(amount.trim()));
            body.put("company_id", "11");
            requestBody = body.toString();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        // Two indicators run at once, the inline bar and a modal dialog; both are cleared first in
        // the reply.
        progressBar.setVisibility(View.VISIBLE);

        showProgress();

        ApiClient.postRequestWithToken(
                this,
                ApiClient.fundsTransferPath,
                requestBody,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String s) {
                       progressBar.setVisibility(View.GONE);
                       progressDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(s);
                            // Read with getString, so a boolean true in the reply still compares
                            // as the text "true".
                            String status = response.getString("is_successful");
                            if (status.equalsIgnoreCase("true")) {
                                fromAccount = account_from;
                                toAccount = account_to;
                                // The accounts are copied to fields before showSuccess, because
                                // that method takes no arguments and reads them from there.
                                showSuccess();

                            }else{
                                String error  =  response.getString("error");
                                showAlert(error, "Alert!", R.drawable.ic_fingerprint_error);
                                // On a refused transfer the whole form is cleared, so the member
                                // must search and pick both accounts again.
                                accountTitle.setText(null);
                                amountInput.setText(null);
                                phoneNumberInput.setText(null);
                                accountFromInput.setText(null);
                                destinationAccountInput.setText(null);

                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            AppUtils.showAlertDialog(TransferToMember.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                        }
                    }
                });
    }

    /**
     * Swaps the activity's layout for the success view. The old views are no longer on screen but
     * their objects keep their text, which is how the amount is still read from amountInput.
     */
    public void showSuccess(){

        setContentView(R.layout.success_layout);
        Animation fadein =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fadein);
        ImageView iv_success = (ImageView) findViewById(R.id.iv_success);
        iv_success.setAnimation(fadein);

        TextView tv_success_displayMessage = (TextView) findViewById(R.id.tv_success_message);
        Button btn_success_done = (Button) findViewById(R.id.btn_success_done);
        TextView tv_success_par1 = (TextView) findViewById(R.id.tv_success_param1);
        TextView tv_success_par2= (TextView) findViewById(R.id.tv_success_param2);

        TextView tv_title_loan= (TextView) findViewById(R.id.tv_title_loan);
        TextView tv_title_loanNumber= (TextView) findViewById(R.id.tv_title_loanNumber);

        // the currency shown depends on the country prefix of the member's number
        String currency =  AppSession.getInstance().getMemberRecord().getMsisdn().substring(0, 4);
        // The first four characters of the member number pick the label: "+267" shows "P", "+254"
        // shows "KES", and anything else shows the bare amount.
        if(currency.equals("+267")){
            tv_success_displayMessage.setText("Request for funds transfer of amount P "+amountInput.getText().toString()+" has been sent");

        }else if( AppSession.getInstance().getMemberRecord().getMsisdn().substring(0, 4).equals("+254")){
            tv_success_displayMessage.setText("Request for funds transfer of amount KES "+amountInput.getText().toString()+" has been sent ");

        }else {
            tv_success_displayMessage.setText("Request for funds transfer of amount "+amountInput.getText().toString()+" has been sent.. ");

        }

        tv_title_loan.setText("From Account ");
        tv_success_par1.setText(fromAccount);
        tv_title_loanNumber.setText("To account");
        tv_success_par2.setText(toAccount);
        btn_success_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done only finishes this activity; unlike cancel and back, it does not start
                // Transfer.
                TransferToMember.this.finish();
            }
        });
    }

    /**
     * A cancelable single-button alert used for server-side transfer errors; unlike
     * AppUtils.showAlertDialog, it takes an icon.
     */
    private void showAlert(String message, String title, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setIcon(icon);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A new dialog is made on every call and replaces the field, so the reply's dismiss only acts
     * on the most recent one.
     */
    private void showProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("please wait..");
        progressDialog.show();
    }

    private void showSnackbar(String message) {
        // 3000 is passed as a custom duration in milliseconds, not as one of the LENGTH constants.
        Snackbar snackbar = Snackbar.make(TransferToMember.this.findViewById(android.R.id.content), message, 3000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_primary));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        snackbar.show();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes this screen first; Transfer is then started in a new task,
        // as the cancel button does.
        super.onBackPressed();
        Intent cancelIntent = new Intent(TransferToMember.this, Transfer.class);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(cancelIntent);
        finish();
    }

}
