/*
 * Lets a member send money from one of their accounts to a bank account identified by a paybill
 * number. Three fields each open a chooser dialog: showChooser builds the request, loadAccounts
 * fills the list, and AccountAdapter displays it. applySelection writes a picked entry back into
 * the source, destination or bank field; a bank pick also stores its paybill number. Send checks
 * that every field is filled, fetches the source balance, compares the amount, asks for the PIN,
 * and only then calls sendTransfer.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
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
import unnamed.AccountAdapter;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.PinCallback;
import unnamed.Prefs;
import unnamed.UserDetails;

/**
 * dialogTitle, recyclerView and dialogProgressBar are replaced on every showChooser call, so they
 * always point at the most recently opened chooser.
 */
public class TransferToBank extends AppCompatActivity implements View.OnClickListener {
    RecyclerView recyclerView;
    EditText chooseBank, destinationAccount, accountFrom, amount;
    TextView dialogTitle, accountTitle, accountNoTitle;
    ProgressBar dialogProgressBar, progressBar;
    Button cancelButton, sendButton;
    ProgressDialog progressDialog;
    int pageIndex = 1;
    /**
     * Starts empty, which the send check treats as missing; only a bank selection fills it, with
     * the part after the colon.
     */
    String paybillNo = "";
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // As in Transfer, status bar and task colours are applied only from API 21, where those
        // calls exist.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_to_bank);
        // Prefs is initialised before any request body reads DEVICE_ID.
        Prefs.init(getApplicationContext());

