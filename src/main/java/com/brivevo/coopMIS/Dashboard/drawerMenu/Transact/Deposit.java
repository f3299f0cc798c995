/*
 * Lists the member's active loans and shows M-Pesa paybill steps for the loan picked. onCreate
 * sends the loan request at once and fills the list from the reply. onLoanSelected forwards the
 * chosen loan number to showPaymentSteps, which writes the steps with the sacco's paybill setting
 * as the business number. Nothing is posted when a loan is chosen; the member pays outside the
 * app.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevo.coopMIS.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.LoanAccountAdapter;
import unnamed.LoanInfo;
import unnamed.Prefs;
import unnamed.UserDetails;

/**
 * Loan repayment by M-Pesa paybill, for saccos without in-app repayment or STK push: lists the
 * member's active loans (getActiveLoansPath: msisdn, corporate_no, company_id) and shows the paybill
 * steps for the chosen one, with the sacco's paybill number (setting "corporate_no2") as business
 * number and the loan number as account.
 */
public class Deposit extends AppCompatActivity {

    /**
     * Set in onCreate; stepsText stays unused until a loan is chosen.
     */
    RecyclerView loansList;
    ProgressBar progressBar;
    TextView stepsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs is opened before the body is built, because credentials() reads Prefs.
        Prefs.init(getApplicationContext());
        setContentView(R.layout.activity_deposit);
        loansList = (RecyclerView) findViewById(R.id.mRecyclerView);
        loansList.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        stepsText = (TextView) findViewById(R.id.tv_steps);

        // The msisdn comes from the session's member record, and the corporate number from
        // UserDetails.currentSession.
        String content = "{\n" +
                "  \"authorization_credentials\": " + ApiClient.credentials() + ",\n" +
                "  \"msisdn\": " + JSONObject.quote(AppSession.getInstance().getMemberRecord().getMsisdn()) + ",\n" +
                "  \"corporate_no\": " + JSONObject.quote(UserDetails.currentSession) + ",\n" +
                "  \"company_id\": " + JSONObject.quote(AppUtils.SettingsStore.getSetting(this, "companyId")) + "\n" +
                "}";
        ApiClient.postRequestWithToken(this, ApiClient.getActiveLoansPath, content, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden before parsing, so it also disappears when parsing
                // fails.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // A refusal shows the server's error text and leaves the list empty.
                    if (!responseObject.getBoolean("is_successful")) {
                        AppUtils.showAlertDialog(Deposit.this, "Error", responseObject.getString("error"));
                        return;
                    }
                    JSONArray activeLoans = responseObject.getJSONArray("active_loans");
                    // An empty array only raises an alert; the code then falls through and sets an
                    // adapter with no rows.
                    if (activeLoans.length() < 1) {
                        AppUtils.showAlertDialog(Deposit.this, "Attention", "You have no active loans");
                    }
                    List<LoanInfo> loans = new ArrayList<>();
                    // Every entry must carry loan_no, product_type and amount_payable as strings.
                    // One missing key throws JSONException, which skips setAdapter for the whole
                    // list.
                    for (int i = 0; i < activeLoans.length(); i++) {
                        JSONObject loan = activeLoans.getJSONObject(i);
                        loans.add(new LoanInfo(loan.getString("loan_no"), loan.getString("product_type"), loan.getString("amount_payable")));
                    }
                    // A new adapter replaces any earlier one each time a reply is handled.
                    loansList.setAdapter(new LoanAccountAdapter(Deposit.this, loans, "loan_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only loanNumber is used; the other three arguments are ignored.
     */
    public void onLoanSelected(String category, String unused, String loanNumber, String loanType) {
        showPaymentSteps(loanNumber);
    }

    /**
     * The paybill number is read from the "corporate_no2" setting on every call, so a changed
     * setting shows up the next time a loan is picked.
     */
    public void showPaymentSteps(String reference) {
        stepsText.setText("1. Go to the M-Pesa menu\n" +
                "2. Select Lipa na M-Pesa, then Pay Bill\n" +
                "3. Enter business number " + AppUtils.SettingsStore.getSetting(this, "corporate_no2") + "\n" +
                "4. Enter account number " + reference + "\n" +
                "5. Enter the amount\n" +
                "6. Enter your M-Pesa PIN and send");
        // Each call overwrites the previous steps, so only the latest loan's account number is
        // shown.
        stepsText.setVisibility(View.VISIBLE);
    }
}
