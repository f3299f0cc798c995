/*
 * Tests the transaction cards and the transfer screens. It checks which cards show, what each card
 * opens and how a denied contacts permission is handled, then covers the transfer hub's cards. It
 * goes on to transfers to another member, to a deposit account, between a member's own accounts,
 * to shares and to a bank. Each transfer test walks its screen through the refusal dialogs to a
 * PIN-confirmed send and checks the server's balances on both sides. Two tests first route the
 * confirmed send to an error page, so the app must report a lost connection and still let the send
 * be repeated.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccount;
import com.brivevo.coopMIS.R;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import unnamed.AppUtils;

public class TransferTest extends TransactTestBase {

    /**
     * Takes the next started activity off Robolectric's queue and returns its class name, so each
     * card click is matched with exactly the screen it launched.
     */
    private String started() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Confirms the PIN while the error page answers, waits for the app to say so, then taps send again. */
    private void sendAgainAfterAnErrorPage(Activity screen) throws IOException {
        // The order matters. The error page must be on before the PIN confirms, so that request
        // fails. It must be off before send is tapped again, so the caller's next enterPin reaches
        // the real server.
        waitForDialog("Please enter your pin to proceed");
        answerWithErrorPage(true);
        enterPin("1234");
        waitForDialog("Connection Lost");
        answerWithErrorPage(false);
        click(screen, R.id.button_send);
    }

    @Test
    public void transactCardsFollowTheSaccoFeatures() {
        TransactClass transact = openTransact(JANE, "1234");
        for (int card : new int[]{R.id.card_Mpesa, R.id.card_Airtime, R.id.card_transfer}) {
            assertEquals(View.VISIBLE, transact.findViewById(card).getVisibility());
        }
        // The default account setting is filled in only after the member's accounts arrive, so it
        // is polled instead of read at once.
        waitFor(() -> AppUtils.SettingsStore.getSetting(transact, "AccountNo").equals("FOSA Savings - 5010010001"));

        PermissionsRequest asked = shadowOf(transact).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The permission is answered as denied, and the same request object must still be the last
        // one, which shows that no new request was made in a loop.
        transact.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(transact).getLastRequestedPermission());

        // These are parallel arrays: the card at index i must launch the screen at the same index.
        int[] cards = {R.id.card_transfer, R.id.card_Airtime, R.id.card_loans, R.id.card_balance, R.id.card_interswitch};
        Class<?>[] screens = {Transfer.class, Airtime.class, Mobiloan.class, MyAccount.class, Interswitch.class};
        for (int i = 0; i < cards.length; i++) {
            click(transact, cards[i]);
            assertEquals(screens[i].getName(), started());
        }
        // Withdraw and load do not open a screen; one shows an inactive notice on the cards screen
        // and the other shows a coming-soon dialog.
        click(transact, R.id.card_withraw);
        waitForScreen(transact, "Feature is not active");
        click(transact, R.id.card_load);
        waitForDialog("Coming Soon", "We are pleased to inform you that We working very hard to bring this feature.");
    }

    @Test
    public void transferCardsOpenTheTransferScreens() {
        TransactClass transact = openTransact(JANE, "1234");
        click(transact, R.id.card_transfer);
        Transfer transfer = next(transact, Transfer.class);
        waitFor(() -> transfer.findViewById(R.id.toAccount).getVisibility() == View.VISIBLE);

        int[] cards = {R.id.toMember, R.id.to_deposit, R.id.to_shares};
        Class<?>[] screens = {TransferToMember.class, TransferToDeposit.class, TransferToShares.class};
        for (int i = 0; i < cards.length; i++) {
            click(transfer, cards[i]);
            assertEquals(screens[i].getName(), started());
        }
        // The own-accounts card reuses the deposit transfer screen, told apart by the transfer
        // extra set to individual.
        click(transfer, R.id.toAccount);
        Intent own = shadowOf(transfer).getNextStartedActivity();
        assertEquals(TransferToDeposit.class.getName(), own.getComponent().getClassName());
        assertEquals("individual", own.getStringExtra("transfer"));

        click(transfer, R.id.to_bank);
        waitForScreen(transfer, "Feature is currently inactive..");
    }

    @Test
    public void transferToAnotherMemberMovesTheMoney() throws IOException {
        TransferToMember screen = openTransfer(JANE, "1234", R.id.toMember, TransferToMember.class);
        // A search by phone number lists the recipient's accounts, and picking one sets the
        // destination before the source is chosen.
        type(screen, R.id.ed_phone_number, "0722000111");
        click(screen, R.id.btn_search);
        pick("5010020001:FOSA Savings");
        click(screen, R.id.account_from);
        pick("5010010001:FOSA Savings");
        assertEquals("(FOSA Savings)", text(screen, R.id.account_title));
        type(screen, R.id.ed_amount, "500");
        click(screen, R.id.button_send);
        // The first confirmed send hits the error page; the helper taps send again and this PIN
        // completes it. The 500 moves once: 25000.00 less 500 is 24500.00, and 3000.00 becomes
        // 3500.00.
        sendAgainAfterAnErrorPage(screen);
        enterPin("1234");

        waitForScreen(screen, "Request for funds transfer of amount KES 500 has been sent", "5010010001", "5010020001");
        assertEquals("24500.00", server.balance("5010010001"));
        assertEquals("3500.00", server.balance("5010020001"));
    }

    @Test
    public void transferToMemberRefusals() throws IOException {
        TransferToMember screen = openTransfer(JANE, "1234", R.id.toMember, TransferToMember.class);
        type(screen, R.id.ed_phone_number, "0799999999");
        answerWithErrorPage(true);
        click(screen, R.id.btn_search);
        waitForDialog("Connection Lost");
        // After a failed search the loader must be hidden again, not left showing.
        assertEquals(View.GONE, screen.findViewById(R.id.loader).getVisibility());
        answerWithErrorPage(false);
        click(screen, R.id.btn_search);
        waitForScreen(screen, "Member account not found");

        // The member's own number in local form finds her own account, so picking it on both sides
        // sets up the same-account refusal.
        type(screen, R.id.ed_phone_number, "0712345678");
        click(screen, R.id.btn_search);
        pick("5010010001:FOSA Savings");
        click(screen, R.id.account_from);
        pick("5010010001:FOSA Savings");
        click(screen, R.id.button_send);
        waitForDialog("Empty Fields", "Some Field's are empty");
        type(screen, R.id.ed_amount, "100");
        click(screen, R.id.button_send);
        waitForDialog("Attention", "Accounts cannot be similar");

        type(screen, R.id.ed_phone_number, "0722000111");
        click(screen, R.id.btn_search);
        pick("5010020001:FOSA Savings");
        // One cent over the 25000.00 balance is enough to be refused.
        type(screen, R.id.ed_amount, "25000.01");
        click(screen, R.id.button_send);
        waitForDialog("Insufficient funds", "Hi Jane you have insufficient funds in your account");
        type(screen, R.id.ed_amount, "100");
        click(screen, R.id.button_send);
        // A wrong PIN is refused and the balance must stay at 25000.00.
        enterPin("4321");
        waitForDialog("Attention", "Enter the correct password");
        assertEquals("25000.00", server.balance("5010010001"));
        type(screen, R.id.ed_amount, ".");
        click(screen, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        click(screen, R.id.button_cancel);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void transferToADepositAccount() {
        TransferToDeposit screen = openTransfer(JANE, "1234", R.id.to_deposit, TransferToDeposit.class);
        click(screen, R.id.select);
        pick("5010010001");
        // Picking an account shows its product name in brackets.
        assertEquals("(FOSA Savings)", text(screen, R.id.account_name));
        type(screen, R.id.destination_account, "5010010002");
        click(screen, R.id.button_send);
        waitForDialog("Empty Fields", "Some Field's are empty");
        type(screen, R.id.ed_amount, ".");
        click(screen, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        type(screen, R.id.ed_amount, "1000");
        click(screen, R.id.button_send);
        enterPin("1234");

        waitForDialog("Success", "Funds Transfer Request Successful");
        assertEquals("24000.00", server.balance("5010010001"));
        assertEquals("81000.00", server.balance("5010010002"));
    }

    @Test
    public void transferBetweenOwnAccounts() {
        // A second member with two accounts. Picking the same account on both sides is refused
        // before any PIN is asked.
        TransferToDeposit screen = openTransfer("+254733555000", "1111", R.id.toAccount, TransferToDeposit.class);
        click(screen, R.id.select);
        pick("5010030001");
        click(screen, R.id.et_account_to);
        pick("5010030001");
        type(screen, R.id.ed_amount, "300");
        click(screen, R.id.button_send);
        waitForDialog("Attention", "Accounts cannot be similar");

        // The destination is changed and then the source is picked again, and the destination's
        // name must still show after the source changes.
        click(screen, R.id.account_name_to);
        pick("5010030002");
        click(screen, R.id.select);
        pick("5010030001");
        assertEquals("(FOSA Current)", text(screen, R.id.account_name_to));
        click(screen, R.id.button_send);
        enterPin("1111");

        waitForDialog("Success", "Funds Transfer Request Successful");
        // Moving 300 leaves 500.00 on the source and 300.00 on the destination, so they held
        // 800.00 and 0.00 before.
        assertEquals("500.00", server.balance("5010030001"));
        assertEquals("300.00", server.balance("5010030002"));
    }

    @Test
    public void transferToSharesChecksTheBalance() {
        TransferToShares screen = openTransfer(JANE, "1234", R.id.to_shares, TransferToShares.class);
        click(screen, R.id.select);
        pick("5010010001");
        type(screen, R.id.ed_amount, "2000");
        click(screen, R.id.button_send);
        // With no destination, an amount alone is still an empty-fields case.
        waitForDialog("Empty Fields", "Some Field's are empty");
        type(screen, R.id.destination_account, "5010010003");
        // 30000 is over the 25000.00 balance.
        type(screen, R.id.ed_amount, "30000");
        click(screen, R.id.button_send);
        waitForDialog("Insufficient funds", "Hi Jane you have insufficient funds in your account");
        type(screen, R.id.ed_amount, ".");
        click(screen, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        type(screen, R.id.ed_amount, "2000");
        click(screen, R.id.button_send);
        enterPin("1234");

        waitForScreen(screen, "Transfer request of KES 2000 has been submitted Successfully", "5010010001", "5010010003");
        // 25000.00 less 2000 gives 23000.00, and the shares account ends at 12000.00.
        assertEquals("23000.00", server.balance("5010010001"));
        assertEquals("12000.00", server.balance("5010010003"));
    }

    @Test
    public void transferToBankWhenTheHostStartsIt() throws IOException {
        // Started directly, because the hub's bank card only shows an inactive notice.
        signIn(JANE, "101001", "11", "1234");
        TransferToBank screen = start(TransferToBank.class);
        click(screen, R.id.choose_bank);
        pick("Equity Bank");
        click(screen, R.id.account_from);
        pick("5010010001");
        type(screen, R.id.destination_account, "0123456789");
        type(screen, R.id.ed_amount, ".");
        click(screen, R.id.button_send);
        waitForDialog("Invalid Amount", "Please enter a valid amount");
        type(screen, R.id.ed_amount, "1500");
        click(screen, R.id.button_send);
        sendAgainAfterAnErrorPage(screen);
        enterPin("1234");

        waitForDialog("Success", "Funds Transfer request is being processed");
        // The chosen bank's name must still be in its field after the send.
        assertEquals("Equity Bank", text(screen, R.id.choose_bank));
        // 25000.00 less 1500 gives 23500.00, which shows the repeated send was debited once.
        assertEquals("23500.00", server.balance("5010010001"));
    }
}
