/*
 * Runs the member dashboard screen. When mobile data is on and Wi-Fi is off, onCreate inflates the
 * layout, counts launches to prompt for a rating or an update, builds the toolbar and navigation
 * drawer, and wires the slider, account cards, shortcuts and loan calculator. The drawer's account
 * header is filled from a server reply listing the member's saccos, and picking one saves it as
 * the default account and restarts through PinView. The calculator keeps the chosen rate in
 * interestRate, which onLoanTypeSelected sets after showLoanTypesDialog fetches loan types into a
 * dialog list. Text watchers on the amount, period and rate views then recompute the payments, and
 * taps from cards, toolbars and layouts all arrive in onClick.
 */
package com.brivevo.coopMIS.Dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.ChangePin;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Mobiloan;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Transfer;
import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccount;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccountDetails;
import com.brivevo.coopMIS.Landingscreens.PinView;
import com.brivevo.coopMIS.Landingscreens.Splash;
import com.brivevo.coopMIS.R;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.thefinestartist.finestwebview.FinestWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountAdapter;
import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Prefs;
import unnamed.SaccoJoinAdapter;
import unnamed.SaccoData;
import unnamed.ThemePickerDialog;
import unnamed.ThemePrefs;
import unnamed.UserDetails;

/**
 * Implements the slider and page-change callbacks only to receive them. onClick serves every view
 * registered with this, and onThemeSelected receives colours from the theme picker opened from the
 * options menu.
 */
