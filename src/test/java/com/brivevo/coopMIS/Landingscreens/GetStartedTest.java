/*
 * Robolectric tests of the GetStarted screen: the country and dial code it takes from the SIM, its
 * phone-number errors, the member's sacco list that leads to SMSVerify, registration of a member
 * not yet active, and the account saved as default. Each test starts the screen through
 * getStarted, types or clicks as a person would, then polls with waitFor until the server's reply
 * shows in the latest dialog or on the screen. The static helpers tapRow and toSmsVerify are
 * imported by the other landing-screen tests, so changing what they wait for changes those tests
 * too.
 */
package com.brivevo.coopMIS.Landingscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountAdapter;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.UserDetails;

public class GetStartedTest extends SaccoTestBase {

    /** GetStarted as the intro opens it, on a phone with a Kenyan SIM. */
    static GetStarted getStarted() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The country is set before the screen starts; the Botswana case in phoneNumberErrors sets
        // a new country and starts a fresh GetStarted rather than reusing one.
        shadowOf(phone).setSimCountryIso("ke");
        return start(GetStarted.class);
    }

    /**
     * A RecyclerView creates its row views only during layout, so without this measure and layout
     * getChildCount stays 0 and tapRow finds no row.
     */
    private static RecyclerView laidOut(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        if (list != null) {
            // The exact 1000 by 2000 size bounds the rows that get created, so only rows that fit
            // in that height can be tapped.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
        }
        return list;
    }

    /** Taps the row of the latest dialog's list that shows this text. */
    static void tapRow(String text) {
        // Reads the newest dialog, so callers first wait until dialogTexts shows the row text.
        RecyclerView list = laidOut(ShadowDialog.getLatestDialog());
        for (int i = 0; i < list.getChildCount(); i++) {
            // List.contains compares whole trimmed texts, so the row must show exactly this text,
            // not just contain it.
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                // The click goes to the row's clickable view, not the row itself.
                list.getChildAt(i).findViewById(R.id.clickable).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types the number on GetStarted, picks the sacco from the member's list, and follows on to SMSVerify. */
    static SMSVerify toSmsVerify(String number, String sacco) {
        GetStarted screen = getStarted();
        ((EditText) screen.findViewById(R.id.myPhoneNumber)).setText(number);
        waitFor(() -> dialogTexts().contains(sacco));
        tapRow(sacco);
        // GetStarted fetches the member's details after the pick and only then starts the next
        // screen.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // An installed app is signed: the SMS ends with the hash of that signature.
        PackageInfo app = shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName());
        app.signatures = new Signature[]{new Signature("0a1b2c3d")};
        // next fails unless the screen GetStarted started is SMSVerify.
        return next(screen, SMSVerify.class);
    }

    @Test
    public void offlineScreensSaySo() {
        // Two offline shapes: both networks disconnected, and a device with no mobile network info
        // at all.
        for (boolean noMobileRadio : new boolean[]{false, true}) {
            putOffline(app, noMobileRadio);
            for (Class<? extends Activity> screen : Arrays.asList(IntroActivity.class, GetStarted.class, SMSVerify.class, PinView.class, PinResetView.class)) {
                start(screen);
                assertTrue(screen.getSimpleName(), dialogTexts().contains("No Internet Connection!"));
                // Dismissing matters because dialogTexts reads only the newest dialog while it is
                // showing; left open, this dialog would let the next screen pass without showing
                // its own.
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
    }

    @Test
    public void countryComesFromTheSim() {
        GetStarted screen = getStarted();
        // With the SIM country "ke" the screen fills in Kenya and +254.
        assertEquals("Kenya", ((EditText) screen.findViewById(R.id.ed_country)).getText().toString());
        assertEquals("+254", ((EditText) screen.findViewById(R.id.ed_DialCode)).getText().toString());
    }

    @Test
    public void typingANumberRegistersTheDeviceAndListsTheMembersSaccos() {
        GetStarted screen = getStarted();
        ((EditText) screen.findViewById(R.id.myPhoneNumber)).setText("712345678");
        // Waiting for one sacco in the dialog means the whole list has arrived, so the next checks
        // need no wait.
        waitFor(() -> dialogTexts().contains("Ukulima Sacco"));
        assertTrue(dialogTexts().contains("Mwalimu Sacco"));
        // This sacco appears among the active saccos in
        // newMemberBrowsesActiveSaccosAndAsksToRegister but is not one of this number's.
        assertFalse(dialogTexts().contains("Boda Sacco"));
        // The API key is present once typing the number has registered the device.
        assertTrue(AppSession.getInstance().getTokenStore().getApiKey() != null);
    }

    @Test
    public void pickingASaccoFetchesMemberDetailsAndOpensSmsVerify() {
        SMSVerify verify = toSmsVerify("712345678", "Mwalimu Sacco");
        // The picked sacco's corporate number reaches SMSVerify as the CorporateNo extra.
        assertEquals("202002", verify.getIntent().getStringExtra("CorporateNo"));
        // The member details fetched after the pick are kept in the AppSession singleton.
        assertEquals("Jane Wanjiku Mwangi", AppSession.getInstance().getMemberRecord().getMemberName());
    }

    @Test
    public void phoneNumberErrors() {
        GetStarted screen = getStarted();
        EditText phone = screen.findViewById(R.id.myPhoneNumber);
        screen.findViewById(R.id.bnt_login).performClick();
        // This error is text on the screen rather than a dialog, so it is read from the decor
        // view.
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("Please enter your phone Number.."));

        phone.setText("0712");
        // A number starting with 0 fails at once, without a server call, as an error on the field.
        assertEquals("Please start with 7********", phone.getError().toString());

        phone.setText("799999999");
        // A number the server does not know gets a dialog whose help line depends on the SIM
        // country.
        waitFor(() -> dialogTexts().contains("Customer not Registered. Call 0700000000 for help"));

        // A Botswana SIM gets the +267 help line.
        TelephonyManager sim = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(sim).setSimCountryIso("bw");
        GetStarted botswana = start(GetStarted.class);
        assertEquals("+267", ((EditText) botswana.findViewById(R.id.ed_DialCode)).getText().toString());
        ((EditText) botswana.findViewById(R.id.myPhoneNumber)).setText("799999999");
        waitFor(() -> dialogTexts().contains("Customer not Registered. Call 70000000 for help"));
    }

    @Test
    public void newMemberBrowsesActiveSaccosAndAsksToRegister() {
        GetStarted screen = getStarted();
        screen.findViewById(R.id.tv_select_sacco).performClick();
        assertEquals("Above Fields Required First", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.myPhoneNumber)).setText("744000222");
        waitFor(() -> dialogTexts().contains("Please contact your sacco to Activate you on Msacco+. Call 0700000000 for help"));
        ((EditText) screen.findViewById(R.id.iDnumber)).setText("31222333");
        screen.findViewById(R.id.tv_select_sacco).performClick();
        waitFor(() -> dialogTexts().containsAll(Arrays.asList("Ukulima Sacco", "Mwalimu Sacco", "Boda Sacco")));

        tapRow("Boda Sacco");
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("Could not connect to your account..."));
        screen.findViewById(R.id.bn_activate).performClick();
        waitFor(() -> dialogTexts().contains("Registration Successful, You will be contacted Shortly"));
        assertTrue(dialogTexts().contains("Boda Sacco"));
        // Exactly one request reaches the server; it carries the number with its +254 prefix and
        // ends with the typed ID number.
        assertEquals(Collections.singletonList("+254744000222:303003:31222333"), server.registrationRequests());
    }

    @Test
    public void accountPickedOnGetStartedBecomesTheDefaultAccount() {
        GetStarted screen = getStarted();
        UserDetails fosa = new UserDetails("5010010001");
        fosa.setAccountName("FOSA Savings");
        UserDetails deposits = new UserDetails("5010010002");
        deposits.setAccountName("Member Deposits");
        // The adapter is driven directly, with one view holder bound to each account in turn.
        AccountAdapter adapter = new AccountAdapter(screen, Arrays.asList(fosa, deposits));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        RadioButton account = row.itemView.findViewById(R.id.account_no);
        adapter.onBindViewHolder(row, 0);
        account.performClick();
        // Clicking the radio button stores that row's account number under default_account.
        assertEquals("5010010001", AppUtils.SettingsStore.getSetting(app, "default_account"));
        // The same row, recycled for the next account, is not checked and can be picked.
        adapter.onBindViewHolder(row, 1);
        assertFalse(account.isChecked());
        account.performClick();
        assertEquals("5010010002", AppUtils.SettingsStore.getSetting(app, "default_account"));
    }
}
