/*
 * Computes the monthly and total repayments for a loan from an amount, a number of months and the
 * interest rate of a chosen loan type. Loan types are fetched from the server at start, and again
 * when the chooser dialog opens with none cached. Each reply refills the loanTypes list and
 * refreshes whichever RecyclerView loanTypesList points at. selectLoanType stores the chosen rate
 * in interestRate and displays it. Text watchers on the amount, the period and the displayed rate
 * rerun calculatePayment whenever all three values are non-blank; otherwise they reset the two
 * result views.
 */
package com.brivevo.coopMIS.Dashboard;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import unnamed.AccountAdapter;
import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.UserDetails;

public class LoanCalc extends AppCompatActivity {
    EditText amountInput,periodInput;
    TextView monthlyPaymentView,totalPaymentView,searchInterestView,loanNameView,loanInterestView,calcView;
    ProgressBar loanTypeProgressBar,dialogProgressBar;
    RecyclerView loanTypesList;
    /**
     * Percent rate as text, empty until a loan type is picked; every check treats empty as no rate
     * yet and skips the calculation.
     */
    String interestRate = "";
    /**
     * Shown in both result views by most of the blank-input branches.
     */
    String zeroText = "BWP: 0.0";
    String currencyPrefix = "BWP ";
    /**
     * Filled only by fetch replies and cleared just before each refill, so a new reply replaces
     * old entries instead of appending to them.
     */
    List<UserDetails> loanTypes = new ArrayList<>();

    @Override
    public void onPostCreate(@Nullable Bundle state) {
        super.onPostCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_calc);




        Toolbar toolbar = this.findViewById(R.id.toolbar);

