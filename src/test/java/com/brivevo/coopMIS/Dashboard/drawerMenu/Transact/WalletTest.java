/*
 * Tests the wallet opened from the transaction cards' wallet card. It covers showing the member's
 * wallet, refused permissions, creating a wallet, top-up, balance, the mini statement, scanning a
 * code to pay, transfers out, bill payments and an account-lookup biller. Helpers open the wallet
 * for a member, write into dialog fields, and send while pressing back, while answerWithErrorPage
 * makes replies come back as an HTML page instead of JSON. Results are read from dialog and toast
 * texts and from the server's wallet balances. The sums show that the JANE member's wallet holds
 * 1500.00 before each test's first payment.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSession;
import unnamed.Record;
import unnamed.TransactionInfo;
import unnamed.TransactionStatusAdapter;

public class WalletTest extends TransactTestBase {

    /**
     * A member with no wallet yet, so opening the wallet offers to create one.
     */
    private static final String JOHN = "+254722000111";

    /** Signs the member in (sacco 101001) and opens the wallet from TransactClass's Interswitch card. */
    private Interswitch wallet(String msisdn, String pin) {
        // Granted when the intro asked for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        TransactClass transact = openTransact(msisdn, pin);
        click(transact, R.id.card_interswitch);
        return next(transact, Interswitch.class);
    }

    /** Jane's wallet, once its details are in. */
    private Interswitch janesWallet() {
        Interswitch wallet = wallet(JANE, "1234");
        // The wallet number appears once the wallet details have loaded, so tests that use the
        // wallet start only after that.
        waitFor(() -> text(wallet, R.id.walletnoTxt).equals("1100223344"));
        return wallet;
    }

    /**
     * Writes into a field of whichever dialog showed last, so it must be called after that dialog
     * has opened.
     */
    private static void typeInDialog(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    @Test
    public void walletShowsTheMembersWallet() {
        Interswitch wallet = janesWallet();
        assertTrue(texts(wallet).containsAll(Arrays.asList("Jane Wanjiku Mwangi", "1100223344", "5061020123456789",
                "Top up your Verve wallet from your Mpesa by clicking on My Account->Top up")));
    }

    @Test
    public void refusedPermissionsNeitherBlockTheWalletNorComeBackInALoop() {
        TransactClass transact = openTransact(JANE, "1234");
        click(transact, R.id.card_interswitch);
        Interswitch wallet = next(transact, Interswitch.class);
        // The wallet must open without a blocking dialog even though no permission was granted,
        // and asks for phone state instead.
        assertFalse(dialog().isShowing());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(wallet).getLastRequestedPermission().requestedPermissions[0]);

        tap(wallet, "Pay");
        InterswitchPay pay = next(wallet, InterswitchPay.class);
        PermissionsRequest asked = shadowOf(pay).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The camera permission is answered as denied, and the same request must still be the last
        // one, so it is not asked for again.
        pay.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(pay).getLastRequestedPermission());
    }

    /** Gives the signed-in member this full name, as the member details would. */
    private static void renameMember(String name) throws Exception {
        // The field is private on Record, so reflection writes it on the session's member record,
        // and the next create attempt sees this name.
        Field memberName = Record.class.getDeclaredField("memberName");
        memberName.setAccessible(true);
        memberName.set(AppSession.getInstance().getMemberRecord(), name);
    }

    @Test
    public void memberWithoutWalletCreatesOne() throws Exception {
        Interswitch wallet = wallet(JOHN, "4321");
        waitFor(() -> dialogTexts().contains("Create Verve wallet"));
        Dialog create = dialog();
        // The first tap with the email empty leaves the dialog up, with its hint asking for an
        // email.
        tapInDialog("Create wallet");
        assertEquals("Please enter email address", ((EditText) dialog().findViewById(R.id.emailAddress)).getHint().toString());

        typeInDialog(R.id.emailAddress, "john.ouma@example.com");
        // A single word is refused for lacking a first and a last name.
        renameMember("Ouma");
        tapInDialog("Create wallet");
        waitFor(() -> dialogTexts().contains("A first and a last name are needed to create a wallet"));
        // Four words pass. The create dialog kept from earlier is tapped directly, because the
        // name error may now be the latest dialog.
        renameMember("John Otieno Ouma Odhiambo");
        tap(create.getWindow().getDecorView(), "Create wallet");
        waitFor(() -> !text(wallet, R.id.walletCard).isEmpty());
        assertTrue(texts(wallet).contains("Wallet created successfully"));
        // The new wallet number is 11 followed by eight digits, and the new wallet starts at 0.00.
        assertTrue(text(wallet, R.id.walletnoTxt).matches("11\\d{8}"));
        assertEquals("0.00", server.walletBalance(JOHN));
    }

    /** Opens the wallet while its details come back unreadable, so the create-wallet dialog shows, and fills it in. */
    private static void createWalletAfterAnUnreadableFetch(TransactClass transact) {
        click(transact, R.id.card_interswitch);
        next(transact, Interswitch.class);
        // Polled, because the unreadable reply is what brings up the create dialog.
        waitFor(() -> dialogTexts().contains("Create Verve wallet"));
        typeInDialog(R.id.emailAddress, "jane@example.com");
    }

    @Test
    public void aWalletCreationThatFailsIsReported() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TransactClass transact = openTransact(JANE, "1234");
        // The error page is on before the wallet opens, so both the wallet fetch and the first
        // create attempt fail.
        answerWithErrorPage(true);
        createWalletAfterAnUnreadableFetch(transact);
        tapInDialog("Create wallet");
        seeConnectionLost();
        // After OK, the wallet is opened again for a fresh dialog. With the server back, creating
        // one for JANE, who already has a wallet, is refused.
        createWalletAfterAnUnreadableFetch(transact);
        answerWithErrorPage(false);
        tapInDialog("Create wallet");
        waitFor(() -> dialogTexts().containsAll(Arrays.asList("Error!", "You already have a wallet")));
    }

    @Test
    public void topUpBalanceAndMiniStatement() {
        Interswitch wallet = janesWallet();
        tap(wallet, "My account");
        InterswitchAccount account = next(wallet, InterswitchAccount.class);

        tap(account, "Top up");
        // Submitting with no amount is refused with a toast, and a decimal amount, 500.50, is
        // refused with the same message.
        tapInDialog("Submit");
        assertEquals("Please enter amount!", ShadowToast.getTextOfLatestToast());
        typeInDialog(R.id.et_amount, "500.50");
        tapInDialog("Submit");
        assertTrue(dialogTexts().contains("Please enter amount!"));
        // With phone state denied, submit asks for that permission instead of sending.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tap(account, "Top up");
        typeInDialog(R.id.et_amount, "500");
        tapInDialog("Submit");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(account).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tap(account, "Top up");
        typeInDialog(R.id.et_amount, "500");
        tapInDialog("Submit");
        assertTrue(ShadowToast.showedToast("Sending top up request..."));
        waitFor(() -> "Request sent successfully!".equals(ShadowToast.getTextOfLatestToast()));
        // 1500.00 plus the 500 top-up gives 2000.00, which the balance dialog then shows.
        assertEquals("2000.00", server.walletBalance(JANE));
        assertTrue(server.smsTo(JANE).contains("Confirmed. KES 500.00 paid to Verve wallet 1100223344."));

        tap(account, "Balance");
        waitFor(() -> dialogTexts().contains("KES 2000.00"));
        tapInDialog("Done");

        tap(account, "Mini statement");
        ISWMinistatement statement = next(account, ISWMinistatement.class);
        waitFor(() -> texts(statement).contains("ISW5001"));
        assertTrue(texts(statement).containsAll(Arrays.asList("ISW0901", "Successful", JANE)));
    }

    @Test
    public void payScansTheCodeIntoTheMerchantField() throws Exception {
        Interswitch wallet = janesWallet();
        tap(wallet, "Pay");
        InterswitchPay pay = next(wallet, InterswitchPay.class);
        assertTrue(texts(pay).containsAll(Arrays.asList("Jane Wanjiku Mwangi", "M1001")));

        tap(pay, "Scan QR code");
        // Once scanning starts, the scanner is the content view's first child.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        // The running scan lets its camera go while the screen is paused and takes it back on resume.
        Field camera = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        camera.setAccessible(true);
        waitFor(() -> cameraOf(scanner, camera) != null);
        // Pausing must set the camera wrapper to null, and resuming must set it again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pay);
        assertNull(camera.get(scanner));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pay);
        waitFor(() -> cameraOf(scanner, camera) != null);
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        // What the scanner hands on when the camera reads a QR code.
        ((ZXingScannerView.ResultHandler) handler.get(scanner))
                .handleResult(new Result("MERCHANT-7788", null, null, BarcodeFormat.QR_CODE));
        // The scanned code must land in the merchant field and also be echoed in a toast.
        assertEquals("MERCHANT-7788", text(pay, R.id.enterID));
        assertEquals("MERCHANT-7788", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Wraps the checked exception so the field can be read inside a waitFor lambda.
     */
    private static Object cameraOf(ZXingScannerView scanner, Field camera) {
        try {
            return camera.get(scanner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends, pressing back while the transfer is on its way: the progress stays, so it cannot be sent twice. */
    private static void send(Activity screen) {
        click(screen, R.id.submitBtn);
        Dialog progress = dialog();
        // Back is pressed on the progress dialog that the send opened, and it must stay showing.
        // The wait then ends on either the Response or the Failed dialog.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        waitFor(() -> dialogTexts().contains("Response") || dialogTexts().contains("Failed"));
    }

    @Test
    public void transfersMoveMoneyOutOfTheWallet() {
        Interswitch wallet = janesWallet();
        tap(wallet, "Transfer");
        InterswitchTransfer transfer = next(wallet, InterswitchTransfer.class);

        tap(transfer, "To M-Pesa");
        ISWtoMpesa mpesa = next(transfer, ISWtoMpesa.class);
        assertEquals("1100223344", text(mpesa, R.id.walletNo));
        tap(mpesa, "Send");
        // Send with nothing typed is refused with a toast before any request is made.
        assertEquals("Please input amount!", ShadowToast.getTextOfLatestToast());
        type(mpesa, R.id.etPhoneNumber, "+254700111222");
        // 5000 is over the 1500.00 in the wallet, so this first send fails and the wallet keeps
        // its balance.
        type(mpesa, R.id.enterAmount, "5000");
        send(mpesa);
        assertTrue(dialogTexts().containsAll(Arrays.asList("Failed", "Insufficient funds")));
        tapInDialog("DONE");
        type(mpesa, R.id.enterAmount, "300");
        send(mpesa);
        assertTrue(dialogTexts().containsAll(Arrays.asList("Response", "Approved or completed successfully")));
        // 1500.00 less 300 gives 1200.00, and the recipient number gets one SMS.
        assertEquals("1200.00", server.walletBalance(JANE));
        assertEquals(1, server.smsTo("+254700111222").size());

        tap(transfer, "To bank");
        ISWtoBank bank = next(transfer, ISWtoBank.class);
        // The first bank is chosen once the list is in and laid out.
        waitFor(() -> screen(bank) != null && text(bank, R.id.etBank).equals("068-Equity Bank"));
        type(bank, R.id.enterAmount, "200");
        send(bank);
        assertTrue(dialogTexts().contains("Approved or completed successfully"));
        // 1200.00 less 200 gives 1000.00.
        assertEquals("1000.00", server.walletBalance(JANE));

        tap(transfer, "To T-Kash");
        ISWtoTkash tkash = next(transfer, ISWtoTkash.class);
        type(tkash, R.id.etPhoneNumber, "+254711000333");
        type(tkash, R.id.enterAmount, "100");
        send(tkash);
        assertTrue(dialogTexts().contains("Approved or completed successfully"));
        // 1000.00 less 100 gives 900.00.
        assertEquals("900.00", server.walletBalance(JANE));

        tap(transfer, "To wallet");
        ISWtoWallet toWallet = next(transfer, ISWtoWallet.class);
        type(toWallet, R.id.etWalletNumber, "1100556677");
        type(toWallet, R.id.enterAmount, "100");
        send(toWallet);
        assertTrue(dialogTexts().contains("Approved or completed successfully"));
        assertEquals("800.00", server.walletBalance(JANE));
        // 900.00 less 100 gives 800.00, and the receiving wallet, that of the member
        // +254733555000, ends at 300.00.
        assertEquals("300.00", server.walletBalance("+254733555000"));
    }

    /** Fills the biller's dialog and pays, waiting for the payment's confirmation. */
    private static void payBill(Activity utilities, String card, int accountField, String account, int amountField, String amount) {
        tap(utilities, card);
        typeInDialog(accountField, account);
        typeInDialog(amountField, amount);
        tapInDialog("Pay");
        // Only the fixed start of the confirmation is matched, so the transaction reference after
        // it is not pinned.
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.startsWith("Approved or completed successfully. Transaction reference is ISW")));
    }

    @Test
    public void billsArePaidFromTheWallet() {
        Interswitch wallet = janesWallet();
        tap(wallet, "Utilities");
        InterswitchUtilities utilities = next(wallet, InterswitchUtilities.class);

        // Each bill takes 100 from 1500.00, giving 1400, 1300, 1200, 1100 and then 1000.00.
        payBill(utilities, "KPLC Postpaid", R.id.etKplcMeter, "14253647", R.id.etKplcAmount, "100");
        assertEquals("1400.00", server.walletBalance(JANE));
        payBill(utilities, "KPLC Prepaid", R.id.etKplcMeter, "22334455", R.id.etKplcAmount, "100");
        assertEquals("1300.00", server.walletBalance(JANE));
        payBill(utilities, "GOtv", R.id.etGotvAccount, "7012345678", R.id.etGotvAmount, "100");
        assertEquals("1200.00", server.walletBalance(JANE));
        payBill(utilities, "StarTimes", R.id.etStarAccount, "01234567890", R.id.etStarAmount, "100");
        assertEquals("1100.00", server.walletBalance(JANE));
        payBill(utilities, "Nairobi Water", R.id.etWaterAccount, "3004001", R.id.etWaterAmount, "100");
        assertEquals("1000.00", server.walletBalance(JANE));

        tap(utilities, "Nairobi Water");
        typeInDialog(R.id.etWaterAccount, "3004001");
        // 5000 is more than the 1000.00 left, so the payment is refused with an error and the
        // balance must not move.
        typeInDialog(R.id.etWaterAmount, "5000");
        tapInDialog("Pay");
        waitFor(() -> dialogTexts().contains("Error!"));
        assertTrue(dialogTexts().contains("Insufficient funds"));
        assertEquals("1000.00", server.walletBalance(JANE));

        // This biller only shows the under-construction dialog.
        tap(utilities, "Jambojet");
        assertTrue(dialogTexts().containsAll(Arrays.asList("Under Construction", "This feature is still under construction.")));
    }

    @Test
    public void zukuLooksUpTheAccountThenPays() {
        Interswitch wallet = janesWallet();
        tap(wallet, "Utilities");
        InterswitchUtilities utilities = next(wallet, InterswitchUtilities.class);
        tap(utilities, "Zuku");
        TextView status = dialog().findViewById(R.id.accountStatus);

        typeInDialog(R.id.etZukuAccount, "99999");
        // Typing an account number starts a lookup; the status line is polled first for an unknown
        // account and then for a registered one.
        waitFor(() -> status.getText().toString().equals("Account does not exists!"));
        typeInDialog(R.id.etZukuAccount, "12345");
        waitFor(() -> status.getText().toString().equals("Registered under JANE WANJIKU"));

        typeInDialog(R.id.etZukuAmount, "250");
        tapInDialog("Pay");
        waitFor(() -> dialogTexts().contains("Alert!"));
        assertTrue(dialogTexts().contains("Approved or completed successfully. Transaction reference is ISW5001"));
        // 1500.00 less 250 gives 1250.00.
        assertEquals("1250.00", server.walletBalance(JANE));
    }

    private static void seeConnectionLost() {
        // Waits for the dialog and dismisses it with OK, so the next step does not find it still
        // showing.
        waitFor(() -> dialogTexts().contains("Connection Lost"));
        tapInDialog("OK");
    }

    private static void sendAndSeeConnectionLost(Activity transfer) {
        type(transfer, R.id.enterAmount, "100");
        click(transfer, R.id.submitBtn);
        seeConnectionLost();
    }

    @Test
    public void moneyRequestsAnsweredWithoutJsonSayTheConnectionIsLost() throws IOException {
        Interswitch wallet = janesWallet();
        tap(wallet, "Transfer");
        InterswitchTransfer transfer = next(wallet, InterswitchTransfer.class);
        // The error page is on before the bank screen opens, so its own list fetch fails first and
        // then its send fails.
        answerWithErrorPage(true);
        tap(transfer, "To bank");
        ISWtoBank bank = next(transfer, ISWtoBank.class);
        seeConnectionLost();
        sendAndSeeConnectionLost(bank);
        tap(transfer, "To T-Kash");
        sendAndSeeConnectionLost(next(transfer, ISWtoTkash.class));
        tap(transfer, "To wallet");
        sendAndSeeConnectionLost(next(transfer, ISWtoWallet.class));
        tap(wallet, "Utilities");
        InterswitchUtilities utilities = next(wallet, InterswitchUtilities.class);
        tap(utilities, "GOtv");
        typeInDialog(R.id.etGotvAmount, "100");
        // Bill payment, and top-up below, must report the lost connection just as the transfers
        // do.
        tapInDialog("Pay");
        seeConnectionLost();

        tap(wallet, "My account");
        InterswitchAccount account = next(wallet, InterswitchAccount.class);
        tap(account, "Top up");
        typeInDialog(R.id.et_amount, "100");
        tapInDialog("Submit");
        seeConnectionLost();
    }

    @Test
    public void miniStatementRowShowsItsOwnStatusAndADateItCannotRead() {
        Interswitch wallet = janesWallet();
        tap(wallet, "My account");
        InterswitchAccount account = next(wallet, InterswitchAccount.class);
        tap(account, "Mini statement");
        ISWMinistatement statement = next(account, ISWMinistatement.class);
        waitFor(() -> texts(statement).contains("ISW0901"));
        // The adapter is built here with two rows so binding can be checked on its own. The holder
        // is bound to row 0 and then row 1, and it must not keep row 0's status text. A date in a
        // format the adapter cannot parse must still be shown as given.
        TransactionStatusAdapter adapter = new TransactionStatusAdapter(statement, Arrays.asList(
                new TransactionInfo("ISW0901", "0.00", JANE, "2024-11-05 10:15:00", "Approved or completed successfully"),
                new TransactionInfo("ISW0902", "0.00", JANE, "05/11/2024", "Reversed")));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(statement.findViewById(R.id.mRecyclerView), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        List<String> shown = visibleTexts(row.itemView);
        assertTrue(shown.containsAll(Arrays.asList("ISW0902", "05/11/2024")));
        assertFalse(shown.contains("Successful"));
    }
}