public class DashboardMain extends BaseActivity implements View.OnClickListener, BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener, ThemePickerDialog.OnThemeSelectedListener {
    /**
     * Points first at the dashboard's horizontal sacco list, but showLoanTypesDialog reassigns it
     * to the dialog's list, so populateLoanTypes fills whichever dialog was opened last.
     */
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter gridAdapter;
    LinearLayout accountToolbar;
    LinearLayout transactToolbar;
    LinearLayout loansToolbar;
    /**
     * Tapping balance or statement opens MyAccount directly with an option extra, while details
     * goes through openActivityIfActivated.
     */
    CardView detailsCard, balanceCard, statementCard;
    Toolbar toolbar;
    AccountHeader accountHeader;
    ProfileDrawerItem profileItem;
    Drawer drawer;
    ImageView moreImage;
    ProgressDialog switchDialog;
    /**
     * Empty until a loan type is picked in onLoanTypeSelected; while it is empty, every watcher
     * shows a placeholder instead of calculating.
     */
    String interestRate = "";
    ProgressBar progressBar;
    /**
     * Created with the activity, so it posts to the thread that built it, the main thread;
     * switchAccount uses it for a 2000 ms delay.
     */
    private Handler handler = new Handler();
    EditText loanAmountField, loanPeriodField;
    TextView totalPaymentText, monthlyPaymentText, calcLabel, interestSearchText, loanNameText, loanInterestText, calcText;
    RelativeLayout saccoLayout;
    LinearLayout inviteLayout;
    LinearLayout callLayout, emailLayout, helpLayout;
    List<String> pendingItems = new ArrayList<>();
    /**
     * Placeholder shown by the amount and rate watchers and by onLoanTypeSelected when any input
     * is missing; the period watcher shows currencyPrefix instead.
     */
    String emptyResult = "BWP: 0.0";
    /**
     * Prepended to both formatted results, so a payment of 146.76 is shown as BWP 146.76.
     */
    String currencyPrefix = "BWP ";
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Colours only on API 21 and up, where status-bar colour and task descriptions exist;
        // setStatusBarColor takes effect only while the window draws system bar backgrounds and
        // the translucent status flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // Tints this task's card in the recent-apps list with the theme's primary colour; the
            // null label and icon keep the defaults.
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only continues when mobile data is active. On Wi-Fi the user has to close the app, and
        // with neither connection the layout is never set and a message says so.
        ConnectivityManager connectionManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for a network type the device lacks; it counts as not
        // connected.
        NetworkInfo wifi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileData = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi is checked first, so with both connections up the Wi-Fi dialog wins.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DashboardMain.this);
            builder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            builder.setTitle("Connected to WIFI");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is not cancelable, so OK is the only way out, and it
                            // finishes the activity and exits the process.
                            dialog.cancel();
                            finish();
                            System.exit(0);
                        }
                    });
            builder.create().show();
        } else if (mobileData != null && mobileData.isConnectedOrConnecting()) {
            // Prefs must be initialised before the drawer and loan-type requests read DEVICE_ID
            // from it.
            Prefs.init(getApplicationContext());
            try {
                // If inflating or looking up the list throws, the activity finishes and Splash is
                // started.
                setContentView(R.layout.dashboard_main);
                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            } catch (Exception e) {
                finish();
                startActivity(new Intent(getApplicationContext(), Splash.class));

            }
            // Launch counter kept in the settings store, whose value must parse as an integer. At
            // 40 or more it stops growing and every launch shows the update alert. Below that it
            // is incremented and saved, and the launch that makes it exactly 10 offers the rating
            // dialog unless rate is already true. Example: a stored 9 becomes 10 and the dialog
            // shows; a stored 10 becomes 11 and nothing shows.
            int counter = Integer.parseInt(AppUtils.SettingsStore.getSetting(this, "counter"));
            if (counter >= 40) {
                // The greeting uses the first word of the member name.
                AppUtils.showResetAlert(this, "New Update Availability", "Hi " +
                        AppSession.getInstance().getMemberRecord().getMemberName().split(" ")[0] +
                        "\n We are making sure that you are always getting the best by keeping you updated. \n Check if there is a new update available for you. \n Thanks");
            } else {
                counter = counter + 1;
                AppUtils.SettingsStore.putSetting(this, "counter", String.valueOf(counter));
                if (counter == 10) {
                    if (!AppUtils.SettingsStore.getSetting(this, "rate").
                            equalsIgnoreCase("true")) {
                        showRateDialog(counter);
                    }
                }
            }
            moreImage = (ImageView) findViewById(R.id.imageViewMore);
            // Members who skipped login see the more image and an alert and get no toolbar or
            // drawer; otherwise setupToolbarAndDrawer runs and any exception it throws is
            // swallowed.
            if (AppUtils.SettingsStore.getSetting(this, "skipped").
                    equalsIgnoreCase("true")) {
                moreImage.setVisibility(View.VISIBLE);
                AppUtils.showAlertDialog(this, "Want More??", "Login or Register to access");
            } else {
                try {
                    setupToolbarAndDrawer();
                } catch (Exception e) {

                }
            }
            // Order matters: bindViews assigns the fields on which setupInputWatchers registers
            // listeners and watchers. One shared try means a failure in an earlier step silently
            // skips the later ones.
            try {
                setupSlider();
                bindViews();
                setupInputWatchers();
            } catch (Exception e) {

            }
            // These listeners replace the ones setupInputWatchers set on the same three layouts,
            // so call, email and invite taps run these handlers rather than onClick.
            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialSacco();
                }
            });
            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmailIfEnabled();
                }
            });
            inviteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareViaWhatsApp();
                }
            });
        } else {
            // With no connection only this alert is shown and setContentView is never called.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }

    /**
     * Looks up the dashboard views and registers this activity as the click listener for the
     * cards, toolbars, help and calculator labels. The horizontal list shows the sacco names,
     * logos and websites from SaccoData through SaccoJoinAdapter.
     */
    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(DashboardMain.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // A fixed size lets the list skip re-measuring itself when its adapter contents change.
        recyclerView.setHasFixedSize(true);
        gridAdapter = new SaccoJoinAdapter(DashboardMain.this,
                SaccoData.saccoNames, SaccoData.saccoLogos, SaccoData.saccoWebsites);
        recyclerView.setAdapter(gridAdapter);
        detailsCard = (CardView) findViewById(R.id.cv_account_details);
        balanceCard = (CardView) findViewById(R.id.cv_account_balance);
        statementCard = (CardView) findViewById(R.id.cv_account_statement);
        statementCard.setOnClickListener(this);
        balanceCard.setOnClickListener(this);
        detailsCard.setOnClickListener(this);
        saccoLayout = (RelativeLayout) findViewById(R.id.layout);
        inviteLayout = (LinearLayout) findViewById(R.id.invite);
        callLayout = (LinearLayout) findViewById(R.id.call);
        emailLayout = (LinearLayout) findViewById(R.id.email);
        loanAmountField = (EditText) findViewById(R.id.ed_loan_amount);
        loanPeriodField = (EditText) findViewById(R.id.ed_loan_period);
        monthlyPaymentText = (TextView) findViewById(R.id.tv_monthly_payment);
        totalPaymentText = (TextView) findViewById(R.id.tv_total_payment);
        transactToolbar = (LinearLayout) findViewById(R.id.toolbar_transact);
        loansToolbar = (LinearLayout) findViewById(R.id.toolbar_loans);
        accountToolbar = (LinearLayout) findViewById(R.id.toolbar_account);
        loanInterestText = (TextView) findViewById(R.id.tv_loan_interest);
        interestSearchText = (TextView) findViewById(R.id.tv_search_interest);
        loanNameText = (TextView) findViewById(R.id.tv_loan_name);
        calcText = (TextView) findViewById(R.id.tv_calc);
        helpLayout = (LinearLayout) findViewById(R.id.help);
        helpLayout.setOnClickListener(this);
        accountToolbar.setOnClickListener(this);
        loansToolbar.setOnClickListener(this);
        transactToolbar.setOnClickListener(this);
        calcText.setOnClickListener(this);
    }

    /**
     * Registers the remaining click targets and three text watchers. They recompute the loan
     * result on each change to the amount or period field and whenever the rate label is set, but
     * only when amount, rate and period are all non-blank.
     */
    private void setupInputWatchers() {
        saccoLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        interestSearchText.setOnClickListener(this);
        loanAmountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads both fields afresh rather than using s, so the check covers all three
                // inputs whichever one changed.
                if (loanAmountField.getText().toString().trim().
                        equalsIgnoreCase("") || interestRate.trim().equalsIgnoreCase("") ||
                        loanPeriodField.getText().toString().trim().equalsIgnoreCase("")) {
                    totalPaymentText.setText(emptyResult);
                    monthlyPaymentText.setText(emptyResult);

                } else {
                    calculateLoanPayment(loanAmountField.getText().toString().trim(),
                            interestRate, loanPeriodField.getText().toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        loanPeriodField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loanAmountField.getText().toString().trim().
                        equalsIgnoreCase("") || interestRate.trim().equalsIgnoreCase("") ||
                        loanPeriodField.getText().toString().trim().equalsIgnoreCase("")) {
                    // Unlike the other two watchers, a missing input here shows only the currency
                    // prefix with no value.
                    totalPaymentText.setText(currencyPrefix);
                    monthlyPaymentText.setText(currencyPrefix);

                } else {
                    calculateLoanPayment(loanAmountField.getText().toString().trim(),
                            interestRate.trim(), loanPeriodField.getText().toString().trim());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Fires when onLoanTypeSelected writes the rate label, so picking a loan type also
        // triggers a recalculation from here.
        loanInterestText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loanAmountField.getText().toString().trim().
                        equalsIgnoreCase("") || interestRate.trim().equalsIgnoreCase("") ||
                        loanPeriodField.getText().toString().trim().equalsIgnoreCase("")) {
                    totalPaymentText.setText(emptyResult);
                    monthlyPaymentText.setText(emptyResult);

                } else {
                    calculateLoanPayment(loanAmountField.getText().toString().trim(),
                            interestRate.trim(), loanPeriodField.getText().toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds the toolbar, an account header whose profiles come from the server, and the drawer
     * menu. The header must exist before the request callback adds profiles to it and before the
     * drawer is built with it.
     */
    private void setupToolbarAndDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        // When the home setting is true, reflection reads the toolbar's private navigation button
        // view; any lookup failure is printed and ignored.
        if (AppUtils.SettingsStore.getSetting(this, "home").equalsIgnoreCase("true")) {
            try {
                Field f = Toolbar.class.getDeclaredField("mNavButtonView");
                f.setAccessible(true);
                View navButton = (View) f.get(toolbar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.color.blue)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // The profile's email slot carries the sacco name set in the response
                        // handler below, and that name is also the settings key whose value
                        // becomes default_account. So choosing a profile saves the setting stored
                        // under its sacco name as default_account and the name itself as
                        // default_account_name, then asks whether to switch.
                        AppUtils.SettingsStore.putSetting(getApplicationContext(), "default_account",
                                AppUtils.SettingsStore.getSetting(DashboardMain.this, profile.getEmail().toString()));
                        AppUtils.SettingsStore.putSetting(getApplicationContext(), "default_account_name",
                               profile.getEmail().toString());
                        showSwitchAccountDialog();
                        // Returning false tells the drawer library the event was not consumed, so
                        // its own handling continues.
                        return false;
                    }
                })
                .build();
        // DEVICE_ID falls back to null, which the concatenation below writes as the text null.
        String deviceID = Prefs.getString("DEVICE_ID", null);
        // Asks the corporate-number endpoint for the member's saccos, authenticating with the
        // stored API key, device ID and token. The reply arrives later, so the drawer is built
        // first and profiles are added as they come in.
        ApiClient.postRequestWithToken(DashboardMain.this, ApiClient.getCorporateNumberPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + deviceID + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\"\n" +
                        "}", new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray saccoInfo = jsonObject.getJSONArray("sacco_info");
                            // Each entry in sacco_info adds one profile with the same member name
                            // and picture, and an empty array adds none. A JSONException stops the
                            // loop but keeps the profiles already added.
                            for (int i = 0; i < saccoInfo.length(); i++) {
                                JSONObject sacco = saccoInfo.getJSONObject(i);
                                profileItem = new ProfileDrawerItem()
                                        .withName(AppSession.getInstance().getMemberRecord().getMemberName())
                                        .withEmail(sacco.getString("sacco_name"))
                                        .withIcon(getResources().
                                                getDrawable(R.drawable.profilepic));
                                accountHeader.addProfiles(profileItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Several items share an identifier, so handleDrawerItemClick tells them apart by click
        // position, and the order in which they are added below decides those positions.
        PrimaryDrawerItem accountItem = new PrimaryDrawerItem().
                withIdentifier(1).withName("Account").withIcon(R.drawable.ic_account_balance_black_24dp);
        PrimaryDrawerItem transactItem = new PrimaryDrawerItem().
                withIdentifier(1).withName("Transact").withIcon(R.drawable.ic_receipt_black_24dp);
        PrimaryDrawerItem loansItem = new PrimaryDrawerItem().
                withIdentifier(1).withName("Loans").withIcon(R.drawable.ic_account_balance_wallet_black_24dp);
        PrimaryDrawerItem calcItem = new PrimaryDrawerItem().withIdentifier(1).
                withName("Loan Calculator").withIcon(R.drawable.ic_calculator);
        SecondaryDrawerItem changePin = new SecondaryDrawerItem().withIdentifier(2).
                withName("Change PIN").withIcon(R.drawable.padlock).withTextColor(Color.BLACK);
        SecondaryDrawerItem inviteItem = new SecondaryDrawerItem().withIdentifier(2).
                withName("Invite").withIcon(R.drawable.share_i).withTextColor(Color.BLACK);
        SecondaryDrawerItem updateItem = new SecondaryDrawerItem().withIdentifier(2).
                withName("Update").withIcon(R.drawable.update_cloud).withTextColor(Color.BLACK);
        SecondaryDrawerItem rateItem = new SecondaryDrawerItem().withIdentifier(2).
                withName("Rate").withIcon(R.drawable.rate_app_).withTextColor(Color.BLACK);
        SecondaryDrawerItem logoutItem = new SecondaryDrawerItem().withIdentifier(2).
                withName("Logout").withIcon(R.drawable.logout_exit_).withTextColor(Color.BLACK);
        SecondaryDrawerItem versionName = new SecondaryDrawerItem().withIdentifier(3).withName("Version 1.0.05").withTextColor(Color.BLACK);
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(accountHeader)
                .addDrawerItems(
                        accountItem,
                        transactItem,
                        loansItem,
                        calcItem,
                        new DividerDrawerItem(),
                        changePin,
                        inviteItem,
                        updateItem,
                        rateItem,
                        logoutItem,
                        versionName
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        handleDrawerItemClick(position);
                        // Returning false leaves the library's default click behaviour in place.
                        return false;
                    }
                }).build();
    }

    /**
     * Adds one slide per map entry, captioned with its key and carrying that key in its bundle
     * under extra. HashMap keeps no order, so the two slides may appear in either order. Slides
     * change every 4000 ms with a zoom-out transition and a bottom-centre indicator.
     */
    private void setupSlider() {
        SliderLayout sliderLayout = (SliderLayout) findViewById(R.id.slider);
        HashMap<String, Integer> imageSlides = new HashMap<>();
        imageSlides.put("CoopMIS", R.drawable.ic_cop1);
        imageSlides.put("CoopMISB", R.drawable.ic_cop3);
        for (String key : imageSlides.keySet()) {
            DefaultSliderView sliderView = new DefaultSliderView(DashboardMain.this);
            sliderView
                    .description(key)
                    .image(imageSlides.get(key))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);
            //add your extra information
            sliderView.bundle(new Bundle());
            sliderView.getBundle()
                    .putString("extra", key);
            sliderLayout.addSlider(sliderView);
        }
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setCustomAnimation(new DescriptionAnimation());
        sliderLayout.setDuration(4000);
        sliderLayout.addOnPageChangeListener(this);
    }

    /**
     * Slide taps and page changes are received but not acted on.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise (also offline, with no layout) it closes every
        // activity in the task.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            finishAffinity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard_main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    /**
     * Computes the fixed instalment of an amortised loan, payment = P·r / (1 − (1 + r)^−n), taking
     * the rate per period as given rather than dividing it by twelve. Example: amount 1000, rate
     * 10 and 12 periods give r = 0.1 and (1.1)^−12 ≈ 0.3186, so payment ≈ 100 / 0.6814 ≈ 146.76
     * and total = 12 × 146.76 ≈ 1761.16. Text that fails to parse throws inside the try and leaves
     * both results unchanged.
     */
    private void calculateLoanPayment(String loanAmount,
                                      String interestRate, String periods) {
        try {
            double principal = Double.parseDouble(loanAmount);
            double interest = Double.parseDouble(interestRate);
            interest = interest / 100;
            double periodsDouble = Double.parseDouble(periods);
            double subtotal = 1 + interest;
            // The negative exponent avoids a second division, and periods may be fractional
            // because they are parsed as a double.
            double intermediate = Math.pow(subtotal, -periodsDouble);
            double payment = principal * interest / (1 - intermediate);
            double total = periodsDouble * payment;
            // String.format rounds to two decimals in the default locale, which may use a comma as
            // the decimal separator.
            totalPaymentText.setText(currencyPrefix + String.format("%.2f", total));
            monthlyPaymentText.setText(currencyPrefix + String.format("%.2f", payment));
        } catch (Exception e) {

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Only the settings item opens the theme picker, and every item still reaches the
        // superclass handler.
        if (id == R.id.action_settings) {
            final ThemePickerDialog dialog = new ThemePickerDialog();
            dialog.setOnThemeSelectedListener(this);
            dialog.show(getSupportFragmentManager(), "CardPickerDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onThemeSelected(int color) {
        // Skips the refresh when the chosen colour is already the saved theme.
        if (ThemePrefs.getTheme(DashboardMain.this) != color) {
            ThemePrefs.setTheme(DashboardMain.this, color);
            // refreshGlobal repeats the status bar and task colouring from onPostCreate so they
            // follow the new theme, and no per-view work is needed.
            ThemeUtils.refreshUI(DashboardMain.this, new ThemeUtils.ExtraRefreshable() {
                        @Override
                        public void refreshGlobal(Activity activity) {
                            //for global setting, just do ui refresh
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null,
                                        ThemeUtils.getThemeAttrColor(DashboardMain.this, android.R.attr.colorPrimary));
                                setTaskDescription(taskDescription);
                                getWindow().setStatusBarColor(ThemeUtils
                                        .getColorById(DashboardMain.this, R.color.theme_color_primary_dark));
                            }
                        }

                        @Override
                        public void refreshSpecificView(View view) {

                        }
                    }

            );
        }

    }

    /**
     * Maps the drawer click position to an action: 1 Account, 2 Transact, 3 loans through
     * Mobiloan, 4 the calculator, 6 Change PIN, 7 invite, 9 rating and 10 logout. Positions 5 and
     * 8 do nothing, and any other position is ignored. The first test is a separate if, so
     * position 1 also runs through the chain that follows, where nothing else matches.
     */
    public void handleDrawerItemClick(int position) {
        if (position == 1) {
            AppUtils.openActivityIfActivated(this, MyAccount.class);
        } if (position == 2) {
            AppUtils.openActivityIfActivated(this, TransactClass.class);
        } else if (position == 3) {
            AppUtils.openActivityIfActivated(this, Mobiloan.class);
        } else if (position == 4) {
            AppUtils.openActivityIfActivated(this, LoanCalc.class);
        } else if (position == 5) {
        } else if (position == 6) {
            AppUtils.openActivityIfActivated(this, ChangePin.class);
        } else if (position == 7) {
            shareViaWhatsApp();
        } else if (position == 8) {
        } else if (position == 9) {
            // Opened from the drawer, the rating dialog shows whatever the saved rate flag is.
            showRateDialog(1);
        } else if (position == 10) {
            showLogoutDialog();
        }

    }

    /**
     * Restricts a plain-text share to the com.whatsapp package and shows it through a chooser, so
     * only that app is offered.
     */
    public void shareViaWhatsApp() {
        PackageManager pm = getPackageManager();
        try {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, "Hey! try out CoopMIS Mobile App in your Sacco " +
                    "\nhttps://play.google.com/store/apps/details?id=com.brivevo.coopMIS&hl=en ");
            startActivity(Intent.createChooser(waIntent, "Share with"));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a mail composer addressed to the email setting, with the enquiry string plus the
     * member name in brackets as subject and an empty body. Within this class it runs only through
     * sendEmailIfEnabled.
     */
    public void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", AppUtils.SettingsStore.getSetting(this, "email"), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.enquiry)
                + "(" + AppSession.getInstance().getMemberRecord().getMemberName() + ")");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    public void dialSacco() {
        // Any exception from building or starting the intent is swallowed, so a failure is silent.
        try {
            // Without CALL_PHONE the permission is asked for; onRequestPermissionsResult dials once
            // it is granted.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+26770000000"));
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the value onRequestPermissionsResult matches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return;
            }
            startActivity(intent);
        } catch (Exception e) {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Redials only for request code 1 with a non-empty result whose first entry is granted; a
        // denial, or a cancelled request with no results, does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dialSacco();
        }
    }

    /**
     * Compares the clicked view with the bound fields by identity. The checks are independent ifs,
     * so a view matching several fields would run each branch. The account toolbar opens Transfer,
     * transact opens TransactClass and loans opens Mobiloan, while the rate label and calcLabel
     * open the loan-types dialog.
     */
    @Override
    public void onClick(View view) {
        if (view == accountToolbar) {
            AppUtils.openActivityIfActivated(this, Transfer.class);
        }
        if (view == transactToolbar) {
            AppUtils.openActivityIfActivated(this, TransactClass.class);
        }
        if (view == loansToolbar) {
            AppUtils.openActivityIfActivated(this, Mobiloan.class);
        }
        if (view == calcLabel) {
            showLoanTypesDialog();
        } if (view == interestSearchText) {
            showLoanTypesDialog();
        }
        if (view == detailsCard) {
            AppUtils.openActivityIfActivated(this, MyAccountDetails.class);

        }
        if (view == balanceCard) {
            Intent i = new Intent(this, MyAccount.class);
            // Passes balance as the option extra for MyAccount to read; the statement card below
            // passes ministatement.
            i.putExtra("option", "balance");
            startActivity(i);

        }
        if (view == statementCard) {
            Intent i = new Intent(this, MyAccount.class);
            i.putExtra("option", "ministatement");
            startActivity(i);
        }
        if (view == helpLayout) {
            try {
                // The help page opens in an in-app web view, and any failure is ignored.
                new FinestWebView.Builder(this).show("https://help.example/docs/user-guide");
            } catch (Exception e) {
            }
        }
        if (view == saccoLayout) {
            // Saccos opens without the activation check used for most other screens.
            startActivity(new Intent(getApplicationContext(), Saccos.class));
        }
        if (view == calcText) {
            AppUtils.openActivityIfActivated(this, LoanCalc.class);
        } if (view == callLayout) {
            showLogoutDialog();
        } if (view == emailLayout) {
            sendEmailIfEnabled();
        } if (view == inviteLayout) {
            shareViaWhatsApp();
        }
    }

    /**
     * Shows a dialog with its own list and progress bar, then starts the loan-types request. It
     * repoints recyclerView and progressBar at the dialog's views, which fetchLoanTypes and
     * populateLoanTypes depend on, so progressBar must be set here before fetchLoanTypes runs.
     */
    public void showLoanTypesDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DashboardMain.this);
        final LayoutInflater inflater = LayoutInflater.from(DashboardMain.this);
        final View layout = inflater.inflate(R.layout.alert, null);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressbar);
        builder.setView(layout);
        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is shown before the request so that its progress bar is visible while
        // waiting.
        builder.show();
        fetchLoanTypes();
    }

    /**
     * Posts the credentials, phone number, default account and company ID to the loan-types
     * endpoint. corporate_no is written without quotes, so the default_account setting goes into
     * the JSON as a raw value.
     */
    private void fetchLoanTypes() {
        String deviceID = Prefs.getString("DEVICE_ID", null);
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(DashboardMain.this, ApiClient.getLoanTypesPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                        "    \"device_id\": \"" + deviceID + "\",\n" +
                        "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                        "  },\n" +
                        "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\",\n" +
                        "  \"corporate_no\": " + AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account") + ",\n" +
                        "   \"company_id\": \"" + AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId") + "\"\n" +
                        "}", new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        // The progress bar is hidden before parsing, so it disappears even when
                        // the reply fails to parse.
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray loanTypes = jsonObject.getJSONArray("loan_types");
                            List<UserDetails> userDetailsList = new ArrayList<>();
                            // Each array element is turned into text and wrapped in UserDetails,
                            // and each is also passed to setAccountStore in turn. A parse failure
                            // leaves the list unpopulated and only prints the stack trace.
                            for (int i = 0; i < loanTypes.length(); i++) {
                                UserDetails userDetails = new UserDetails(String.valueOf(loanTypes.get(i)));
                                userDetailsList.add(userDetails);
                                AppSession.getInstance().setAccountStore(userDetails);
                            }
                            populateLoanTypes(userDetailsList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fills the dialog list that recyclerView points to after showLoanTypesDialog, using a
     * vertical layout; fixed size is turned off because the item count depends on the reply.
     */
    private void populateLoanTypes(List<UserDetails> userDetails) {
        AccountAdapter accountAdapter = new AccountAdapter(DashboardMain.this, userDetails);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(accountAdapter);
        recyclerView.setHasFixedSize(false);
    }

    /**
     * Receives a picked loan type, stores its rate for the watchers, and shows its description and
     * the rate with a percent sign, so 12 shows as 12%. It then recalculates if amount and period
     * are filled, or shows the placeholder otherwise. Setting the rate label also fires that
     * label's watcher, so the calculation can run twice with the same inputs.
     */
    public void onLoanTypeSelected(String rate, String description) {
        interestRate = rate;
        loanNameText.setText(description);
        loanInterestText.setText(String.format("%s%%", rate));
        if (!loanAmountField.getText().toString().trim().
                equalsIgnoreCase("") && !interestRate.equalsIgnoreCase("") &&
                !loanPeriodField.getText().toString().trim().equalsIgnoreCase("")) {
            calculateLoanPayment(loanAmountField.getText().toString().trim(),
                    interestRate.trim(), loanPeriodField.getText().toString().trim());
        } else {
            totalPaymentText.setText(emptyResult);
            monthlyPaymentText.setText(emptyResult);
        }

    }

    /**
     * Asks for a rating. Accepting opens the store listing and saves rate as true, which
     * suppresses the launch-count prompt in onCreate, while Not now saves nothing.
     */
    private void showRateDialog(int counter) {
        // Takes the first word of the member's name as the user's greeting name.
        String[] s = AppSession.getInstance().getMemberRecord().getMemberName().split(" ");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Rate this app");
        builder.setIcon(R.drawable.image_rate);
        builder.setMessage("Hi " + s[0] + ",\nYou really seem to like this app, since you have already used it " +
                " number of times! It would be great if you took a moment to rate it.");
        builder.setPositiveButton(
                "Yeeha!",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brivevo.coopMIS"));
                        startActivity(i);
                        AppUtils.SettingsStore.putSetting(DashboardMain.this, "rate", "true");
                    }
                });
        builder.setNegativeButton(
                "Not now",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    /**
     * Offers three choices: LogOut opens PinView and finishes this screen, Reset App clears Prefs
     * and then the app's user data, and Cancel just closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardMain.this);
        builder.setTitle("Choose option");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "LogOut",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(DashboardMain.this, PinView.class));
                        finish();
                    }
                });
        builder.setNeutralButton(
                "Reset App",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prefs are cleared first, so they are gone even if clearing the app data
                        // fails, since that failure is only printed.
                        Prefs.clearAll(DashboardMain.this);
                        clearAppData();

                    }
                });
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown after a drawer profile change that has already saved the new default account. Yes runs
     * switchAccount, and Cancel closes the dialog without undoing the saved account.
     */
    private void showSwitchAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardMain.this);
        builder.setMessage("Do you want switch account");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchAccount();
                    }
                });
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * On API 19 and up clearApplicationUserData wipes the app's data and the system kills the app;
     * any exception is only printed.
     */
    private void clearAppData() {
        try {
            // clearing app data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                // Before API 19 it falls back to running the package manager's clear command on
                // this package.
                String packageName = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an indeterminate progress dialog, then after 2000 ms on the main thread closes it,
     * opens PinView with accountSwitch set to switch and finishes this screen. The dialog is
     * cancelable, but cancelling it does not stop the delayed step.
     */
    public void switchAccount() {
        switchDialog = new ProgressDialog(DashboardMain.this);
        switchDialog.setMessage("Switching account...");
        switchDialog.setIndeterminate(true);
        switchDialog.setCancelable(true);
        switchDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchDialog.dismiss();
                Intent i = new Intent(getApplicationContext(), PinView.class);
                i.putExtra("accountSwitch", "switch");
                startActivity(i);
                finish();
            }
        }, 2000);
    }

    /**
     * Email opens only when the showEmail setting is true, ignoring case; otherwise the tap does
     * nothing.
     */
    private void sendEmailIfEnabled() {
        if (AppUtils.SettingsStore.getSetting(this, "showEmail").
                equalsIgnoreCase("true")) {
            try {
                sendEmail();
            } catch (Exception e) {
                //ignore this exception
            }
        }
    }
}
