/*
 * Runs the wallet account menu. Its cards open a top-up dialog, a balance dialog or the
 * mini-statement screen. A top up is checked as a whole int and then posted with the device ID
 * from TelephonyManager, and the reply is reported by toast. The balance request is posted while
 * its dialog is being built, and the reply fills that dialog's text. Both the back button and
 * system back start the wallet home screen.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UserDetails;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;

public class InterswitchAccount extends AppCompatActivity implements View.OnClickListener {
Button backButton;
CardView topupCard,balanceCard,miniCard;

/**
 * Assigned just before show; the button listeners read them, which works because clicks can only
 * come after the dialog is shown.
 */
AlertDialog topupDialog,balanceDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interswitch_account);
        // Must run before showBalanceDialog reads the stored phone number and device ID.
        Prefs.init(getApplicationContext() );
        backButton=(Button)findViewById(R.id.backBtn);
        topupCard=(CardView)findViewById(R.id.topupCard);
        balanceCard=(CardView)findViewById(R.id.balanceCard);
        miniCard=(CardView)findViewById(R.id.miniCard);

        backButton.setOnClickListener(this);
        topupCard.setOnClickListener(this);
        balanceCard.setOnClickListener(this);
        miniCard.setOnClickListener(this);

    }

    private void showTopUpDialog(){

        View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_interswitch_topup,null);
        final EditText amountEt = (EditText) layoutView.findViewById(R.id.et_amount);
        Button btnSubmit = (Button) layoutView.findViewById(R.id.btn_submit);


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountEt.getText().toString();
                // Only empty text is caught here; text such as " " or "12.5" passes and is refused
                // by the parse in sendTopUp.
                if(amount.isEmpty()){
                    Toast.makeText(InterswitchAccount.this,"Please enter amount!", Toast.LENGTH_SHORT).show();
                } else{
                    topupDialog.dismiss();
                    Toast.makeText(InterswitchAccount.this, "Sending top up request...", Toast.LENGTH_SHORT).show();

                    sendTopUp(amount);
                }

            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layoutView);
        topupDialog = alertDialogBuilder.create();
        topupDialog.show();
    }

    /**
     * Only whole amounts that fit an int are sent; any other amount (a decimal, or one that
     * overflows) is refused with a message. The parsed value itself is not used, because the raw
     * string is what gets sent.
     */
    void sendTopUp(final String amount){
        // "500" parses, while "500.50" or "3000000000" throws and shows the alert.
        Integer amt;
        try {
            amt=Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            AppUtils.showAlertDialog(this, "Invalid Amount", "Please enter amount!");
            return;
        }
        TelephonyManager mTelephonyManager = (TelephonyManager)
                this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE, which getDeviceId below needs, nothing is sent and the
        // permission is asked for, so that the top up can be submitted again once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            return;
        }

        // Unlike the other requests, the device ID comes from TelephonyManager and the phone
        // number from the member record's MSISDN, not from Prefs; the amount is sent as a quoted
        // string.
        String jsonObjectString ="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \"" + mTelephonyManager.getDeviceId()+"\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"phone\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn()+"\",\n"+
                "  \"amount\": \"" + amount+"\",\n"+
                "  \"sacco_id\": "+ UserDetails.currentSession+"\n" +
                "}";

        ApiClient.postRequest( this, ApiClient.iswWalletTopUpPath,jsonObjectString,
                         new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject responseObject;
                        try {
                            responseObject = new JSONObject(response);

                            // Only reports whether the request was accepted; no balance is
                            // refreshed.
                            if (responseObject.getString("is_successful").equalsIgnoreCase("true")){
                                Toast.makeText(InterswitchAccount.this,"Request sent successfully!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(InterswitchAccount.this,"Request failed please try again!",Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showAlertDialog(InterswitchAccount.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
                        }

                    }
                });
    }

    /**
     * The request is posted before the dialog is shown, and the progress bar in the layout stays
     * visible until the reply arrives; the final views are captured so the callback can fill them.
     */
    private void showBalanceDialog(){

        View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_interswitch_balance,null);
        Button btnDismiss = (Button) layoutView.findViewById(R.id.btnDismiss);
        Button btnDone = (Button) layoutView.findViewById(R.id.btnDone);
        final ProgressBar progressBar = (ProgressBar)layoutView.findViewById(R.id.loading);
        final TextView tvAmount = (TextView)layoutView.findViewById(R.id.tvAmount);
        String MSISDN;

        MSISDN=Prefs.getString("REFINED_PHONE_NUMBER",null);

        String content="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"phone_number\": \""+MSISDN+"\",\n"+
                "  \"sacco_id\": "+ UserDetails.currentSession+"\n" +
                "}";
        ApiClient.postRequest(InterswitchAccount.this,ApiClient.iswGetWalletBalancePath,content,
                new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Hidden for every reply, including one that fails to parse, in which case the
                // amount text also stays hidden.
                progressBar.setVisibility(View.GONE);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(response);

                    // For availableBalance "1500.00" this shows "KES 1500.00"; any is_successful
                    // value other than true or false leaves the text hidden.
                    if (responseObject.getString("is_successful").equalsIgnoreCase("true")){
                        String amount = "KES "+responseObject.getString("availableBalance");
                        tvAmount.setText(amount);
                        tvAmount.setVisibility(View.VISIBLE);

                    }
                    if (responseObject.getString("is_successful").equalsIgnoreCase("false")){
                        String errorMsg = responseObject.getString("error");
                        tvAmount.setText(errorMsg);
                        tvAmount.setVisibility(View.VISIBLE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Both buttons only dismiss the dialog; neither cancels the pending request.
        btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    balanceDialog.dismiss();

                }
            });
        btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    balanceDialog.dismiss();
                }
            });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layoutView);
        balanceDialog = alertDialogBuilder.create();
        balanceDialog.show();
    }


    /**
     * The try blocks catch only failures while a dialog is being built, not failures in replies
     * that arrive later. Back starts the home screen without finishing this one.
     */
    @Override
    public void onClick(View v) {
    if(v==backButton){
            Intent intent=new Intent(getApplicationContext(),Interswitch.class);
            startActivity(intent);
        }
        if(v==topupCard){
            try{
                showTopUpDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to complete top up request ", Toast.LENGTH_SHORT).show();
            }

        }
        if(v==balanceCard){
            try{
                showBalanceDialog();
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"unable to get balance ", Toast.LENGTH_SHORT).show();
            }

        }
        if(v==miniCard){
            Intent intent=new Intent(getApplicationContext(), ISWMinistatement.class);
            startActivity(intent);
        }

    }

    /**
     * super finishes this activity, and a new home screen then starts, which fetches the wallet
     * details again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(getApplicationContext(),Interswitch.class);
        startActivity(intent);
    }
}
