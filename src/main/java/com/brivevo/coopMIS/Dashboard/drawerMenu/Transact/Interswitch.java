/*
 * Runs the wallet home screen. On creation it refreshes the token, shows any wallet account and
 * card numbers cached in Prefs, and posts the member's phone number to the wallet-details
 * endpoint; a successful reply stores fresh numbers and rewrites the views. Any other reply, or
 * one that cannot be parsed, opens a dialog that asks for an email. That dialog then passes the
 * session member name through registerCustomer, submitCustomer and postCustomerRegistration to the
 * create-wallet endpoint, and a successful creation fetches the details again. The three dialog
 * fields are shared between these callbacks, and the cards lead to the pay, transfer, utilities
 * and account screens.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UserDetails;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;

public class Interswitch extends AppCompatActivity implements View.OnClickListener {

ImageView profileImage,payImage,transferImage,utilitiesImage,accountImage;
TextView nameText,walletNoText,walletCardText,payText,transferText,utilitiesText,accountText;
Button backButton;
CardView profileCard,payCard,transferCard,utilitiesCard,accountCard;
/**
 * Per-activity preferences from getPreferences, separate from the Prefs store; the editor is used
 * only to set the "acc" flag after a wallet is created.
 */
private SharedPreferences preferences;
private SharedPreferences.Editor preferencesEditor;
/**
 * Created only by showProgressDialog when no wallet number is cached, so every dismiss checks it
 * for null first.
 */
private ProgressDialog loadingDialog;
/**
 * Created in registerCustomer and dismissed either by the create-wallet reply handler or by the
 * branch that refuses a name without spaces.
 */
private ProgressDialog processingDialog;
/**
 * Set by showCreateWalletDialog; the create-wallet handler dismisses it, which works because
 * registerCustomer is only started from that dialog's button.
 */
