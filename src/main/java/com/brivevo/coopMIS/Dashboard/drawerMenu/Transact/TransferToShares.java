/*
 * Screen for moving money from a chosen source account to a typed destination account. Tapping the
 * source field opens a picker dialog; its list comes from the active-accounts endpoint and is
 * shown through AccountAdapter. The public setSelectedAccount writes a chosen account into that
 * field, and nothing in this class calls it. Send runs a chain of callbacks: check the fields,
 * fetch the balance, compare it with the amount, confirm the PIN, then post the transfer. On
 * success the two account numbers are kept in fields and showSuccess replaces the whole screen
 * with a success layout.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.bilibili.magicasakura.widgets.TintButton;
import com.brivevo.coopMIS.R;

import java.math.BigDecimal;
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

public class TransferToShares extends AppCompatActivity implements View.OnClickListener {
    /**
     * Page spinner shown while the balance lookup and the transfer request run, and hidden again
     * in each callback.
     */
    ProgressBar progressBar;
    TextView accountNoText;
    /**
     * fromAccount and toAccount are set only after a successful transfer, just before showSuccess
     * reads them.
     */
    String fromAccount;
    String toAccount;
    EditText destinationAccountInput;
    EditText amountInput;
    /**
     * Holds the source account number. It is filled through setSelectedAccount, and tapping it
     * opens the account picker.
     */
    EditText selectInput;
    protected TintButton sendButton;
    protected TintButton cancelButton;
    /**
     * accountsRecycler and dialogProgress are reassigned each time the picker opens, so
     * loadAccounts and showAccounts always work on the latest dialog's views.
     */
    RecyclerView accountsRecycler;
    ProgressBar dialogProgress;

    public TransferToShares() {
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The window and task-description calls used here exist only from API 21, so older devices
        // keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // setStatusBarColor has an effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // FLAG_TRANSLUCENT_STATUS is cleared because a translucent status bar would ignore
            // the colour set next.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // The task description has no label or icon, only the theme's colorPrimary, which
            // colours this screen's entry in the recent-tasks list.
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            this.setTaskDescription(taskDescription);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs is initialised before any later read of DEVICE_ID in loadAccounts or
        // transferFunds.
        Prefs.init(getApplicationContext());
        setContentView(R.layout.transfer_to_shares);
        TextView textView = findViewById(R.id.activeSacco);
        textView.setText(R.string.transfer_to_deposit_);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is cleared so the activeSacco text view serves as the only heading.
        getSupportActionBar().setTitle(null);
        // initViews must run before setListeners, because the listeners are attached to the fields
        // that initViews assigns.
        initViews();
        setListeners();
    }

    private void initViews() {
        destinationAccountInput = findViewById(R.id.destination_account);
        cancelButton = findViewById(R.id.button_cancel);
        sendButton = findViewById(R.id.button_send);
        amountInput = findViewById(R.id.ed_amount);
        amountInput.clearFocus();
        selectInput = findViewById(R.id.select);
        accountNoText = findViewById(R.id.account_no);
        progressBar = findViewById(R.id.progressbar1);
    }

    private void setListeners() {
        selectInput.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Cancel closes the screen, send starts validation
        // and the source field opens the picker.
        switch (v.getId()) {
            case R.id.button_cancel:
                finish();
                break;
            case R.id.ed_phone_number:
                break;
            case R.id.button_send:
                validateAndTransfer();
                break;
            case R.id.select:
                showAccountPicker();
                break;
            default:
                break;
        }

    }

    /**
     * Order of steps: require the three fields, fetch the balance of the picked account, compare it
     * with the amount, confirm the PIN, then transfer. Each step runs only from the callback of
     * the one before.
     */
    private void validateAndTransfer() {

        AppUtils.hideKeyboard(this);
        // matches("") is true only for empty text, so a field holding just spaces passes this
        // check.
        if (selectInput.getText().toString().matches("") || destinationAccountInput.getText().toString().matches("") || amountInput.getText().toString().matches("")) {
            AppUtils.showAlertDialog(this, "Empty Fields", "Some Field's are empty");
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The balance is requested for the typed source account, and the callback receives it
            // as text in data.
            ApiClient.getAccountBalance(this, selectInput.getText().toString(), new PinCallback() {
                @Override
                public void onPinConfirmed(String data) {
                    progressBar.setVisibility(View.GONE);
                    // The amount and the returned balance are compared as doubles; text that does
                    // not parse is refused with a message. An amount equal to the balance is allowed.
                    final double amount, balance;
                    try {
                        amount = Double.parseDouble(amountInput.getText().toString());
                        balance = Double.parseDouble(data);
                    } catch (NumberFormatException e) {
                        AppUtils.showAlertDialog(TransferToShares.this, "Invalid Amount", "Please enter a valid amount");
                        return;
                    }
                    if (amount > balance) {
                        // Only the first word of the member name is used, in title case. For
                        // example, "JANE W DOE" gives "JANE", which becomes "Jane".
                        String name = AppSession.getInstance().getMemberRecord().getMemberName().split("\\s+")[0];
                        String Name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
                        AppUtils.showAlertDialog(TransferToShares.this, "Insufficient funds", "Hi " + Name + " you have insufficient funds in your account");
                    } else {

                        AppUtils.confirmPin(TransferToShares.this, new PinCallback() {
                            @Override
                            public void onPinConfirmed(String data) {
                                // The transfer is sent only when the PIN callback returns "true",
                                // in any letter case. Any other result ends the chain silently.
                                if (data.equalsIgnoreCase("true")) {
                                    // The three fields are read again at this moment, when the PIN
                                    // is confirmed.
                                    transferFunds(selectInput.getText().toString(), destinationAccountInput.getText().toString(), amountInput.getText().toString());
                                }
                            }
                        });

                    }
                }
            });

        }

    }

    /**
     * Builds a dialog from the alert layout, keeps its list and spinner in fields, shows it and
     * then starts loading. Each call builds a new dialog.
     */
    public void showAccountPicker() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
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
        // Loading starts after show, so the dialog's spinner is visible while the request runs.
        loadAccounts();
    }

    private void loadAccounts() {
        dialogProgress.setVisibility(View.VISIBLE);
        // The body is built by string concatenation, with session values inserted into the quotes
        // as they are, without escaping.
        String data = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\":\" " + UserDetails.currentSession + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getActiveFosaAccountsPath, data, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String data) {
                dialogProgress.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(data);
                    JSONArray accountJSONArray = object.getJSONArray("accounts");
                    List<UserDetails> accounts = new ArrayList<>();

                    // An empty array only adds a toast. The empty list is still passed on, so the
                    // picker stays open with no rows.
                    if (accountJSONArray.length() < 1) {
                        AppUtils.showToast(TransferToShares.this, "No account found");
                    }
                    for (int i = 0; i < accountJSONArray.length(); i++) {
                        JSONObject accountJSONObject = accountJSONArray.getJSONObject(i);
                        UserDetails userDetails = new UserDetails(accountJSONObject.getString("AccountNo"));
                        userDetails.setAccountName(accountJSONObject.getString("account_name"));
                        accounts.add(userDetails);
                        // Each parsed account is also handed to AppSession.setAccountStore, in
                        // array order.
                        AppSession.getInstance().setAccountStore(userDetails);
                    }

                    showAccounts(accounts);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    private void showAccounts(List<UserDetails> accounts) {
        // A new adapter is built on every load, with this activity passed in along with the list.
        AccountAdapter adapter = new AccountAdapter(this, accounts);
        accountsRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        accountsRecycler.setAdapter(adapter);
        accountsRecycler.setHasFixedSize(false);
    }

    public void setSelectedAccount(String account) {
        // The account text is written into the source field exactly as given.
        selectInput.setText(account);
    }



    private void transferFunds(String sourceAccount , String destinationAccount , String amount) {
        String deviceId = Prefs.getString("DEVICE_ID", null);
        String transaction = "";
        // transaction_type is "2" only when the session's corporate number equals this one
        // literal; every other session sends "1".
        if(UserDetails.currentSession.equals("878517")){
         transaction = "2";
        }else {
            transaction = "1";
        }
        // The amount is parsed again and inserted into the JSON unquoted, as a number. For
        // example, "2.5E2" is sent as 250 and "100.50" stays 100.50.
        String amountValue = new BigDecimal(amount.trim()).toPlainString();
        progressBar.setVisibility(View.VISIBLE);

        // Only the two account numbers pass through JSONObject.quote, which adds quotes and
        // escapes them. reference is always "TF".
        String data = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + deviceId + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "  \"reference\": \"TF\",\n" +
                "  \"acc_from\": " + JSONObject.quote(sourceAccount) + ",\n" +
                "  \"acc_to\": " + JSONObject.quote(destinationAccount) + ",\n" +
                "  \"transaction_type\": \"" + transaction + "\",\n" +
                "  \"amount\": " + amountValue + ",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";



        ApiClient.postRequestWithToken(TransferToShares.this, ApiClient.fundsTransferPath,
                data, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String data) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // org.json's getString turns a boolean true into "true", so a string
                            // or a boolean flag both pass the check below.
                            String success = jsonObject.getString("is_successful");
                            if (success.equalsIgnoreCase("true")) {
                                // The accounts are saved before showSuccess, because the success
                                // layout reads them from these fields.
                                fromAccount = sourceAccount;
                                toAccount = destinationAccount;
                                showSuccess();

                            } else {
                                // A failed response must carry an "error" key; if it does not,
                                // getString throws and only the stack trace is printed.
                                String error = jsonObject.getString("error");
                                AppUtils.showAlertDialog(TransferToShares.this, "Alert!", error);
                                // The form is cleared for a new attempt; the alert stays up.
                                amountInput.setText("");
                                accountNoText.setText("");
                                selectInput.setText("");
                                destinationAccountInput.setText("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void showSuccess() {
        // Replaces the whole form. amountInput still refers to the old EditText, which keeps the
        // entered amount for the message below.
        setContentView(R.layout.success_layout);

        Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        ImageView image = findViewById(R.id.iv_success);
        image.setAnimation(ani);
        TextView successMessageTV = findViewById(R.id.tv_success_message);
        Button doneBtn = findViewById(R.id.btn_success_done);
        TextView fromAccountNumber = findViewById(R.id.tv_success_param1);
        TextView toAccountNumber = findViewById(R.id.tv_success_param2);
        TextView title_loan = findViewById(R.id.tv_title_loan);
        TextView title_loanNumber = findViewById(R.id.tv_title_loanNumber);

        // For example, an entered "500" gives "Transfer request of KES 500 has been submitted
        // Successfully".
        successMessageTV.setText("Transfer request of KES " + amountInput.getText().toString() + " has been submitted Successfully");
        title_loan.setText("From Account Number");
        title_loanNumber.setText("To Account Number");
        fromAccountNumber.setText(fromAccount);
        toAccountNumber.setText(toAccount);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done closes the activity, so no new transfer can start from the success screen.
                finish();
            }
        });
    }
}
