/*
 * Shows a menu of transfer destinations as cards, asks the server which transfer features the
 * current sacco supports, and shows or hides cards from the reply. onCreate wires every card to
 * onClick and then posts the member's credentials, msisdn and corporate number. The reply callback
 * hides the spinner and applies the feature flags. onClick sends the member, deposit and shares
 * cards through AppUtils.openActivityIfActivated, starts the deposit screen directly for the
 * account card, and shows a snackbar for the other-sacco and bank cards.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.UserDetails;

public class Transfer extends AppCompatActivity implements View.OnClickListener {
    CardView accountCard, otherSaccoCard, memberCard, bankCard, depositCard, sharesCard;
    ImageView imageView1, imageView2, imageView3;
    ProgressBar progressBar;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Status bar and task colours are set only from API 21 up, where setStatusBarColor and
        // TaskDescription exist. Adding the draw-system-bar-backgrounds flag and clearing the
        // translucent-status flag are both required for the status bar colour to take effect.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transact_transfer);
        // Prefs must be initialised before the request body below reads DEVICE_ID from it.
        Prefs.init(getApplicationContext());


        TextView activeSaccoCard = findViewById(R.id.activeSacco);
        activeSaccoCard.setText("Transfer");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        imageView1 = findViewById(R.id.img_view1);
        imageView2 = findViewById(R.id.img_view2);
        imageView3 = findViewById(R.id.img_view3);

        otherSaccoCard = findViewById(R.id.to_other_sacco);
        memberCard = findViewById(R.id.toMember);
        depositCard = findViewById(R.id.to_deposit);
        sharesCard = findViewById(R.id.to_shares);
        bankCard = findViewById(R.id.to_bank);

        accountCard = findViewById(R.id.toAccount);

        otherSaccoCard.setOnClickListener(this);
        memberCard.setOnClickListener(this);
        bankCard.setOnClickListener(this);
        depositCard.setOnClickListener(this);
        sharesCard.setOnClickListener(this);
        accountCard.setOnClickListener(this);

        // The member card is forced visible here and the feature reply never changes it, so it
        // shows whatever the server returns.
        memberCard.setVisibility(View.VISIBLE);

        // Load sacco features
        progressBar = findViewById(R.id.progressbar1);
        // The spinner stays up until the reply arrives; both the success path and a JSON error
        // hide it.
        progressBar.setVisibility(View.VISIBLE);

        // Values are concatenated straight into the JSON text. corporate_no is the only value
        // without quotes, so the body is valid JSON only when UserDetails.currentSession prints as
        // a number or another JSON literal.
        ApiClient.postRequestWithToken(this, ApiClient.getSaccoFeaturesPath, "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                "  \"corporate_no\": " + UserDetails.currentSession +
                "\n" +
                "}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // A reply without a supported_features object throws here, before the spinner
                    // is hidden, and the catch hides it instead.
                    JSONObject obj = new JSONObject(response).getJSONObject("supported_features");

                    // The account card is shown before the flags are read. If any flag key is
                    // missing, it stays visible and the other cards keep their previous
                    // visibility.
                    progressBar.setVisibility(View.GONE);

                    // Set the features
                    accountCard.setVisibility(View.VISIBLE);

                    // These three flags show or hide their cards. A missing key throws, which
                    // skips the rest of this block.
                    boolean transferToInternalDeposits = obj.getBoolean("transfer_to_shares_deposits");
                    boolean transferToAccount = obj.getBoolean("transfer_to_Account");
                    boolean transferToInternalBank = obj.getBoolean("transfer_to_bank");
                    // One flag, transfer_to_shares_deposits, drives both the deposit and shares
                    // cards; for example, false hides both.
                    depositCard.setVisibility(transferToInternalDeposits ? View.VISIBLE : View.GONE);
                    sharesCard.setVisibility(transferToInternalDeposits ? View.VISIBLE : View.GONE);
                    accountCard.setVisibility(transferToAccount ? View.VISIBLE : View.GONE);
                    bankCard.setVisibility(transferToInternalBank ? View.VISIBLE : View.GONE);


                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Each branch compares the clicked view by identity with a stored card, and the six cards
        // are distinct, so at most one branch acts per click.
        if (v == otherSaccoCard) {
            showSnackbar("Feature is currently inactive..");
        }

        if (v == memberCard) {
            AppUtils.openActivityIfActivated(this.getApplicationContext(), TransferToMember.class);
        }

        if (v == bankCard) {
            showSnackbar("Feature is currently inactive..");
        }

        if (v == depositCard) {
            AppUtils.openActivityIfActivated(this.getApplicationContext(), TransferToDeposit.class);
        }

        if (v == sharesCard) {
            AppUtils.openActivityIfActivated(this.getApplicationContext(), TransferToShares.class);
        }

        // Unlike the deposit card, the account card skips openActivityIfActivated. It starts
        // TransferToDeposit directly with the extra transfer=individual.
        if (v==accountCard) {
            Intent i =new Intent(this, TransferToDeposit.class);
            i.putExtra("transfer", "individual");
            startActivity(i);
        }
    }

    private void showSnackbar(String msg) {
        // Snackbar.make takes a positive duration as milliseconds, so the message shows for two
        // seconds.
        Snackbar sb = Snackbar.make(findViewById(android.R.id.content), msg, 2000);
        sb.getView().setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.blue));
        sb.setActionTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.white));
        sb.show();
    }

   @Override
    public void onBackPressed(){
        super.onBackPressed();
        // After the default back handling, the dashboard is started with FLAG_ACTIVITY_NEW_TASK
        // and this screen is finished, so back leads to DashboardMain.
        Intent intent = new Intent(Transfer.this, DashboardMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

}
