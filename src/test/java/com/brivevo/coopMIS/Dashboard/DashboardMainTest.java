/*
 * Exercises the home screen under Robolectric after a member signs in. It covers drawer profiles
 * and items, logout and reset, the cards and shortcuts, the inline and full loan calculators, and
 * the theme picker. It also covers the launch counter's rating and update dialogs, the sacco
 * directory and forex list, the connectivity dialogs and the slider. Tests reach views by their
 * visible text through find, which walks the view tree and scrolls list rows into view. Results
 * are read from the queue of started intents, the latest dialog or toast, the settings store and
 * the server.
 */
package com.brivevo.coopMIS.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.ChangePin;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Mobiloan;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Transfer;
import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccount;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccountDetails;
import com.brivevo.coopMIS.Landingscreens.PinView;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;
import com.daimajia.slider.library.SliderLayout;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.ThemePrefs;

public class DashboardMainTest extends SaccoTestBase {

    /**
     * Signs in with a fixed member number, sacco corporate number, company id and PIN. The cast
     * fails unless sign-in lands on the dashboard.
     */
    private DashboardMain signInJane() {
        return (DashboardMain) signIn("+254712345678", "101001", "11", "1234");
    }

    @Test
    public void drawerShowsOneProfilePerSaccoAndSwitchingOpensThePinScreen() {
        DashboardMain home = signInJane();
        // Profiles arrive after sign-in, so the test waits for both sacco entries before reading
        // them. Each profile carries the same member name, with a different sacco as its email
        // line.
        waitFor(() -> home.accountHeader.getProfiles().size() == 2);
        List<String> saccos = new ArrayList<>();
        for (IProfile p : home.accountHeader.getProfiles()) {
            saccos.add(p.getEmail().toString());
            assertEquals("Jane Wanjiku Mwangi", p.getName().toString());
        }
        assertEquals(Arrays.asList("Ukulima Sacco", "Mwalimu Sacco"), saccos);

        home.drawer.openDrawer();
        // Clicking the first small profile picks the other sacco. Its name is stored as the
        // default account name at once, before the member confirms in the dialog.
        home.accountHeader.getView().findViewById(
                com.mikepenz.materialdrawer.R.id.material_drawer_account_header_small_first).performClick();
        assertEquals("Mwalimu Sacco", AppUtils.SettingsStore.getSetting(app, "default_account_name"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Do you want switch account"));
        press(ask, "Yes");
        assertTrue(dialogTexts().contains("Switching account..."));
        // The PIN screen is started after a delay, so the main looper is advanced two seconds
        // before the started intent is read. By then the dashboard has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent pin = shadowOf(app).getNextStartedActivity();
        assertEquals(PinView.class.getName(), pin.getComponent().getClassName());
        assertEquals("switch", pin.getStringExtra("accountSwitch"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensOnlyWhenTheAccountIsActivated() {
        DashboardMain home = signInJane();
        // Each row pairs a drawer label with the activity it must start while the default account
        // counts as activated.
        Object[][] items = {{"Account", MyAccount.class}, {"Transact", TransactClass.class},
                {"Loans", Mobiloan.class}, {"Loan Calculator", LoanCalc.class}, {"Change PIN", ChangePin.class}};
        for (Object[] item : items) {
            clickDrawerItem(home, (String) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Invite and Rate start no activity here. Invite only toasts, because no messaging app
        // package is installed, and Rate opens a dialog.
        clickDrawerItem(home, "Invite");
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        clickDrawerItem(home, "Rate");
        assertTrue(dialogTexts().contains("Rate this app"));

        // With default_account set to "0", the same Account item starts nothing and shows the
        // activation dialog instead.
        AppUtils.SettingsStore.putSetting(app, "default_account", "0");
        clickDrawerItem(home, "Account");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dialogTexts().contains("Please activate your account to be able to transact"));
    }

    @Test
    public void logoutReturnsToThePinScreenAndResetClearsTheApp() {
        DashboardMain home = signInJane();
        clickDrawerItem(home, "Logout");
        // Cancel leaves the dashboard running; only the LogOut button sends the member back to the
        // PIN screen.
        press(ShadowDialog.getLatestDialog(), "Cancel");
        assertFalse(home.isFinishing());
        clickDrawerItem(home, "Logout");
        press(ShadowDialog.getLatestDialog(), "LogOut");
        assertEquals(PinView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // A fresh dashboard is started for the reset path, since the first one has finished.
        DashboardMain again = start(DashboardMain.class);
        clickDrawerItem(again, "Logout");
        press(ShadowDialog.getLatestDialog(), "Reset App");
        // Reset App removes the stored API key and has the activity manager clear the app's user
        // data.
        assertNull(Prefs.getString("api_key", null));
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void homeCardsAndShortcutsOpenTheirScreens() {
        DashboardMain home = signInJane();
        // Each row is a tap target and the activity it must start. The balance and statement cards
        // both open MyAccount and are told apart only by the option extra checked below.
        Object[][] taps = {{R.id.toolbar_account, Transfer.class}, {R.id.toolbar_transact, TransactClass.class},
                {R.id.toolbar_loans, Mobiloan.class}, {R.id.cv_account_details, MyAccountDetails.class},
                {R.id.cv_account_balance, MyAccount.class}, {R.id.cv_account_statement, MyAccount.class},
                {R.id.layout, Saccos.class}, {R.id.help, FinestWebViewActivity.class}};
        List<Intent> started = new ArrayList<>();
        for (Object[] tap : taps) {
            home.findViewById((Integer) tap[0]).performClick();
            Intent intent = nextStarted(home);
            assertEquals(((Class<?>) tap[1]).getName(), intent.getComponent().getClassName());
            started.add(intent);
        }
        // Entries of started follow the tap order: index 4 is the balance card, 5 the statement
        // card and 7 the help link.
        assertEquals("balance", started.get(4).getStringExtra("option"));
        assertEquals("ministatement", started.get(5).getStringExtra("option"));
        assertEquals("https://help.example/docs/user-guide", started.get(7).getStringExtra(FinestWebViewActivity.EXTRA_URL));

        // Without CALL_PHONE the call button asks for it, and dials once it is granted.
        home.findViewById(R.id.call).performClick();
        // Without the CALL_PHONE grant, the tap starts the permission-request activity instead of
        // dialling.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(home).getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer the request itself, so the grant result is passed to
        // onRequestPermissionsResult by hand. Only then is the dial intent started.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = nextStarted(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+26770000000", dial.getDataString());

        // The first tap finds no messaging app and toasts. Once a package of that name is
        // installed, the same tap starts a chooser whose wrapped intent targets that package and
        // whose text carries the app's package id.
        home.findViewById(R.id.invite).performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        home.findViewById(R.id.invite).performClick();
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.brivevo.coopMIS"));
    }

    @Test
    public void inlineCalculatorUsesTheSaccosLoanTypes() {
        DashboardMain home = signInJane();
        TextView monthly = home.findViewById(R.id.tv_monthly_payment);
        TextView total = home.findViewById(R.id.tv_total_payment);
        ((EditText) home.findViewById(R.id.ed_loan_amount)).setText("10000");
        // With an amount but no loan type or period, the payment field keeps its zero placeholder.
        assertEquals("BWP: 0.0", monthly.getText().toString());

        home.findViewById(R.id.tv_search_interest).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        // Loan types come in a server reply, so the test waits until the dialog holds them.
        waitFor(() -> dialogTexts().contains("Emergency Loan (12%)"));
        assertTrue(dialogTexts().containsAll(Arrays.asList("Development Loan (14%)", "Asset Finance Loan (15%)")));
        find(types.getWindow().getDecorView(), "Emergency Loan (12%)").performClick();
        assertEquals("Emergency Loan", ((TextView) home.findViewById(R.id.tv_loan_name)).getText().toString());
        assertEquals("12%", ((TextView) home.findViewById(R.id.tv_loan_interest)).getText().toString());
        // Picking a type splits its label into a name view and a percentage view. The total stays
        // at zero until a period is given.
        assertEquals("BWP: 0.0", total.getText().toString());

        ((EditText) home.findViewById(R.id.ed_loan_period)).setText("12");
        // The figures fit amount × r / (1 − (1 + r)^−n), with r the listed percentage per month.
        // Here 10000 × 0.12 / (1 − 1.12^−12) ≈ 1614.37, and 12 × 1614.368 ≈ 19372.42.
        assertEquals("BWP 1614.37", monthly.getText().toString());
        assertEquals("BWP 19372.42", total.getText().toString());
        ((EditText) home.findViewById(R.id.ed_loan_amount)).setText("");
        assertEquals("BWP: 0.0", monthly.getText().toString());
    }

    @Test
    public void loanCalculatorScreenWorksOutTheSamePayments() {
        DashboardMain home = signInJane();
        home.findViewById(R.id.tv_calc).performClick();
        // Unlike the inline dialog, this screen's type dialog lists raw colon-separated rows
        // rather than formatted labels.
        LoanCalc calc = next(home, LoanCalc.class);
        assertEquals("Loan Calculator", ((TextView) calc.findViewById(R.id.toolbar_title)).getText().toString());
        // The progress bar hides once the loan types have loaded, so the picker is only tapped
        // after that.
        waitFor(() -> calc.findViewById(R.id.pb_loantype).getVisibility() == View.GONE);
        calc.findViewById(R.id.tv_search_interest).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        find(types.getWindow().getDecorView(), "Development Loan:14:DVL:Yes").performClick();
        assertEquals("14%", ((TextView) calc.findViewById(R.id.tv_loan_interest)).getText().toString());
        ((EditText) calc.findViewById(R.id.ed_loan_amount)).setText("50000");
        ((EditText) calc.findViewById(R.id.ed_loan_period)).setText("24");
        // Same figures as the inline formula: 50000 × 0.14 / (1 − 1.14^−24) ≈ 7315.14 per month,
        // and 24 months of that ≈ 175563.41.
        assertEquals("BWP 7315.14", ((TextView) calc.findViewById(R.id.tv_monthly_payment)).getText().toString());
        assertEquals("BWP 175563.41", ((TextView) calc.findViewById(R.id.tv_total_payment)).getText().toString());
        ((EditText) calc.findViewById(R.id.ed_loan_period)).setText("");
        // An empty period leaves only the currency prefix in the total, unlike the inline
        // calculator's zero placeholder.
        assertEquals("BWP", ((TextView) calc.findViewById(R.id.tv_total_payment)).getText().toString().trim());
    }

    @Test
    public void pickedThemeRecoloursTheScreenAndIsKept() {
        DashboardMain home = signInJane();
        // The bar colour before any choice is the baseline that the new theme must change.
        int blueBar = home.getWindow().getStatusBarColor();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // The menu click posts the picker dialog, so the looper is idled before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.theme_green).performClick();
        // The chosen swatch takes effect only through the dialog's positive button.
        picker.findViewById(android.R.id.button1).performClick();

        assertEquals(4, ThemePrefs.getTheme(home));
        int greenBar = home.getWindow().getStatusBarColor();
        assertFalse(greenBar == blueBar);
        // A new instance must read the stored theme and show the same bar colour.
        DashboardMain restarted = start(DashboardMain.class);
        assertEquals(greenBar, restarted.getWindow().getStatusBarColor());
    }

    @Test
    public void launchCounterAsksForARatingOnTheTenthStartAndForAnUpdateFromTheFortieth() {
        // Starting from 8, the sign-in start raises the counter to 9 with no dialog. The next
        // start reaches 10 and asks for a rating.
        AppUtils.SettingsStore.putSetting(app, "counter", "8");
        signInJane();
        assertEquals("9", AppUtils.SettingsStore.getSetting(app, "counter"));
        assertNull(ShadowDialog.getLatestDialog());
        DashboardMain tenth = start(DashboardMain.class);
        assertEquals("10", AppUtils.SettingsStore.getSetting(app, "counter"));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Rate this app"));
        assertTrue(dialogTexts().toString().contains("Hi Jane,"));
        // Accepting opens the store page over https and records rate as "true".
        press(rate, "Yeeha!");
        assertEquals("https://play.google.com/store/apps/details?id=com.brivevo.coopMIS", nextStarted(tenth).getDataString());
        assertEquals("true", AppUtils.SettingsStore.getSetting(app, "rate"));

        // At 40 the update dialog shows and the counter stays at 40. Pressing Okay resets it to 0
        // and opens the market link.
        AppUtils.SettingsStore.putSetting(app, "counter", "40");
        DashboardMain fortieth = start(DashboardMain.class);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("New Update Availability"));
        assertTrue(dialogTexts().toString().contains("Hi Jane"));
        assertEquals("40", AppUtils.SettingsStore.getSetting(app, "counter"));
        press(update, "Okay");
        assertEquals("0", AppUtils.SettingsStore.getSetting(app, "counter"));
        assertEquals("market://details?id=com.brivevo.coopMIS", nextStarted(fortieth).getDataString());
    }

    @Test
    public void saccoDirectoryAndForexListTheirData() {
        DashboardMain home = signInJane();
        home.findViewById(R.id.layout).performClick();
        Saccos saccos = next(home, Saccos.class);
        RecyclerView list = saccos.findViewById(R.id.mRecyclerView);

        // Confirming the join toasts a registration message naming the sacco, then opens the
        // sacco's site in the web view.
        find(list, "Jamii Traders Sacco").performClick();
        Dialog join = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Would you like to join this Sacco?"));
        press(join, "Yes");
        assertEquals("Registering toJamii Traders Sacco", ShadowToast.getTextOfLatestToast());
        assertEquals("https://jamii-sacco.example/", nextStarted(saccos).getStringExtra(FinestWebViewActivity.EXTRA_URL));
        // The second time, Cancel only closes the dialog and nothing is started.
        find(list, "Jamii Traders Sacco").performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        press(cancelled, "Cancel");
        assertFalse(cancelled.isShowing());
        assertNull(nextStarted(saccos));

        Forex forex = start(Forex.class);
        // The forex screen names the active sacco by the corporate number used at sign-in.
        assertEquals("Sacco 101001", ((TextView) forex.findViewById(R.id.activeSacco)).getText().toString());
        List<String> rates = rows(forex.findViewById(R.id.mRecyclerView));
        // Each currency row yields its code followed by two rates, so the first row's three texts
        // are read in that order.
        assertEquals(Arrays.asList("USD", "128.50", "130.20"), rates.subList(0, 3));
        assertTrue(rates.containsAll(Arrays.asList("TZS", "0.0490", "0.0510")));
    }

    @Test
    public void onWifiTheHomeScreenAsksForMobileData() {
        // Only a connected Wi-Fi network is reported. The dashboard shows the Wi-Fi dialog and
        // never sets its layout, so no toolbar is found.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DashboardMain home = start(DashboardMain.class);
        assertTrue(dialogTexts().containsAll(Arrays.asList("Connected to WIFI",
                "Cannot run application using WIFI. Please use mobile data to proceed")));
        assertNull(home.findViewById(R.id.toolbar));
    }

    @Test
    public void offlineTheHomeAndTransactScreensSaySo() {
        // Both offline setups of putOffline are tried. Under each one, the home and transact
        // screens must show the no-connection dialog.
        for (boolean noMobileRadio : new boolean[]{false, true}) {
            putOffline(app, noMobileRadio);
            for (Class<? extends Activity> screen : Arrays.asList(DashboardMain.class, TransactClass.class)) {
                start(screen);
                assertTrue(dialogTexts().contains("No Internet Connection!"));
            }
        }
        // Back on a dashboard started while still offline finishes it.
        DashboardMain home = start(DashboardMain.class);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void sliderShowsItsTwoSlides() {
        DashboardMain home = signInJane();
        SliderLayout slider = home.findViewById(R.id.slider);
        HashSet<String> seen = new HashSet<>();
        seen.add(slider.getCurrentSlider().getDescription());
        // One move without animation reaches the other slide. A set is used so the order of the
        // two descriptions does not matter.
        slider.moveNextPosition(false);
        seen.add(slider.getCurrentSlider().getDescription());
        assertEquals(new HashSet<>(Arrays.asList("CoopMIS", "CoopMISB")), seen);
    }

    // ---- helpers

    public static Intent nextStarted(Activity from) {
        // Some screens start activities through the application context, so that queue is checked
        // when the activity's own is empty. Null means neither queue held a start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void clickDrawerItem(DashboardMain home, String name) {
        // The drawer is opened first so its list is laid out and find can reach the row.
        home.drawer.openDrawer();
        find(home.drawer.getRecyclerView(), name).performClick();
    }

    /** Taps a dialog's button; dialogs hand the tap on through the main looper. */
    public static void press(Dialog dialog, String label) {
        find(dialog.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a list's rows, each row scrolled into view as a person would. */
    public static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // A list with no adapter yields an empty result instead of failing.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) texts.addAll(visibleTexts(row(list, i)));
        return texts;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling only requests a layout. The exact measure and layout on a fixed 1080×2000
        // frame is what binds the holder for this position; without it
        // findViewHolderForAdapterPosition returns null and itemView throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view a person taps to hit the text: a list's row (or its radio button), else the text view itself. */
    public static View find(View root, String text) {
        // Gone or invisible branches are skipped, so text inside them is never matched.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            // Rows are walked by adapter position rather than by current children, so rows that
            // start off screen are reached too.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                View row = row(list, i);
                View hit = find(row, text);
                // A match inside a compound button returns that button, so clicking it changes its
                // checked state. Any other match returns the whole row, whose click listener
                // handles the tap.
                if (hit != null) return hit instanceof CompoundButton ? hit : row;
            }
            return null;
        }
        // Text is compared whole after trimming, so a partial match does not count here.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