        // get and set titles
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getResources().getText(R.string.ushuru_loan));


        setSupportActionBar(toolbar);
        final ActionBar actionBar =getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        amountInput = findViewById(R.id.ed_loan_amount);
        periodInput = findViewById(R.id.ed_loan_period);
        monthlyPaymentView = findViewById(R.id.tv_monthly_payment);
        totalPaymentView = findViewById(R.id.tv_total_payment);
        // At this point the field holds the activity layout's list; showLoanTypeDialog later
        // points it at the dialog's list.
        loanTypesList = findViewById(R.id.recyclerView);
        searchInterestView = findViewById(R.id.tv_search_interest);
        loanInterestView = findViewById(R.id.tv_loan_interest);
        loanNameView = findViewById(R.id.tv_loan_name);
        loanTypeProgressBar = findViewById(R.id.pb_loantype);
        calcView = findViewById(R.id.tv_calc);
        searchInterestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoanTypeDialog();
            }
        });

        // Prefetching here lets the dialog reuse the cached types if the reply arrives before the
        // dialog is opened.
        fetchLoanTypes(loanTypeProgressBar);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields are read directly rather than through s, so an edit to either one is
                // combined with the current value of the other.
                if (!amountInput.getText().toString().trim().equalsIgnoreCase("") && !interestRate.trim().equalsIgnoreCase("") && !periodInput.getText().toString().trim().equalsIgnoreCase("")) {
                    calculatePayment(amountInput.getText().toString().trim(), interestRate, periodInput.getText().toString().trim());
                } else {
                    totalPaymentView.setText(zeroText);
                    monthlyPaymentView.setText(zeroText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        periodInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!amountInput.getText().toString().trim().equalsIgnoreCase("") && !interestRate.trim().equalsIgnoreCase("") && !periodInput.getText().toString().trim().equalsIgnoreCase("")) {
                    calculatePayment(amountInput.getText().toString().trim(), interestRate.trim(), periodInput.getText().toString().trim());
                } else {
                    totalPaymentView.setText(currencyPrefix);
                    monthlyPaymentView.setText(currencyPrefix);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Fires when selectLoanType writes the rate text, so picking a type also recalculates
        // through this watcher.
        loanInterestView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!amountInput.getText().toString().trim().equalsIgnoreCase("") && !interestRate.trim().equalsIgnoreCase("") && !periodInput.getText().toString().trim().equalsIgnoreCase("")) {
                    calculatePayment(amountInput.getText().toString().trim(), interestRate.trim(), periodInput.getText().toString().trim());
                } else {
                    totalPaymentView.setText(zeroText);
                    monthlyPaymentView.setText(zeroText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    private void calculatePayment(String amount, String interestString, String period){
        try{
            // Convert to required types
            double principalAmount = Double.parseDouble(amount);
            double interestPercent = Double.parseDouble(interestString);
            // The same fraction serves as the rate for each month: amount 1000, rate "1" and
            // period "12" give r = 0.01 and 1.01^-12 ≈ 0.88745, so the monthly payment is 10 /
            // 0.11255 ≈ 88.85 and the total is about 1066.19.
            interestPercent = interestPercent/100;
            double months = Double.parseDouble(period);
            double x = 1 + interestPercent;
            // Amortised instalment P·r / (1 − (1 + r)^−n), with n in months.
            double monthlyPayment = (principalAmount * interestPercent) / (1 - Math.pow(x, -months));
            double totalPayments = months * monthlyPayment;

            // Display values
            totalPaymentView.setText(currencyPrefix + String.format("%.2f",totalPayments));
            monthlyPaymentView.setText(currencyPrefix + String.format("%.2f",monthlyPayment));
        }catch (Exception e){

        }
    }

    public void showLoanTypeDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.alert, null);
        // Repointing the field makes both later fetch replies and populateLoanTypes act on the
        // list inside this dialog.
        loanTypesList = dialogLayout.findViewById(R.id.recyclerView);
        dialogProgressBar = dialogLayout.findViewById(R.id.progressbar);
        alertDialogBuilder.setView(dialogLayout);

        alertDialogBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is shown before its list is bound; the views were found in the inflated
        // layout, so they can still be filled afterwards.
        alertDialogBuilder.show();
        // Cached loan types are reused. Otherwise a fetch starts and the list is bound while still
        // empty; the reply fills it and tells the dialog's list.
        if (loanTypes.size() > 0){
            populateLoanTypes(loanTypes);
        }else{
            fetchLoanTypes(dialogProgressBar);
            populateLoanTypes(loanTypes);
        }

    }

    /**
     * The progress bar is a parameter so that the startup fetch and the dialog's fetch each show
     * their own indicator.
     */
    private void fetchLoanTypes(final ProgressBar progressBar) {
        // With no stored id, the string concatenation below writes the text null into the request.
        String deviceId = Prefs.getString("DEVICE_ID",null);

        progressBar.setVisibility(View.VISIBLE);

        // The body is built by concatenation; corporate_no is inserted unquoted, while every other
        // value is wrapped in quotes.
        ApiClient.postRequestWithToken(LoanCalc.this, ApiClient.getLoanTypesPath, "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \""+ AppSession.getInstance().getTokenStore().getApiKey() +"\",\n" +
                "    \"device_id\": \"" + deviceId + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": "+ AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account") +",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(),"companyId")+ "\"\n" +
                "}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so the indicator also disappears when the reply fails to
                // parse.
                progressBar.setVisibility(View.GONE);
                try {

                    JSONObject responseJson;
                    JSONArray loanAccounts;
                    responseJson = new JSONObject(response);
                    // A missing or non-array "loan_types" throws here, before clear runs, so the
                    // cached types are kept.
                    loanAccounts = responseJson.getJSONArray("loan_types");
                    loanTypes.clear();
                    for (int i = 0; i < loanAccounts.length(); i++) {

                        // Each element is turned back into its JSON text for the UserDetails
                        // constructor, and each one is also passed to setAccountStore in array
                        // order.
                        UserDetails accountDetails = new UserDetails(String.valueOf(loanAccounts.get(i)));
                        loanTypes.add(accountDetails);
                        AppSession.getInstance().setAccountStore(accountDetails);
                    }
                    // The adapter is null until populateLoanTypes has bound one; this class never
                    // binds the activity's own list.
                    if (loanTypesList.getAdapter() != null) {
                        loanTypesList.getAdapter().notifyDataSetChanged();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each call creates a new adapter; the parameter shadows the field, and both callers pass the
     * field list.
     */
    private void populateLoanTypes(List<UserDetails> loanTypes) {
        AccountAdapter loanTypesAdapter = new AccountAdapter(LoanCalc.this, loanTypes);
        loanTypesList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        loanTypesList.setAdapter(loanTypesAdapter);
        loanTypesList.setHasFixedSize(false);
    }
    /**
     * interestRate is set before the rate text, because setText triggers the loanInterestView
     * watcher, which reads interestRate; for example, interest "12" is shown as "12%".
     */
    public void selectLoanType(String interest, String loanname){
        this.interestRate = interest;
        loanNameView.setText(loanname);
        loanInterestView.setText(String.format("%s%%", interest));
        if(!amountInput.getText().toString().trim().equalsIgnoreCase("") && !interestRate.equalsIgnoreCase("") && !periodInput.getText().toString().trim().equalsIgnoreCase("")){
            calculatePayment(amountInput.getText().toString().trim(), interestRate.trim(),periodInput.getText().toString().trim());
        }else{
            totalPaymentView.setText(zeroText);
            monthlyPaymentView.setText(zeroText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up first runs the normal back handling and then also finishes this activity.
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

}
