/*
 * Shows the signed-in member's account screen: header details from the session's member record,
 * then lists of loans the member guarantees, next of kin and active loans, each filled by its own
 * POST through ApiClient. Each request body is a JSON string holding the session's API key and
 * token, the stored DEVICE_ID preference and the member's msisdn, so the session and Prefs must be
 * ready before any call. onCreate runs initViews, which starts the three list requests, and then
 * loadBalances. Each callback hides its spinners, checks is_successful and builds DetailItem or
 * LoanInfo rows for a RecyclerView. onLoanSelected takes a loan number and loads that loan's
 * guarantors into a fourth list.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.account;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.bilibili.magicasakura.widgets.TintTextView;
import com.brivevo.coopMIS.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AccountDetailsAdapter;
import unnamed.AppUtils;
import unnamed.DetailItem;
import unnamed.LoanInfo;
import unnamed.LoginCredentials;
import unnamed.PersonShareAdapter;
import unnamed.PersonShareAdapter2;
import unnamed.Prefs;
import unnamed.UserDetails;

/**
 * The code here only ever sets section layouts, titles and lists to VISIBLE and never hides them,
 * so a section with no rows keeps whatever visibility the layout gives it.
 */
public class MyAccountDetails extends AppCompatActivity {

    CircleImageView profileImage;
    TextView nameText, phoneText, memberNoText,memberIdText ,loansGuaranteedText,nextOfKinText,
            guarantorsText, activeLoanText,guaranteedSwipeText,guarantorsSwipeText;
    /**
     * Each section has a list, a spinner and an enclosing layout, named by section: loans
     * guaranteed, next of kin, guarantors and loan status (the active loans).
     */
    RecyclerView loansGuaranteedRecycler,nextOfKinRecycler,guarantorRecycler,loanStatusRecycler;
    ProgressBar loansGuaranteedProgress,nextOfKinProgress,guarantorProgress,loanStatusProgress;
    LinearLayout nextOfKinLayout,loansGuaranteedLayout,activeLoanLayout,guarantorLayout;
    /**
     * Shared spinner: loadLoansGuaranteed and loadActiveLoans show it, and the first of the
     * loans-guaranteed, next-of-kin or active-loans callbacks to run hides it, as does the
     * permission branch of loadActiveLoans.
     */
    ProgressBar topProgress;

    String defaultMonth="01",defaultPeriod="60";
    BarChart barChart;
    ArrayList<BarEntry> barEntries=new ArrayList<>();

