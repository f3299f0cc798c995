/*
 * Fetches the member's wallet mini-statement and shows each transaction with its status. onCreate
 * builds the request and posts it at once. The reply is turned into TransactionInfo rows for
 * TransactionStatusAdapter. This request identifies the member by the phone number stored in
 * Prefs, not by the session's member record.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.brivevo.coopMIS.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.TransactionInfo;
import unnamed.TransactionStatusAdapter;
import unnamed.UserDetails;

/**
 * Wallet mini-statement: lists the wallet's transactions with their status.
 * Request: authorization_credentials, phone_number, sacco_id. Reply: transactions[] of
 * {reference, fee, account, date "yyyy-MM-dd HH:mm:ss", status}.
 */
public class ISWMinistatement extends AppCompatActivity {

    /**
     * Filled once, when the reply arrives.
     */
    RecyclerView transactionsList;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened first, because the body reads "REFINED_PHONE_NUMBER" and the device credentials
        // from Prefs.
        Prefs.init(getApplicationContext());
        setContentView(R.layout.activity_isw_ministatement);
        transactionsList = (RecyclerView) findViewById(R.id.mRecyclerView);
        transactionsList.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // sacco_id carries UserDetails.currentSession, the same value other screens send as
        // corporate_no.
        String content = "{\n" +
                "  \"authorization_credentials\": " + ApiClient.credentials() + ",\n" +
                "  \"phone_number\": " + JSONObject.quote(Prefs.getString("REFINED_PHONE_NUMBER", null)) + ",\n" +
                "  \"sacco_id\": " + JSONObject.quote(UserDetails.currentSession) + "\n" +
                "}";
        // postRequest is used directly; postRequestWithToken would behave the same, since it only
        // forwards here.
        ApiClient.postRequest(this, ApiClient.iswMiniStatementPath, content, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so a malformed reply still clears the spinner.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // A refusal, or an I/O failure that ApiClient turned into JSON, shows the
                    // error text and stops.
                    if (!responseObject.getBoolean("is_successful")) {
                        AppUtils.showAlertDialog(ISWMinistatement.this, "Error!", responseObject.getString("error"));
                        return;
                    }
                    JSONArray transactions = responseObject.getJSONArray("transactions");
                    List<TransactionInfo> items = new ArrayList<>();
                    // The constructor takes reference, fee, account, date and status in that
                    // order, each read as a string. A missing key on any item throws and skips
                    // setAdapter for the whole list.
                    for (int i = 0; i < transactions.length(); i++) {
                        JSONObject item = transactions.getJSONObject(i);
                        items.add(new TransactionInfo(item.getString("reference"), item.getString("fee"),
                                item.getString("account"), item.getString("date"), item.getString("status")));
                    }
                    transactionsList.setAdapter(new TransactionStatusAdapter(ISWMinistatement.this, items));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
