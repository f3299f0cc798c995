/*
 * Drives the payment screens against the test server: airtime for the member's own number and for
 * a picked contact, a withdrawal to the member's own phone, a push payment to the paybill, the
 * no-connection dialog, the paybill biller list and the school search field. Each test signs in or
 * opens the transaction cards through TransactTestBase. It then walks a screen through its refusal
 * dialogs (empty fields, invalid amount, insufficient funds) up to a PIN-confirmed request.
 * Outcomes are checked on the server's balances and SMS log, and within a test each balance
 * assertion builds on the sums sent before it.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends TransactTestBase {

    @Test
    public void airtimeForOwnNumberAndForAContact() {
        // Contacts access is granted before the cards open, so picking a contact later does not
        // depend on answering a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The contact has two numbers, and the picker's result must come back as the mobile one,
        // 0711222333, as checked further down.
        phoneContacts(new Object[]{7L, "Peter Mwangi", "0202333444", Phone.TYPE_HOME},
                new Object[]{7L, "Peter Mwangi", "0711222333", Phone.TYPE_MOBILE});
        TransactClass transact = openTransact(JANE, "1234");
        click(transact, R.id.card_Airtime);
        Airtime airtime = next(transact, Airtime.class);

        // With the self option chosen and no amount typed, send stops at the empty-fields dialog.
        click(airtime, R.id.radio_self);
        click(airtime, R.id.button_send);
        waitForDialog("Empty Fields", "Please make sure you fill all the Required");
        // The prefilled member number pays from the member's FOSA account in this sacco.
        assertEquals("M1001", text(airtime, R.id.select));
        // A lone dot is not empty but is not a number either, so it reaches the invalid-amount
        // check instead of the empty-fields one.
        type(airtime, R.id.ed_amount, ".");
        click(airtime, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        type(airtime, R.id.ed_amount, "50");
        click(airtime, R.id.button_send);
        enterPin("1234");
        waitForDialog("Airtime", "Airtime Top Up Requests Successful");
        // The FOSA account holds 25000.00 before any payment, so 25000.00 less the 50 just sent
        // gives 24950.00.
        assertEquals("24950.00", server.balance("5010010001"));
        assertEquals("You have received KES 50.00 airtime from Jane Wanjiku Mwangi.", server.smsTo(JANE).get(0));

        click(airtime, R.id.radio_other);
        // Choosing another number starts the contact picker for a result. The captured intent lets
        // the picker be started by hand and its answer fed back.
        IntentForResult toPicker = shadowOf(airtime).getNextStartedActivityForResult();
        Activity picker = start(ContactPickerActivity.class, toPicker.intent);
        // The picker is walked by position: the content root's first child holds the list, and its
        // row 0 is the seeded contact.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(0)).performItemClick(null, 0, 0);
        ArrayList<View> done = new ArrayList<>();
        root.findViewsWithText(done, "DONE", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        // The result code and intent that the picker set are handed back to the airtime screen
        // here, which completes the round trip started by the picker.
        shadowOf(airtime).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("0711222333", text(airtime, R.id.ed_phone_number));
        click(airtime, R.id.select);
        // Paying for another number needs the source account picked from the server's list,
        // whereas the self case used the prefilled member number.
        pick("5010010001");
        type(airtime, R.id.ed_amount, "100");
        click(airtime, R.id.button_send);
        enterPin("1234");
        // Waits until the recipient's number has one SMS; after that, 24950.00 less 100 gives the
        // 24850.00 asserted below.
        waitFor(() -> server.smsTo("0711222333").size() == 1);
        assertEquals("You have received KES 100.00 airtime from Jane Wanjiku Mwangi.", server.smsTo("0711222333").get(0));
        assertEquals("24850.00", server.balance("5010010001"));
    }

    @Test
    public void withdrawToOwnPhone() {
        signIn(JANE, "101001", "11", "1234");
        WithdrawMobile screen = start(WithdrawMobile.class);
        // Choosing another number only raises the security notice, and the phone field keeps the
        // member's own number.
        click(screen, R.id.radio_other);
        waitForDialog("Attention", "This functionality has been disabled due to security.");
        assertEquals(JANE, text(screen, R.id.ed_phone_number));
        click(screen, R.id.select);
        pick("FOSA SAVINGS-5010010001");
        type(screen, R.id.ed_amount, ".");
        click(screen, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        // 25001 is one more than the 25000.00 held, the smallest whole amount that gets the
        // insufficient-funds dialog.
        type(screen, R.id.ed_amount, "25001");
        click(screen, R.id.button_send);
        waitForDialog("Insufficient funds", "Hi Jane you have insufficient funds in your account");
        type(screen, R.id.ed_amount, "1000");
        click(screen, R.id.button_send);
        enterPin("1234");

        waitForDialog("WithdrawMobile", "Request to withdraw funds to WithdrawMobile was Successful");
        // 25000.00 less the 1000 withdrawn leaves 24000.00.
        assertEquals("24000.00", server.balance("5010010001"));
        assertEquals("M-PESA: you have received KES 1000.00 from Ukulima Sacco.", server.smsTo(JANE).get(0));
    }

    @Test
    public void stkPushToTheSaccoPaybill() {
        signIn(JANE, "101001", "11", "1234");
        StkPush screen = start(StkPush.class);
        // A business number alone still leaves the source account empty, so the first send gets
        // the empty-fields dialog.
        type(screen, R.id.business_number, "555101");
        click(screen, R.id.button_send);
        waitForDialog("Empty Fields", "Some Field's are empty");
        click(screen, R.id.account_from);
        pick("Member Deposits");
        type(screen, R.id.ed_amount, ".");
        click(screen, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        type(screen, R.id.ed_amount, "700");
        click(screen, R.id.button_send);

        // The amount field clears once the request is done, so the balance is read only after
        // that.
        waitFor(() -> text(screen, R.id.ed_amount).isEmpty());
        // The Member Deposits account rises by 700 to 80700.00, which means it held 80000.00
        // before.
        assertEquals("80700.00", server.balance("5010010002"));
        assertEquals("Confirmed. KES 700.00 paid to Ukulima Sacco for account Member Deposits.", server.smsTo(JANE).get(0));
    }

    @Test
    public void paymentScreensSayWhenThereIsNoConnection() {
        // Runs once for each value of the flag passed to putOffline, and every one of the three
        // screens must show the dialog in both cases.
        for (boolean noMobileRadio : new boolean[]{false, true}) {
            putOffline(app, noMobileRadio);
            for (Class<? extends Activity> screen : Arrays.asList(StkPush.class, Airtime.class, WithdrawMobile.class)) {
                start(screen);
                // The screen's simple name is the assertion message, so a failure names the screen
                // that showed no dialog.
                assertTrue(screen.getSimpleName(), dialogTexts().contains("No Internet Connection!"));
            }
        }
    }

    @Test
    public void paybillListsBillersAndOpensTheirDetails() {
        signIn(JANE, "101001", "11", "1234");
        Paybill paybill = start(Paybill.class);
        RecyclerView list = paybill.findViewById(R.id.mrecyclerView);
        // The RecyclerView creates no rows until it is measured and laid out, so a fixed 1080 by
        // 1920 frame is forced before its texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("DSTV", "Kenya Power", "GOTV", "Nairobi Water",
                "Pay for your GOTV bills")));

        // Row index 2 is the GOTV biller, and its name must become the details screen's title.
        list.getChildAt(2).performClick();
        PayBillDetails details = next(paybill, PayBillDetails.class);
        assertEquals("GOTV", details.getSupportActionBar().getTitle());
    }

    @Test
    public void schoolSearchField() {
        signIn(JANE, "101001", "11", "1234");
        School school = start(School.class);
        FloatingSearchView search = school.findViewById(R.id.floating_search_view);
        search.setSearchFocused(true);
        // Focusing the search hides the image, and clearing focus must show it again.
        waitFor(() -> school.findViewById(R.id.img_view).getVisibility() == View.GONE);
        search.setSearchText("Alliance");
        // The typed text is echoed in a toast, which is what the field is checked for here.
        assertEquals("Alliance", ShadowToast.getTextOfLatestToast());
        search.clearSearchFocus();
        waitFor(() -> school.findViewById(R.id.img_view).getVisibility() == View.VISIBLE);
    }
}
