/*
 * Shows a member's balances, mini-statement, list of accounts and next-of-kin allocations, each
 * fetched from an API with a hand-built JSON packet that carries the session token, API key,
 * device id, phone number, corporate number and company id. The option extra decides at start
 * which loads run and which views are hidden. Each reply callback parses the JSON and hands a list
 * to a show method or sets an adapter directly, replacing the adapter each time. A floating button
 * opens a dialog whose radio clicks set selectedOption, and its Okay button runs the loads for
 * that choice. Balance and account loads need the READ_PHONE_STATE permission.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.account;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.bilibili.magicasakura.widgets.TintTextView;
import com.brivevo.coopMIS.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UserDetails;
import unnamed.AccountItem;
import unnamed.ValuePair;
import unnamed.AppSession;
import unnamed.DetailItem;
import unnamed.Transaction;
import unnamed.Prefs;
import unnamed.AppUtils;
import unnamed.AllAccountAdapter;
import unnamed.BalanceAdapter;
import unnamed.AccountActivityAdapter;
import unnamed.PersonShareAdapter2;

public class MyAccount extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "MyAccount";

    /**
     * Static, so every new instance overwrites this and the other static views in initViews, and
     * code elsewhere sees the views of the most recent instance.
     */
    public static RecyclerView transactionsList;
    /**
     * Also reassigned to the next-of-kin adapter by loadNextOfKin, so it points at whichever of
     * the two lists was filled last.
     */
    RecyclerView.Adapter statementAdapter;

    RecyclerView balanceList;
    RecyclerView.Adapter balanceAdapter;

    RecyclerView accountsList, nextOfKinList;
    RecyclerView.Adapter accountsAdapter;

    RelativeLayout balanceHolder;
    TextView titleText;
    LinearLayout emptyMiniStatementLayout;
    public static TextView accountNoText, balanceText;

    public static FloatingActionMenu fabMenu;
    FloatingActionButton enableButton;

    ProgressBar balanceProgress, miniStatementProgress;

    TintTextView balanceTitle;
    RadioButton miniStatementRadio, nextOfKinRadio;
    private int requestCode = 1020;

    RadioButton enableBalanceRadio, enableAllRadio, enableMiniStatementRadio;
    /**
     * Starts as nothing, is changed only by onRadioButtonClicked, and is read by enableSelected
     * when the dialog's Okay is pressed.
     */
    String selectedOption = "nothing";

    /**
     * Same status bar and recents colouring as in ProductDetails, and only on API 21 and above.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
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
        // Must run before any packet is built, because the loaders read DEVICE_ID from Prefs.
        Prefs.init(getApplicationContext());
        setContentView(R.layout.dash_my_account);

        // May be null when the caller sets no option, which takes the else branch below.
        String option = getIntent().getStringExtra("option");

        TextView activeSacco = (TextView) findViewById(R.id.activeSacco);
        titleText = (TextView) findViewById(R.id.tv_title);
        String name = AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name");
        activeSacco.setText(name);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        // Must come before setupEnableButton and the switch, since both use fields that initViews
        // assigns.
        initViews();

        setupEnableButton();

        // ministatement hides the balance area and both radios, then loads the statement and
        // accounts. balance hides the radios and loads balances and accounts. msaccobalance hides
        // the radios and loads nothing. Any other non-null value loads only accounts, and a null
        // option loads balances and accounts.
        if (option != null) {
            switch (option) {
                case "ministatement":
                    titleText.setText("Mini-Statement");
                    miniStatementRadio.setVisibility(View.GONE);
                    balanceTitle.setVisibility(View.GONE);
                    balanceHolder.setVisibility(View.GONE);
                    nextOfKinRadio.setVisibility(View.GONE);

                    // The member number is sent as the account number for the first statement.
                    loadMiniStatement(AppSession.getInstance().getMemberRecord().getMemberNumber());
                    loadAccounts();
                    break;
                case "balance":
                    titleText.setText("Balance");
                    miniStatementRadio.setVisibility(View.GONE);
                    nextOfKinRadio.setVisibility(View.GONE);

                    loadBalance();
                    loadAccounts();
                    break;
                case "msaccobalance":
                    miniStatementRadio.setVisibility(View.GONE);
                    nextOfKinRadio.setVisibility(View.GONE);
                    break;
                default:
                    loadAccounts();
                    break;
            }
        } else {
            loadBalance();
            loadAccounts();
        }
    }

    /**
     * Binds the views and shows the member number as the account number. The transaction and
     * next-of-kin lists scroll vertically, while the balance and account lists scroll
     * horizontally. It then wires the two radios that switch between the statement and next-of-kin
     * views.
     */
    private void initViews() {
        enableButton = (FloatingActionButton) findViewById(R.id.enable);
        fabMenu = (FloatingActionMenu) findViewById(R.id.fab);
        accountNoText = (TextView) findViewById(R.id.account_no);
        balanceText = (TextView) findViewById(R.id.balance);
        balanceTitle = (TintTextView) findViewById(R.id.tv_balance_title);
        balanceHolder = (RelativeLayout) findViewById(R.id.rv_balance_holder);
        emptyMiniStatementLayout = (LinearLayout) findViewById(R.id.layout_empty_ministatement);
        balanceProgress = (ProgressBar) findViewById(R.id.progressbarBalance);
        miniStatementProgress = (ProgressBar) findViewById(R.id.progressbarMiniStatement);

        accountNoText.setText(AppSession.getInstance().getMemberRecord().getMemberNumber());

        transactionsList = (RecyclerView) findViewById(R.id.mRecyclerView);
        transactionsList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        transactionsList.setLayoutManager(mLayoutManager);

        nextOfKinList = (RecyclerView) findViewById(R.id.mRecyclerViewN);
        nextOfKinList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
        nextOfKinList.setLayoutManager(mLayoutManager1);

        balanceList = (RecyclerView) findViewById(R.id.recyclerView);
        balanceList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        balanceList.setLayoutManager(layoutManager);

        accountsList = (RecyclerView) findViewById(R.id.recyclerViewA);
        accountsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        accountsList.setLayoutManager(layoutManager2);

        miniStatementRadio = (RadioButton) findViewById(R.id.radio_mini_statement);
        miniStatementRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the mini-statement radio shows both the transactions and accounts
                // lists; unchecking it hides them.
                transactionsList.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                accountsList.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        nextOfKinRadio = (RadioButton) findViewById(R.id.radio_next_of_kin);
        nextOfKinRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the reverse of the mini-statement radio, and every time it is checked a
                // fresh next-of-kin request is sent.
                transactionsList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                accountsList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                if (isChecked) {
                    loadNextOfKin();
                }
            }
        });

        // The next-of-kin radio is made visible only when the current session equals this fixed
        // value; otherwise it keeps its layout visibility.
        if (UserDetails.currentSession.equalsIgnoreCase("892801")) {
            nextOfKinRadio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new adapter on every call, replacing any list shown before.
     */
    public void showAccounts(List<AccountItem> accounts) {
        accountsAdapter = new AllAccountAdapter(this, accounts);
        accountsList.setAdapter(accountsAdapter);
    }

    public void showTransactions(List<Transaction> transactions) {
        statementAdapter = new AccountActivityAdapter(this, transactions);
        transactionsList.setAdapter(statementAdapter);
    }

    private void setupEnableButton() {
        enableButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reacts only to the enable button; clicks from other views routed here are ignored.
        if (v == enableButton) {
            showEnableDialog(this);
        }
    }

    /**
     * Shows the balance progress bar, then checks READ_PHONE_STATE. Without the permission it
     * hides the bar, asks for it with request code 0 and returns without sending anything. With
     * the permission it posts the packet to the balance path.
     */
    private void loadBalance() {
        TelephonyManager tMgr = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        balanceProgress.setVisibility(View.VISIBLE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            balanceProgress.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            return;
        }

        // Values are joined in as raw text, and a DEVICE_ID missing from Prefs is written by Java
        // string joining as the text null inside the quotes.
        String packet = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getBalanceEnquiryPath, packet, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String s) {
                balanceProgress.setVisibility(View.GONE);
                try {
                    List<ValuePair> balances = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getBoolean("is_successful")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("balance");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each balance entry is turned into text and split on colons. For
                            // example, "Savings:1500" becomes the pair Savings and 1500, an entry
                            // with no colon is dropped, and "A:1:2" keeps only A and 1.
                            String[] details = jsonArray.get(i).toString().split(":");
                            if (details.length > 1)
                                balances.add(new ValuePair(details[0], details[1]));
                        }
                        showBalances(balances);
                    } else {
                        // On failure the server's error field is shown; the progress bar was
                        // already hidden above.
                        AppUtils.showAlertDialog(MyAccount.this, "", jsonObject.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showBalances(List<ValuePair> balances) {
        balanceAdapter = new BalanceAdapter(getApplicationContext(), balances);
        balanceList.setAdapter(balanceAdapter);
    }

    /**
     * Hides the empty placeholder and shows the statement progress bar, then posts the packet with
     * the given account number. It is called with the member number, or with the account number
     * picked through loadAccount.
     */
    private void loadMiniStatement(final String accountNo) {
        emptyMiniStatementLayout.setVisibility(View.GONE);
        miniStatementProgress.setVisibility(View.VISIBLE);

        String packet = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "   \"corporate_no\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + "\",\n" +
                "   \"account_number\": \"" + accountNo + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getMiniStatementPath, packet, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String s) {
                miniStatementProgress.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getBoolean("is_successful")) {
                        List<Transaction> transactions = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("transactions");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jb = jsonArray.getJSONObject(i);
                                // getInt drops any fraction, so an amount of 1500.75 is shown as
                                // 1500.
                                Transaction transaction = new Transaction(jb.getString("posting_date"), jb.getString("description"), jb.getInt("amount"));
                                String date = jb.getString("posting_date");
                                transactions.add(transaction);

                            }
                        }
                        showTransactions(transactions);
                        // The placeholder appears only after a successful reply with no
                        // transactions; a failed or unreadable reply leaves it hidden.
                        emptyMiniStatementLayout.setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        AppUtils.showAlertDialog(MyAccount.this, "", jsonObject.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inflates the alert_enable view and keeps its three radios in fields, which are replaced each
     * time the dialog opens. Okay runs enableSelected. Cancel shows a toast and finishes the
     * activity. Because the dialog cannot be cancelled, back and outside taps do not close it, so
     * the user must press a button.
     */
    public void showEnableDialog(Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(c);

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout

        View myview = inflater.inflate(R.layout.alert_enable, null);
        enableBalanceRadio = (RadioButton) myview.findViewById(R.id.radio_enable_balance);
        enableAllRadio = (RadioButton) myview.findViewById(R.id.radio_enable_all);
        enableMiniStatementRadio = (RadioButton) myview.findViewById(R.id.radio_enable_ministatements);

        builder.setView(myview);

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                enableSelected();
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cancelled), Toast.LENGTH_LONG).show();
                finish();
            }
        });
        builder.setCancelable(false);

        builder.show();

    }

    /**
     * Only a click that leaves a button checked changes selectedOption, and an id outside the
     * three cases leaves it as it was.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_enable_all:
                if (checked)
                    selectedOption = "all";
                break;
            case R.id.radio_enable_balance:
                if (checked)
                    selectedOption = "balance";
                break;
            case R.id.radio_enable_ministatements:
                if (checked)
                    selectedOption = "ministatement";
                break;

        }
    }

    /**
     * The checks run in sequence, so with nothing selected the activity is finished and none of
     * the later branches match. all starts both the balance and the statement loads.
     */
    public void enableSelected() {
        if (selectedOption.equalsIgnoreCase("nothing")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing), Toast.LENGTH_LONG).show();
            finish();
        }

        if (selectedOption.equalsIgnoreCase("balance")) {
            loadBalance();
        }

        if (selectedOption.equalsIgnoreCase("ministatement")) {
            loadMiniStatement(AppSession.getInstance().getMemberRecord().getMemberNumber());
        }

        if (selectedOption.equalsIgnoreCase("all")) {
            loadBalance();
            loadMiniStatement(AppSession.getInstance().getMemberRecord().getMemberNumber());
        }
    }

    /**
     * Returns silently without READ_PHONE_STATE and shows no progress either way. Unlike the other
     * loaders, it takes the device id from the telephony service instead of Prefs.
     */
    public void loadAccounts() {
        TelephonyManager tMgr = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String packet = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + tMgr.getDeviceId() + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "   \"corporate_no\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getAllAccountsPath, packet, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(String s) {

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // Compares the text form of is_successful, so both the boolean true and the
                    // string "true" pass. Any other value shows nothing and no message.
                    if (jsonObject.getString("is_successful").equalsIgnoreCase("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Accounts");
                        List<AccountItem> accounts = new ArrayList<>();
                        JSONObject jb;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jb = jsonArray.getJSONObject(i);
                            // The account number is the item's key and the account name becomes
                            // its value.
                            AccountItem account = new AccountItem(jb.getString("AccountNumber"));
                            account.setValue(jb.getString("AccountName"));
                            accounts.add(account);
                        }
                        showAccounts(accounts);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps only the text before the first colon. For example, "12345:Savings" loads "12345",
     * while a value with no colon is used whole.
     */
    public void loadAccount(String selectedAccount) {
        if (selectedAccount.contains(":"))
            loadMiniStatement(selectedAccount.split(":")[0]);
        else
            loadMiniStatement(selectedAccount);
    }

    /**
     * Reuses the statement progress bar and sends the current session as the corporate number
     * instead of the default_account setting. Each entry becomes a DetailItem of the name, the
     * allocation with a percent sign appended (so "25" becomes "25%"), and a single space.
     */
    private void loadNextOfKin() {
        miniStatementProgress.setVisibility(View.VISIBLE);

        String packet = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "   \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, ApiClient.getNextOfKinPath, packet, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String s) {
                miniStatementProgress.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // A reply that is not successful leaves the list unchanged and hides the
                    // progress bar without any message.
                    if (jsonObject.getString("is_successful").equalsIgnoreCase("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("next_of_kins");
                        List<DetailItem> nextOfKins = new ArrayList<>();
                        JSONObject jb;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jb = jsonArray.getJSONObject(i);
                            nextOfKins.add(new DetailItem(jb.getString("name"), jb.getString("allocation") + "%", " "));
                        }
                        statementAdapter = new PersonShareAdapter2(MyAccount.this.getApplicationContext(), nextOfKins);
                        nextOfKinList.setAdapter(statementAdapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