    /**
     * On Lollipop and later, colours the status bar with the theme's primary dark colour and gives
     * the recents-screen entry the theme's colorPrimary, with no label or icon (both null); older
     * versions keep the defaults.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this,R.color.theme_color_primary_dark));
            int color = ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary);
            ActivityManager.TaskDescription taskDescription
                    = new ActivityManager.TaskDescription(null, null,color);
            this.setTaskDescription(taskDescription);
        }

    }


    /**
     * The layout must be set before initViews looks up views. initViews also starts three requests
     * and loadBalances adds a fourth, so the order in which their callbacks run depends on when
     * each response arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        initViews();
        loadBalances();
    }


    private void initViews(){
        // Prefs.init comes first because every request body reads DEVICE_ID from Prefs.
        Prefs.init(this.getApplicationContext());
        profileImage=(CircleImageView)findViewById(R.id.iv_member_profile);
        nameText=(TextView)findViewById(R.id.tv_member_name);
        phoneText=(TextView)findViewById(R.id.tv_member_phone);
        memberNoText=(TextView)findViewById(R.id.tv_member_no);
        memberIdText=(TextView)findViewById(R.id.tv_member_id);
        loansGuaranteedText=(TintTextView)findViewById(R.id.tvLoansGuarenteed);
        loansGuaranteedRecycler=(RecyclerView)findViewById(R.id.recyclerView);
        loansGuaranteedProgress=(ProgressBar)findViewById(R.id.progress);
        guaranteedSwipeText=(TintTextView)findViewById(R.id.tv_guaranteed_swipe);
        nextOfKinText=(TintTextView)findViewById(R.id.tvNextofKin);
        nextOfKinProgress=findViewById(R.id.progress_next_of_kin);
        nextOfKinRecycler=findViewById(R.id.recyclerView_next_of_kin);
        guarantorsText=(TintTextView)findViewById(R.id.tvLoans_Guarantors);
        guarantorProgress=findViewById(R.id.progress_Guarantor);
        guarantorRecycler=findViewById(R.id.recyclerView_Guarantor);
        guarantorsSwipeText=(TintTextView)findViewById(R.id.tv_guarantors_swipe);
        activeLoanText=(TintTextView)findViewById(R.id.tv_active_loan);
        loanStatusProgress=findViewById(R.id.progresssLoanStatus);
        loanStatusRecycler=findViewById(R.id.recycler_loan_status);


        nextOfKinLayout=findViewById(R.id.linear_next_of_kin);
        loansGuaranteedLayout=findViewById(R.id.linear_loans_guaranteed);
        activeLoanLayout=findViewById(R.id.linear_active_loan);
        guarantorLayout=findViewById(R.id.linear_loan_guarantor);

        topProgress=findViewById(R.id.progressTop);

        barChart=findViewById(R.id.barChart);


        TextView activesacco=(TextView)findViewById(R.id.activeSacco);
        activesacco.setText("My Account");
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null once setSupportActionBar has run; the title is cleared
        // so only the activeSacco text acts as a heading.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        // Member details come from the session's member record. Any exception is swallowed, so a
        // missing record leaves the header fields blank and the screen still opens.
        try {
            String name=AppSession.getInstance().getMemberRecord().getMemberName();
            String balances=String.valueOf(AppSession.getInstance().getMemberRecord().getMemberId());
            String id=String.valueOf(AppSession.getInstance().getMemberRecord().getMemberId());
            String memberNo=AppSession.getInstance().getMemberRecord().getMemberNumber();
            String phoneNo=String.valueOf(AppSession.getInstance().getMemberRecord().getMsisdn());
            nameText.setText(name);
            memberNoText.setText(memberNo);
            phoneText.setText(phoneNo);
            memberIdText.setText(id);
        }catch(Exception e){

        }
        // The three requests share one try block, so if building one body throws (for example when
        // the member record is missing), the requests after it are not started.
        try{
            loadLoansGuaranteed();
            loadNextOfKin();
            loadActiveLoans();
        }catch(Exception e){

        }

    }

    /**
     * Posts an empty loan_no with the member's msisdn, the corporate number held in
     * UserDetails.currentSession and the companyId setting. A successful response yields one card
     * per guaranteed loan in a horizontal list.
     */
    private void loadLoansGuaranteed() {
        loansGuaranteedProgress.setVisibility(View.VISIBLE);
        topProgress.setVisibility(View.VISIBLE);
        // String concatenation turns a null value into the text null, so a missing DEVICE_ID is
        // sent as "null" inside quotes.
        final String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"loan_no\": \"\",\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "   \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";
        String url = ApiClient.getLoanGuaranteedPath;
        ApiClient.postRequestWithToken(this, url, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The spinners are hidden before parsing, so they close even when the response
                // cannot be parsed.
                loansGuaranteedProgress.setVisibility(View.GONE);
                topProgress.setVisibility(View.GONE);

                try {
                    JSONObject json=new JSONObject(response);
                    // is_successful is read with getString and compared ignoring case, so both a
                    // JSON true and the text "TRUE" pass the check.
                    String status = json.getString("is_successful");
                    if(status.equalsIgnoreCase("true")) {
                        JSONArray array=json.getJSONArray("loans_guaranteed");
                        List<DetailItem> input = new ArrayList<>();
                        // The section header and swipe hint appear only when at least one loan
                        // comes back.
                        if(array.length()>0){
                            loansGuaranteedLayout.setVisibility(View.VISIBLE);
                            loansGuaranteedText.setVisibility(View.VISIBLE);
                            guaranteedSwipeText.setVisibility(View.VISIBLE);
                        }

                        for(int i=0; i<array.length(); i++){
                            // The list is made visible inside the loop, so it shows only when
                            // there are rows.
                            loansGuaranteedRecycler.setVisibility(View.VISIBLE);
                            JSONObject object=array.getJSONObject(i);
                            // Each row gets the name, the amount prefixed with "KES." and the
                            // label "Amount"; for example, an amount of 5000 shows as "KES.5000".
                            input.add(new DetailItem(object.getString("name"),
                                    "KES." + object.getString("amount"), "Amount"));
                        }
                        // The adapter is set even for an empty list, which replaces any rows shown
                        // before.
                        setLoansGuaranteedAdapter(input);
                    }

                } catch (JSONException e) {
                    // Parse errors and missing keys are only printed; the spinners are already
                    // hidden and the sections stay as they were.
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Horizontal, unreversed list; setHasFixedSize(true) tells RecyclerView that adapter changes
     * will not change the list's own size.
     */
    public void setLoansGuaranteedAdapter(List<DetailItem> input) {
        PersonShareAdapter vpAdapter = new PersonShareAdapter(getApplicationContext(), input);
        loansGuaranteedRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,false);
        loansGuaranteedRecycler.setLayoutManager(layoutManager);
        loansGuaranteedRecycler.setAdapter(vpAdapter);

    }


    /**
     * Unlike loadLoansGuaranteed, this method does not show topProgress, but its callback still
     * hides it.
     */
    private void loadNextOfKin(){
        nextOfKinProgress.setVisibility(View.VISIBLE);
        String apiCallName=ApiClient.getNextOfKinPath;
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "   \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, apiCallName, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                nextOfKinProgress.setVisibility(View.GONE);
                topProgress.setVisibility(View.GONE);

                try {
                    JSONObject json=new JSONObject(response);
                    String status = json.getString("is_successful");
                    if(status.equalsIgnoreCase("true")){
                        JSONArray array=json.getJSONArray("next_of_kins");
                        // The list is shown on any successful response, even an empty one, while
                        // the section layout appears only when there are rows.
                        nextOfKinRecycler.setVisibility(View.VISIBLE);
                        List<DetailItem> nextOfKins = new ArrayList<>();
                        if(array.length()>0){
                            nextOfKinLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i=0; i<array.length(); i++){
                            JSONObject object=array.getJSONObject(i);
                            // Row values: an allocation of 25 becomes "25%", and the relationship
                            // becomes the third field.
                            nextOfKins.add(new DetailItem(object.getString("name"),
                                    object.getString("allocation")+"%", object.getString("relationship")));
                        }
                        setNextOfKinAdapter(nextOfKins);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A LinearLayoutManager built without an orientation gives a vertical list, unlike the two
     * horizontal ones.
     */
    public void setNextOfKinAdapter(List<DetailItem> input) {
        PersonShareAdapter2 vpAdapter2 = new PersonShareAdapter2(getApplicationContext(), input);
        nextOfKinRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        nextOfKinRecycler.setLayoutManager(layoutManager2);
        nextOfKinRecycler.setAdapter(vpAdapter2);

    }


    /**
     * Fetches the guarantors of the given loan number; in this activity it is called only from
     * onLoanSelected. It uses only its own spinner.
     */
    private void loadGuarantors(String loanNo) {
        guarantorProgress.setVisibility(View.VISIBLE);
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "   \"loan_no\": \"" + loanNo + "\",\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "   \"corporate_no\": \"" + UserDetails.currentSession + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";


        String url = ApiClient.getLoanGuarantorsPath;
        ApiClient.postRequestWithToken(this, url, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                guarantorProgress.setVisibility(View.GONE);
                try {
                    JSONObject json=new JSONObject(response);
                    String status = json.getString("is_successful");
                    if(status.equalsIgnoreCase("true")) {
                        JSONArray array=json.getJSONArray("loan_guarantors");
                        List<DetailItem> inputArray = new ArrayList<>();
                        // Only the section layout is shown here; the guarantor title and swipe
                        // hint are not changed.
                        if(array.length()>0){
                            guarantorLayout.setVisibility(View.VISIBLE);
                        }

                        for(int i=0; i<array.length(); i++) {
                            JSONObject object=array.getJSONObject(i);
                            inputArray.add(new DetailItem(object.getString("name"), "KES." + object.getString("amount"),"Amount"));
                        }
                        setGuarantorAdapter(inputArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Same horizontal setup and adapter type as the loans-guaranteed list.
     */
    public void setGuarantorAdapter(List<DetailItem> input) {
        PersonShareAdapter vpAdapter = new PersonShareAdapter(getApplicationContext(), input);
        guarantorRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,false);
        guarantorRecycler.setLayoutManager(layoutManager);
        guarantorRecycler.setAdapter(vpAdapter);




    }


    /**
     * Shows both spinners first; the permission branch below has to hide them again because no
     * callback will run.
     */
    private void loadActiveLoans(){
        topProgress.setVisibility(View.VISIBLE);
        TelephonyManager tMgr =(TelephonyManager)this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        loanStatusProgress.setVisibility(View.VISIBLE);
        // Without the phone state permission the request is not sent: the spinners close and the
        // permission is asked for.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            topProgress.setVisibility(View.GONE);
            loanStatusProgress.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 0);
            return;
        }
        String apiCallName=ApiClient.getActiveLoansPath;
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession + ",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";

        ApiClient.postRequestWithToken(this, apiCallName, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                loanStatusProgress.setVisibility(View.GONE);
                topProgress.setVisibility(View.GONE);
                try {
                    JSONObject json=new JSONObject(response);

                    // getBoolean accepts a JSON boolean or the text "true" or "false"; any other
                    // value, or a missing key, throws and ends in the catch below.
                    boolean status = json.getBoolean("is_successful");
                    // After the error dialog, parsing continues. If active_loans is present its
                    // rows are still listed; if it is absent, getJSONArray throws and the
                    // exception is printed.
                    if (!status) {
                        AppUtils.showAlertDialog(MyAccountDetails.this, "Error", json.getString("error"));
                    }


                    JSONArray array=json.getJSONArray("active_loans");
                    List<LoanInfo> inputActive = new ArrayList<>();

                    if(array.length()>0){
                        activeLoanLayout.setVisibility(View.VISIBLE);
                    }
                    for(int i=0; i<array.length(); i++) {
                        JSONObject object=array.getJSONObject(i);
                        // Each loan is kept as three strings: the loan number, the product type
                        // and the amount payable.
                        inputActive.add(new LoanInfo(object.getString("loan_no"), object.getString("product_type"), object.getString("amount_payable")));

                    }
                    // The fixed category "loan_type" is passed to the adapter along with the rows.
                    setActiveLoansAdapter(inputActive,"loan_type");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Unlike the other lists, this adapter gets the activity itself rather than the application
     * context, and the list size is not declared fixed.
     */
    private void setActiveLoansAdapter(List<LoanInfo> inputArray, String category){
        final AccountDetailsAdapter vpAdapterOne = new AccountDetailsAdapter(this,inputArray,category);
        loanStatusRecycler.setHasFixedSize(false);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this);
        loanStatusRecycler.setLayoutManager(layoutManager3);
        loanStatusRecycler.setAdapter(vpAdapterOne);
    }

    /**
     * Only loanNumber is used; category, unused and loanType are ignored. The method is public so
     * code outside this class can call it.
     */
    public void onLoanSelected(String category,String unused,String loanNumber,String loanType){
        loadGuarantors(loanNumber);
    }

    /**
     * The corporate number here comes from the default_account setting, not from
     * UserDetails.currentSession, and no spinner is shown for this request.
     */
    private void loadBalances() {
        String apiEndPoint = ApiClient.getBalanceEnquiryPath;
        String body ="{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID",null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + "\",\n" +
                "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                "}";


        ApiClient.postRequestWithToken(this, apiEndPoint, body, new ApiClient.ResponseCallback()  {
            @Override
            public void onResponse(String responseJson) {
                try {
                    List<LoginCredentials> credFrags = new ArrayList<>();
                    JSONObject mainJson = new JSONObject(responseJson);
                    // A missing or non-boolean is_successful throws, and the exception is printed
                    // with no dialog shown.
                    boolean status = mainJson.getBoolean("is_successful");
                    if (status){
                        JSONArray balanceArray = mainJson.getJSONArray("balance");
                        for (int i=0; i<balanceArray.length(); i++) {
                            String json = balanceArray.get(i).toString();
                            String[] temp = json.split(":");
                            if (temp.length > 1) {
                                LoginCredentials detail = new LoginCredentials(temp[0], temp[1].replace(",", ""));
                            }

                        }
                    } else {
                        // On failure the server's error text is shown in a dialog with an empty
                        // title.
                        AppUtils.showAlertDialog(MyAccountDetails.this, "", mainJson.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