        TextView activeSaccoCard = (TextView) findViewById(R.id.activeSacco);
        // The header shows the stored default_account_name setting.
        activeSaccoCard.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        destinationAccount = findViewById(R.id.destination_account);
        accountFrom = findViewById(R.id.account_from);
        accountNoTitle = findViewById(R.id.account_no_title);
        // Clicking the destination, source or bank field opens the matching chooser, with type
        // account_to, account_from or bank.
        destinationAccount.setOnClickListener(this);
        accountFrom.setOnClickListener(this);
        chooseBank  = findViewById(R.id.choose_bank);
        chooseBank.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar1);

        cancelButton = findViewById(R.id.button_cancel);
        sendButton = findViewById(R.id.button_send);

        amount = findViewById(R.id.ed_amount);
        accountTitle = findViewById(R.id.account_title);

        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == chooseBank) {
            showChooser(AppSession.getInstance().getMemberRecord().getMsisdn(), "bank");
        }
        if (v == accountFrom) {
            showChooser(AppSession.getInstance().getMemberRecord().getMsisdn(), "account_from");
        }
        if(v == cancelButton)
        {
            finish();
        }
        if (v == destinationAccount) {
            showChooser(AppSession.getInstance().getMemberRecord().getMsisdn(), "account_to");
        }
        if (v == sendButton) {
            final String sourceAccountNo = accountFrom.getText().toString();
            final String destinationAccountNo = destinationAccount.getText().toString();
            final String amountString = amount.getText().toString();
            // String.matches("") is true only for an empty string. Any blank field, or a bank not
            // yet picked from the list, shows the alert; whitespace-only text passes.
            if(sourceAccountNo.matches("")|| destinationAccountNo.matches("")|| amountString.matches("") || paybillNo.matches("") || chooseBank.getText().toString().matches("")){
                AppUtils.showAlertDialog(this,"Empty Fields","Some Field's are empty");
            } else{
                // The progress dialog covers the balance lookup and is dismissed in its callback.
                // The callback's string argument is parsed as the account balance.
                showProgressDialog();
                ApiClient.getAccountBalance(TransferToBank.this, sourceAccountNo, new PinCallback() {
                    @Override
                    public void onPinConfirmed(String balanceText) {
                        progressDialog.dismiss();
                        // Strictly greater is insufficient, so an amount equal to the balance is
                        // allowed. For example, 500 against a balance of 500 proceeds. Text that
                        // does not parse is refused with a message.
                        final double value, balance;
                        try {
                            value = Double.parseDouble(amount.getText().toString());
                            balance = Double.parseDouble(balanceText);
                        } catch (NumberFormatException ex) {
                            AppUtils.showAlertDialog(TransferToBank.this, "Invalid Amount", "Please enter a valid amount");
                            return;
                        }
                        if (value > balance) {
                            String user = AppSession.getInstance().getMemberRecord().getMemberName();
                            // The greeting uses the first whitespace-separated word of the member
                            // name, with only its first letter upper case; for example, "MARY ANN"
                            // gives "Mary".
                            String[] names = user.split("\\s+");
                            String firstName = names[0];
                            String fName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1).toLowerCase();
                            AppUtils.showAlertDialog(TransferToBank.this, "Insufficient funds", "Hi " + fName + " you have insufficient funds in your account");
                        } else{
                            // When the PIN is confirmed, the fields are read again rather than
                            // reusing the values checked above.
                            AppUtils.confirmPin(TransferToBank.this, new PinCallback() {
                                @Override
                                public void onPinConfirmed(String state) {
                                    // Any state other than "true", in any letter case, does
                                    // nothing and leaves the form as it was.
                                    if (state.equalsIgnoreCase("true")) {
                                       sendTransfer(accountFrom.getText().toString(), destinationAccount.getText().toString(), amount.getText().toString());
                                    }
                                }
                            });

                        }
                    }
                });
            }
        }
    }

    public void showChooser(String msisdn, String type) {
        // The dialog is shown before the request starts, so its spinner and empty list are visible
        // while loading; Okay only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder((this));
        LayoutInflater inflater = LayoutInflater.from(this);
        View promptsView = inflater.inflate(R.layout.alert, null);
        dialogTitle = (TextView) promptsView.findViewById(R.id.title);

        recyclerView = (RecyclerView) promptsView.findViewById(R.id.recyclerView);
        dialogProgressBar = (ProgressBar) promptsView.findViewById(R.id.progressbar);
        builder.setView(promptsView);
        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

        // Banks are listed from credentials alone. Both account choosers send the same FOSA
        // accounts request with the member's msisdn, the default_account setting as corporate_no,
        // and companyId.
        if (type.equalsIgnoreCase("bank")){
             String bankDetails = "\n{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+Prefs.getString("DEVICE_ID", null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  }\n" +
                "}";
            loadAccounts(type, bankDetails, ApiClient.getBanksPath);
        } else {
             String fosaAccounts = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \""+ Prefs.getString("DEVICE_ID", null)+"\",\n" +
                "    \"token\": \""+AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"msisdn\": \""+msisdn+"\",\n" +
                "   \"corporate_no\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account")+"\",\n" +
                "   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" +
                "}";
            loadAccounts(type, fosaAccounts, ApiClient.getActiveFosaAccountsPath);
        }
    }

    private void loadAccounts(final String type, String params, String url) {
        // The callback reads the dialog views from fields when the reply arrives, so a reply fills
        // whichever chooser was opened last.
        dialogProgressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(TransferToBank.this, url, params, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The spinner is hidden before parsing, so it also disappears when the reply
                // cannot be parsed.
                dialogProgressBar.setVisibility(View.GONE);
                try {
                    List<UserDetails> choices;
                    choices = new ArrayList<>();


                    if (type.equalsIgnoreCase("bank")) {
                        JSONObject object = new JSONObject(response);
                        // get throws if the key is absent. For a JSON null, equals(null) is true
                        // and the title is set; getJSONArray then throws, so the catch leaves that
                        // message with no list.
                        if (object.get("bank_details").equals(null)) {
                            dialogTitle.setText("No Bank found for this Sacco");
                        }
                        JSONArray array = object.getJSONArray("bank_details");
                        // An empty array only shows a toast; showList still runs, with no rows.
                        if (array.length() < 1) {
                            AppUtils.showToast(TransferToBank.this,"Not found");
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);

                            // Each bank entry keeps its name and paybill_no, and setAccountStore
                            // is called with every entry in turn.
                            UserDetails user= new UserDetails(jsonObject.getString("name"), jsonObject.getString("paybill_no"));
                            choices.add(user);
                            AppSession.getInstance().setAccountStore(user);
                        }
                        showList(choices, type);
                    } else {
                        JSONObject object = new JSONObject(response);
                        if (object.get("accounts").equals(null)) {
                            dialogTitle.setText("No account found, Please Enter manually or try again");
                        }
                        JSONArray array = object.getJSONArray("accounts");
                        if (array.length() < 1) {
                            AppUtils.showToast(TransferToBank.this,"Not found");
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject1 = array.getJSONObject(i);
                            // Only AccountNo is read, so applySelection fills the field and
                            // leaves the name title as it was.
                            UserDetails user= new UserDetails(jsonObject1.getString("AccountNo"));
                            choices.add(user);
                            AppSession.getInstance().setAccountStore(user);
                        }
                        showList(choices, type);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void showList(List<UserDetails> choices, String type) {
        // The adapter receives the chooser type, the same string that applySelection branches on.
        AccountAdapter adapter = new AccountAdapter(TransferToBank.this, choices, type);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
    }

    /**
     * The selection is expected as "value:extra". For an account with no colon the field is still
     * set; details[1] then throws, the exception is swallowed, and the title is left as it was.
     */
    public void applySelection(String selection, String type) {
        // Example: "0123:Savings" sets the source field to 0123 and its title to (Savings).
        if (type.equalsIgnoreCase("account_from")) {
            try {
                String[] details = selection.split(":");
                String accountNo = details[0];
                accountFrom.setText(accountNo);
                String accountName = details[1];
                accountTitle.setText(String.format("(%s)",accountName));
            } catch (Exception e) {
            }
        }

        if (type.equalsIgnoreCase("account_to" )) {
            try {
                String[] details = selection.split(":");
                String accountNo = details[0];
                destinationAccount.setText(accountNo);
                String accountName = details[1];
                accountNoTitle.setText(String.format("(%s)",accountName));
            } catch (Exception e) {
            }
        }

        if (type.equalsIgnoreCase("bank")) {
            try {
                // A bank entry needs both parts. Without a colon, details[1] throws before either
                // write, so the bank field and paybillNo keep their old values. For example, "Bank
                // A:400200" sets the field to Bank A and paybillNo to 400200.
                String[] details = selection.split(":");
                String bankName = details[0];
                String bankPaybillNo = details[1];
                chooseBank.setText(bankName);
                paybillNo = bankPaybillNo;
            } catch (Exception e) {
            }
        }
    }


    /**
     * The request body takes source and destination from the fields at call time and the amount
     * from the parameter. The paybill is trimmed, and all values are concatenated directly into
     * the JSON text.
     */
    private void sendTransfer(String source_account_no, String dest_account_no, String amount) {
        String hashedDevice = Prefs.getString("DEVICE_ID", null);
        // A new progress dialog is shown here, and the callback dismisses it first.
        showProgressDialog();
        ApiClient.postRequestWithToken(this, ApiClient.transferToBankPath, "{\n  \"authorization_credentials\": {\n    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n    \"device_id\": \"" + hashedDevice + "\",\n    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() +"\"\n  },\n  \"msisdn\": \"" +  AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n  \"paybill_no\": \"" + paybillNo.trim() + "\",\n  \"dest_account_no\": \"" + destinationAccount.getText().toString() + "\",\n  \"source_account_no\": \"" + accountFrom.getText().toString() + "\",\n  \"amount\": \"" + amount.toString() + "\",\n   \"company_id\": \""+AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")+"\"\n" + "}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    // isNull is true for a missing or JSON-null error key, which counts as
                    // success. The amount is then cleared, so an immediate repeat send fails the
                    // empty-field check.
                    if (object.isNull("error")){
                        AppUtils.showFinishableAlert(TransferToBank.this,"Success","Funds Transfer request is being processed",true);
                        TransferToBank.this.amount.setText(null);
                    } else if (object.getString("error").equals("You have a Pending Transaction. Kindly wait for it to complete first before retrying.")) {
                        AppUtils.showFinishableAlert(TransferToBank.this,"Pending","You have a Pending Transaction, Kindly wait for it to complete first before retrying.",true);
                    } else {
                        String responseString = object.getString("error");
                        AppUtils.showAlertDialog(TransferToBank.this,"Alert!",""+responseString);
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object lands here and is reported to the user as
                    // a lost connection.
                    e.printStackTrace();
                    AppUtils.showAlertDialog(TransferToBank.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                }
            }
        });
    }

    void showProgressDialog() {
        // Each call creates a new dialog and overwrites the field, so a later dismiss affects only
        // the latest one. The dialog is cancelable, so the user can close it before the reply
        // arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Sending request, please wait..");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

}