AlertDialog walletDialog;

    /**
     * On API 21 and above, colours the status bar and the recents-screen entry from the theme and
     * sets the window title; on older versions nothing changes.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //status bar
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));

            //title
            window.setTitle("Interswitch");

            //taskBar
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription
                    (null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            this.setTaskDescription(taskDescription);
        }
    }



    /**
     * The editor is taken here but committed later, with apply, in the create-wallet handler,
     * hence the lint suppression.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Prefs.init(getApplicationContext());
        setContentView(R.layout.activity_interswitch);

        Prefs.init(getApplicationContext());
        preferences = getPreferences(MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        //refresh token
        ApiClient.refreshToken(getApplicationContext());

        // The blocking loader appears only on a first visit, when no wallet number is cached;
        // otherwise the cached numbers are shown at once while the details refresh.
        if(Prefs.getString("WALLET_NO",null)==null){
            showProgressDialog("Please wait, fetching details...");
        }
        fetchWalletDetails();
        // The top-up hint shows whenever Prefs holds no "active" value.
        if(Prefs.getString("active",null)==null){
        showSnackbar("Top up your Verve wallet from your Mpesa by clicking on My Account->Top up");
        }


        nameText=(TextView)findViewById(R.id.nameTxt);
        nameText.setText(AppSession.getInstance().getMemberRecord().getMemberName());
        profileImage=(ImageView)findViewById(R.id.profileImage);
        payImage=(ImageView)findViewById(R.id.payImage);
        transferImage=(ImageView)findViewById(R.id.transferImage);
        utilitiesImage=(ImageView)findViewById(R.id.utilitiesImage);
        accountImage=(ImageView)findViewById(R.id.accountImage);

        payText=(TextView)findViewById(R.id.payTxt);
        transferText=(TextView)findViewById(R.id.transferTxt);
        utilitiesText=(TextView)findViewById(R.id.utilitiesTxt);
        accountText=(TextView)findViewById(R.id.accountTxt);

        profileCard=(CardView)findViewById(R.id.profileCard);
        payCard=(CardView)findViewById(R.id.payCard);
        transferCard=(CardView)findViewById(R.id.transferCard);
        utilitiesCard=(CardView)findViewById(R.id.utilitiesCard);
        accountCard=(CardView)findViewById(R.id.accountCard);

        backButton=(Button)findViewById(R.id.backBtn);

        payCard.setOnClickListener(this);
        transferCard.setOnClickListener(this);
        utilitiesCard.setOnClickListener(this);
        accountCard.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // On a first visit both values are null, and the views stay empty until the details reply
        // stores the numbers and sets the text.
        String walletNo=Prefs.getString("WALLET_NO",null);
        String walletCard=Prefs.getString("WALLET_CARD",null);
        walletNoText=(TextView)findViewById(R.id.walletnoTxt);
        walletCardText=(TextView)findViewById(R.id.walletCard);

        walletCardText.setText(walletCard);
        walletNoText.setText(walletNo);
    }

    /**
     * Counts matches of c in one linear pass, for example 2 for "Jane Ann Doe" and ' '; a null str
     * throws.
     */
    public int countChar(String str, char c)
    {
        int count = 0;

        for(int i=0; i < str.length(); i++)
        {    if(str.charAt(i) == c)
            count++;
        }

        return count;
    }


    /**
     * Splits the session full name on spaces and registers the customer. Names with one or more
     * spaces are submitted; a name without a space is refused with a message, as a first and a
     * last name are needed.
     */
    public void registerCustomer(){

        // Unlike the loader, this dialog is cancelable, so the user can back out while the request
        // is pending.
        processingDialog = new ProgressDialog(this);
        processingDialog.setMessage("Processing your request...");
        processingDialog.setCancelable(true);
        processingDialog.show();

        String first,last,mid,embossingName;

        embossingName=AppSession.getInstance().getMemberRecord().getMemberName();
        // For "Jane Doe", firstSpace and lastSpace are both 4, so last becomes "Doe"; with no
        // space, lastIndexOf gives -1 and last is the whole name, but that branch does not use it.
        int firstSpace=embossingName.indexOf(" ");
        int lastSpace=embossingName.lastIndexOf(" ");
        int lastNameStart=lastSpace+1;
        int nameLength=embossingName.length();
        last=embossingName.substring(lastNameStart,nameLength);
        // Every space is counted, so "Jane  Doe" with two spaces takes the second branch with an
        // empty mid, and a leading space gives an empty first name.
        int count=countChar(embossingName,' ');
        // "Jane Doe" gives first "Jane", last "Doe" and mid as the literal text "null", which
        // submitCustomer treats as no middle name.
        if(count==1) {
            first = embossingName.substring(0, firstSpace);
            mid = "null";
            last = embossingName.substring(firstSpace + 1);


            //submit for customer registration
            submitCustomer(first,mid,last);
        }
        else if(count>=2) {
            // Two spaces, for example "Jane Ann Doe", gives first "Jane", mid "Ann" and last
            // "Doe"; with more spaces every name between the first and the last goes in mid.
            first=embossingName.substring(0,firstSpace);
            mid=embossingName.substring(firstSpace+1,lastSpace);
            last=embossingName.substring(lastNameStart,nameLength);

            //submit for customer registration
            submitCustomer(first,mid,last);
        }
        else {
            processingDialog.dismiss();
            AppUtils.showAlertDialog(this, "Attention", "A first and a last name are needed to create a wallet");
        }
        Prefs.getString("REFINED_PHONE_NUMBER",null);
    }


    /**
     * Posts the phone number to the wallet-details endpoint. If READ_PHONE_STATE is not granted it
     * closes the loader and asks for the permission instead, even though the request body does not
     * use the TelephonyManager.
     */
    private void fetchWalletDetails() {

        String MSISDN;
        // If no number is stored, concatenation writes the text null into phone_number.
        MSISDN=Prefs.getString("REFINED_PHONE_NUMBER",null);
        TelephonyManager mTelephonyManager = (TelephonyManager)
                this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if(loadingDialog!=null) loadingDialog.dismiss();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            return;
        }
        // sacco_id is written unquoted, so it goes out as whatever currentSession prints.
        String jsonObjectString ="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey()+"\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID",null)+"\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken()+"\"\n" +
                "  },\n" +
                "  \"phone_number\": \"" +MSISDN+"\",\n" +
                "  \"sacco_id\": "+ UserDetails.currentSession+"\n" +
                "}";
        ApiClient.postRequest(this, ApiClient.iswGetWalletDetailsPath, jsonObjectString,
                new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                JSONObject result;
                try {
                    result = new JSONObject(response);

                    // org.json getBoolean accepts a boolean or the text "true"/"false"; a missing
                    // key throws and ends at the create-wallet dialog through the catch.
                    if (result.getBoolean("is_successful")){
                        if(loadingDialog!=null) loadingDialog.dismiss();
                        //get wallet details
                        JSONObject walletDetails=result.getJSONObject("wallet");
                        String product,firstName,midName,mobile,walletAccount,walletCard;
                        int walletCardSerno;
                        product=walletDetails.getString("product");
                        firstName=walletDetails.getString("firstName");
                        midName=walletDetails.getString("midName");
                        mobile=walletDetails.getString("mobile");
                        walletAccount=walletDetails.getString("walletAccount");
                        walletCard=walletDetails.getString("walletCard");
                        // All fields are read before anything is stored, so a missing or
                        // non-numeric field throws before Prefs or the views change.
                        walletCardSerno=walletDetails.getInt("walletCardSerno");
                        //store wallet no in shared preference
                        Prefs.putString("WALLET_NO",walletAccount);
                        Prefs.putInteger("WALLET_CARD_SERIAL", walletCardSerno);
                        Prefs.putString("WALLET_CARD",walletCard);
                        Prefs.getString("WALLET_NO",null);
                        walletNoText=(TextView)findViewById(R.id.walletnoTxt);
                        walletNoText.setText(walletAccount);
                        walletCardText.setText(walletCard);
                    }
                    else if (!result.getString("responseCode").equals("00")) {
                        if(loadingDialog!=null) loadingDialog.dismiss();
                        showCreateWalletDialog();
                    }
                    else if(result.getString("responseCode").equals("00")){

                        if(loadingDialog!=null) loadingDialog.dismiss();
                        //prompt to create a wallet
                        showCreateWalletDialog();
                    }
                }
                catch (JSONException e) {
                    if(loadingDialog!=null) loadingDialog.dismiss();
                    //failed to fetch details prompt to create a wallet
                    showCreateWalletDialog();
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Each call inflates a new dialog and overwrites walletDialog. It cannot be cancelled from
     * outside, so it closes only through Cancel, which also leaves this screen, or through the
     * create-wallet reply handler.
     */
    private void showCreateWalletDialog() {
        //inflate xml
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_interswitch,null);
        final Button createWallet = (Button) dialogView.findViewById(R.id.createWalletButton);
        final Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        final EditText email = (EditText) dialogView.findViewById(R.id.emailAddress);

        //set on click listeners that will call the register function
        createWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty text is refused; whitespace-only text passes and is stored.
                if(email.getText().toString().matches("")){
                    email.setHint("Please enter email address");
                    email.setHintTextColor(getResources().getColor(R.color.red));

                }else{
                        // The dialog stays open during registration; the reply handler dismisses
                        // it along with the processing dialog.
                        Prefs.putString("EMAIL_ADDRESS",email.getText().toString());
                        //call the register method
                        registerCustomer();
                }

            }
        });
        //dismiss the dialog
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                walletDialog.dismiss();

                finish();
            }
        });


        //AlertDialog.Builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);

        walletDialog = dialogBuilder.create();
        walletDialog.show();
    }

    /**
     * Views are matched by identity. Back, pay and account finish this screen, while transfer and
     * utilities leave it on the back stack; profileCard has no listener.
     */
    @Override
    public void onClick(View v) {
        if(v==backButton){
            Intent intent=new Intent(getApplicationContext(), TransactClass.class);
            startActivity(intent);
            finish();
        }

        if(v==payCard){
            Intent intent=new Intent(getApplicationContext(), InterswitchPay.class);
            startActivity(intent);
            finish();
        }
        if(v==accountCard){
            Intent intent=new Intent(getApplicationContext(), InterswitchAccount.class);
            startActivity(intent);
            finish();
        }
        if(v==transferCard){
            Intent intent=new Intent(getApplicationContext(), InterswitchTransfer.class);
            startActivity(intent);
        }
        if(v==utilitiesCard){
            Intent intent=new Intent(getApplicationContext(), InterswitchUtilities.class);
            startActivity(intent);
        }
    }

    /**
     * With no middle name the last name is repeated as mid, so "Jane Doe" is sent as first "Jane",
     * mid "Doe", last "Doe".
     */
    private void submitCustomer(String first, String mid, String last) {

        if(mid==null||mid.equals("null")){
            mid=last;
            postCustomerRegistration(first,mid,last);
        }
        else {
            postCustomerRegistration(first,mid,last);
        }
    }

    /**
     * The embossing name is the full session name, unsplit, and customer_number is the member
     * number; the reply goes to RegisterAsyncHttpResponseHandler.
     */
    private void postCustomerRegistration(String first, String mid, String last) {

        String CUSTOMER_NUMBER, EMBOSSING_NAME;
        EMBOSSING_NAME = AppSession.getInstance().getMemberRecord().getMemberName();
        CUSTOMER_NUMBER = AppSession.getInstance().getMemberRecord().getMemberNumber();

        String content = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"customer_number\": \"" + CUSTOMER_NUMBER + "\",\n" +
                "  \"first_name\": \"" + first + "\",\n" +
                "  \"mid_name\": \"" + mid + "\",\n" +
                "  \"last_name\": \"" + last + "\",\n" +
                "  \"mobile\": \"" + Prefs.getString("REFINED_PHONE_NUMBER", null) + "\",\n"+
                "  \"embossing_name\": \"" + EMBOSSING_NAME + "\",\n" +
                "  \"sacco_id\": " +UserDetails.currentSession+"\n"+
                "}";
        ApiClient.postRequest(this, ApiClient.iswCreateWalletPath, content,
                new RegisterAsyncHttpResponseHandler());
    }


    /**
     * Handles the create-wallet reply. Both dialogs are dismissed before the response is parsed,
     * so they close even when parsing fails; a refusal or an unreadable reply is then shown.
     */
    private class RegisterAsyncHttpResponseHandler implements ApiClient.ResponseCallback {

        @Override
        public void onResponse(String response) {

            processingDialog.dismiss();
            walletDialog.dismiss();
            JSONObject result;
            try {

                result = new JSONObject(response);

                // getString turns a boolean true into "true", so both a JSON boolean and the text
                // match, in any letter case.
                if (result.getString("is_successful").equalsIgnoreCase("true")) {

                    preferencesEditor.putBoolean("acc", true).apply();
                    showSnackbar(result.getString("responseMessage"));
                    walletNoText=(TextView)findViewById(R.id.walletnoTxt);
                    // Only the account number comes back here; the refetch that follows fills in
                    // the card number and serial, and if it fails the create-wallet dialog opens
                    // again.
                    Prefs.putString("WALLET_NO",result.getString("wallet_account"));
                    String walletNo=Prefs.getString("WALLET_NO",null);
                    walletNoText.setText(walletNo);
                    fetchWalletDetails();

                }
                else {
                    AppUtils.showAlertDialog(Interswitch.this, "Error!", result.getString("error"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showAlertDialog(Interswitch.this, "Connection Lost", "We are unable to communicate with the server at the moment.");
            }
        }
    }



    private void showSnackbar(String message) {
        // 3000 is passed as a custom duration in milliseconds.
        Snackbar snackbar=Snackbar.make(findViewById(android.R.id.content), message, 3000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        snackbar.show();
    }

    /**
     * Indeterminate and not cancelable, so it stays until the details reply or the permission
     * branch dismisses it.
     */
    private void showProgressDialog(String messageProgress) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(messageProgress);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }
}
