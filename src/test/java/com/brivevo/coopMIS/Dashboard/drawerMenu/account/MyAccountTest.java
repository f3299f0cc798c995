/*
 * Robolectric tests that drive the member account screens against a test server, asserting on the
 * texts the screens display and on the records the server holds. Most tests sign in first and then
 * open a screen from a dashboard card, from the drawer, or by starting the activity directly. The
 * helpers transfer and enable change server or screen state in the middle of a test, so later
 * assertions can check that a reload shows the new figures. Some tests bind adapters to rows by
 * hand to check what a reused row shows.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.account;

import static com.brivevo.coopMIS.Dashboard.DashboardMainTest.clickDrawerItem;
import static com.brivevo.coopMIS.Dashboard.DashboardMainTest.find;
import static com.brivevo.coopMIS.Dashboard.DashboardMainTest.press;
import static com.brivevo.coopMIS.Dashboard.DashboardMainTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.AccountSelection;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.products.ProductDetails;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;
import com.github.clans.fab.FloatingActionMenu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AccountDetailsAdapter;
import unnamed.AppUtils;
import unnamed.DetailItem;
import unnamed.LoanInfo;
import unnamed.PersonShareAdapter2;
import unnamed.Prefs;

/**
 * Each test signs in first, because the transfer body and the screens read the session's token
 * store and the stored device id.
 */
public class MyAccountTest extends SaccoTestBase {

    /**
     * The phone and corporate number passed here are the ones that the transfer body and the
     * expected purchase records repeat, so all three must change together.
     */
    private DashboardMain signInJane() {
        DashboardMain home = (DashboardMain) signIn("+254712345678", "101001", "11", "1234");
        // IntroActivity asks for the phone state on the app's first start; the member allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return home;
    }

    /** A transfer between Jane's accounts, as the transfer screens post it. */
    private void transfer(String from, String to, String amount) {
        // A one-element array lets the anonymous callback hand its response back, since a lambda
        // or inner class may only capture effectively final locals.
        final String[] reply = new String[1];
        // The JSON body is built by concatenation, with the API key and token taken from the
        // session and the device id from Prefs, so this works only after sign-in has filled them.
        ApiClient.postRequestWithToken(app, ApiClient.fundsTransferPath, "{\"authorization_credentials\":{"
                + "\"api_key\":\"" + AppSession.getInstance().getTokenStore().getApiKey() + "\","
                + "\"device_id\":\"" + Prefs.getString("DEVICE_ID", null) + "\","
                + "\"token\":\"" + AppSession.getInstance().getTokenStore().getToken() + "\"},"
                + "\"msisdn\":\"+254712345678\",\"corporate_no\":\"101001\",\"acc_from\":\"" + from + "\","
                + "\"acc_to\":\"" + to + "\",\"amount\":\"" + amount + "\"}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        });
        // Any non-null reply ends the wait, whether the server accepted the transfer or refused
        // it; the test checks the outcome through server.balance.
        waitFor(() -> reply[0] != null);
    }

    /**
     * Reloads a MyAccount screen by picking one section in its enable dialog, or cancels the
     * dialog when choice is null.
     */
    private static void enable(MyAccount account, String choice) {
        ((FloatingActionMenu) account.findViewById(R.id.fab)).open(false);
        account.findViewById(R.id.enable).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (choice != null) press(dialog, choice);
        // A null choice presses Cancel and picks nothing; otherwise the chosen option is pressed
        // first and then Okay confirms it.
        press(dialog, choice == null ? "Cancel" : "Okay");
    }

    private static String title(MyAccount account) {
        return ((TextView) account.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Balances shown before and after a transfer; the drawer path; an unregistered default
     * account.
     */
    @Test
    public void balanceShowsTheMembersAccountsAsTheyStand() {
        DashboardMain home = signInJane();
        home.findViewById(R.id.cv_account_balance).performClick();
        MyAccount account = next(home, MyAccount.class);
        assertEquals("Balance", title(account));
        RecyclerView balances = account.findViewById(R.id.recyclerView);
        waitFor(() -> balances.getAdapter() != null);
        assertEquals(Arrays.asList("FOSA Savings", "KES.25,000.00", "Member Deposits", "KES.80,000.00",
                "Share Capital", "KES.10,000.00"), rows(balances));

        // Moving 5000 from FOSA Savings at 25,000 leaves 20,000, which the server check and the
        // reloaded list both confirm.
        transfer("5010010001", "5010010002", "5000");
        assertEquals("20000.00", server.balance("5010010001"));
        // The screen does not refresh by itself, so the balance section is reloaded through the
        // enable dialog.
        enable(account, "Balance");
        waitFor(() -> rows(balances).contains("KES.20,000.00"));
        // Member Deposits gains the same 5000: 80,000 + 5000 = 85,000.
        assertTrue(rows(balances).contains("KES.85,000.00"));

        // The drawer's Account opens the same balances; the next-of-kin choice is not offered here.
        clickDrawerItem(home, "Account");
        MyAccount fromDrawer = next(home, MyAccount.class);
        RecyclerView again = fromDrawer.findViewById(R.id.recyclerView);
        waitFor(() -> again.getAdapter() != null);
        assertTrue(rows(again).contains("KES.20,000.00"));
        assertEquals(View.GONE, fromDrawer.findViewById(R.id.radio_next_of_kin).getVisibility());

        // With 303003 stored as the default account, the next balance load is expected to show
        // "Customer not Registered" in a dialog.
        AppUtils.SettingsStore.putSetting(app, "default_account", "303003");
        home.findViewById(R.id.cv_account_balance).performClick();
        next(home, MyAccount.class);
        waitFor(() -> dialogTexts().contains("Customer not Registered"));
    }

    /**
     * Mini-statement rows, the per-account picker, an empty account, and that stale replies do not
     * overwrite the picked account.
     */
    @Test
    public void miniStatementShowsRecordedTransactionsPerAccount() {
        DashboardMain home = signInJane();
        // The transfer runs before the statement opens, so its entries are already in the history
        // when the statement loads.
        transfer("5010010001", "5010010002", "1500");
        home.findViewById(R.id.cv_account_statement).performClick();
        MyAccount statement = next(home, MyAccount.class);
        assertEquals("Mini-Statement", title(statement));
        RecyclerView transactions = statement.findViewById(R.id.mRecyclerView);
        waitFor(() -> transactions.getAdapter() != null);
        List<String> all = rows(transactions);
        // Today's transfer comes first, on both of its accounts.
        assertTrue(all.subList(0, 6).containsAll(Arrays.asList("Transfer to 5010010002", "Transfer from 5010010001", "KES 1500")));
        assertTrue(all.containsAll(Arrays.asList("Salary", "Date:  09/02/2024", "KES 42000",
                "Cash withdrawal", "KES 3000", "Monthly contribution")));

        RecyclerView accounts = statement.findViewById(R.id.recyclerViewA);
        waitFor(() -> accounts.getAdapter() != null);
        // The picker labels each account as its upper-cased name, a hyphen and its number, unlike
        // the mixed-case names on the balance list.
        assertEquals(Arrays.asList("FOSA SAVINGS-5010010001", "MEMBER DEPOSITS-5010010002", "SHARE CAPITAL-5010010003"),
                rows(accounts));
        find(accounts, "MEMBER DEPOSITS-5010010002").performClick();
        // Salary belongs only to FOSA Savings, so its absence shows that the Member Deposits
        // history has replaced it.
        waitFor(() -> !rows(transactions).contains("Salary"));
        assertTrue(rows(transactions).containsAll(Arrays.asList("Transfer from 5010010001", "Monthly contribution")));
        find(accounts, "SHARE CAPITAL-5010010003").performClick();
        // Share Capital has no transactions, so the empty-state layout appears and the list has no
        // rows.
        waitFor(() -> statement.findViewById(R.id.layout_empty_ministatement).getVisibility() == View.VISIBLE);
        assertTrue(rows(transactions).isEmpty());
        // Only the picked account loads: no reply for the unchecked one follows it.
        find(accounts, "FOSA SAVINGS-5010010001").performClick();
        waitFor(() -> rows(transactions).contains("Salary"));
        // Letting pending replies land before the checks catches any late reply that would bring
        // back the empty state.
        settle();
        assertEquals(View.GONE, statement.findViewById(R.id.layout_empty_ministatement).getVisibility());
        assertTrue(rows(transactions).contains("Salary"));
    }

    /**
     * The enable dialog loads the picked section, and confirming with nothing picked or cancelling
     * closes the screen.
     */
    @Test
    public void enableDialogLoadsTheChosenSectionsOrClosesTheScreen() {
        DashboardMain home = signInJane();
        home.findViewById(R.id.cv_account_balance).performClick();
        MyAccount account = next(home, MyAccount.class);
        RecyclerView transactions = account.findViewById(R.id.mRecyclerView);
        // Choosing Mini statements on a screen opened as Balance loads the transaction list as
        // well.
        enable(account, "Mini statements");
        waitFor(() -> transactions.getAdapter() != null);
        assertTrue(rows(transactions).contains("Salary"));

        home.findViewById(R.id.cv_account_balance).performClick();
        MyAccount nothing = next(home, MyAccount.class);
        // Unlike the enable helper, nothing is picked before Okay, so the screen shows "Nothing
        // selected" and finishes.
        nothing.findViewById(R.id.enable).performClick();
        press(ShadowDialog.getLatestDialog(), "Okay");
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        assertTrue(nothing.isFinishing());

        home.findViewById(R.id.cv_account_balance).performClick();
        MyAccount cancelled = next(home, MyAccount.class);
        enable(cancelled, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
    }

    /**
     * This sign-in uses corporate number 892801, the sacco for which the next-of-kin option is
     * shown.
     */
    @Test
    public void nextOfKinIsOfferedForTheSaccoTheScreenNames() {
        DashboardMain home = (DashboardMain) signIn("+254755000444", "892801", "14", "5555");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        clickDrawerItem(home, "Account");
        MyAccount account = next(home, MyAccount.class);
        View radio = account.findViewById(R.id.radio_next_of_kin);
        assertEquals(View.VISIBLE, radio.getVisibility());
        radio.performClick();
        RecyclerView kin = account.findViewById(R.id.mRecyclerViewN);
        waitFor(() -> kin.getAdapter() != null);
        // Each person is shown with a share; here 70% and 30% add up to 100%.
        assertEquals(Arrays.asList("David Kamau", "70%", "Lucy Wairimu", "30%"), rows(kin));
        // Next of kin hides the statement's lists; the mini statement shows them and fetches no next of kin.
        assertEquals(View.GONE, account.findViewById(R.id.mRecyclerView).getVisibility());
        account.findViewById(R.id.radio_mini_statement).performClick();
        // The statement list and the account picker come back together, while the mini-statement
        // progress bar stays hidden.
        assertEquals(View.VISIBLE, account.findViewById(R.id.mRecyclerView).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.recyclerViewA).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.progressbarMiniStatement).getVisibility());
    }

    /**
     * Member details, guarantees, next of kin, loans, and guarantors loaded for a picked loan.
     */
    @Test
    public void accountDetailsShowGuaranteesNextOfKinLoansAndTheChosenLoansGuarantors() {
        DashboardMain home = signInJane();
        home.findViewById(R.id.cv_account_details).performClick();
        MyAccountDetails details = next(home, MyAccountDetails.class);
        assertTrue(visibleTexts(details.getWindow().getDecorView()).containsAll(
                Arrays.asList("Jane Wanjiku Mwangi", "M1001", "+254712345678", "23456789")));
        RecyclerView guaranteed = details.findViewById(R.id.recyclerView);
        RecyclerView kin = details.findViewById(R.id.recyclerView_next_of_kin);
        RecyclerView loans = details.findViewById(R.id.recycler_loan_status);
        // The three lists load separately, so the test waits until all three have adapters.
        waitFor(() -> guaranteed.getAdapter() != null && kin.getAdapter() != null && loans.getAdapter() != null);
        assertTrue(rows(guaranteed).containsAll(Arrays.asList("John Otieno Ouma", "KES.8000.00")));
        // A relationship is shown in parentheses beneath each person's name and share.
        assertTrue(rows(kin).containsAll(Arrays.asList("Peter Mwangi", "60%", "(Spouse)", "Ann Wambui", "40%", "(Daughter)")));
        assertEquals(Collections.singletonList("Development Loan"), rows(loans));

        find(loans, "Development Loan").performClick();
        RecyclerView guarantors = details.findViewById(R.id.recyclerView_Guarantor);
        waitFor(() -> guarantors.getAdapter() != null);
        assertTrue(rows(guarantors).containsAll(Arrays.asList("John Otieno Ouma", "KES.30000.00", "Grace Achieng Njeri")));
        // The guarantor section becomes visible only once a loan has been picked.
        assertEquals(View.VISIBLE, details.findViewById(R.id.linear_loan_guarantor).getVisibility());
        // A checked loan row recycled for another loan shows that loan unchecked.
        AccountDetailsAdapter twoLoans = new AccountDetailsAdapter(details, Arrays.asList(
                new LoanInfo("LN1001", "Development Loan", "0"), new LoanInfo("LN1002", "Emergency Loan", "0")), "loan");
        RecyclerView.ViewHolder row = twoLoans.onCreateViewHolder(loans, 0);
        twoLoans.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.account_no).performClick();
        // After the first loan is checked, the same row is rebound to the second loan, which must
        // not inherit the check.
        twoLoans.onBindViewHolder(row, 1);
        assertFalse(((RadioButton) row.itemView.findViewById(R.id.account_no)).isChecked());

        // Same unregistered default account as in the balance test, now on the details screen.
        AppUtils.SettingsStore.putSetting(app, "default_account", "303003");
        home.findViewById(R.id.cv_account_details).performClick();
        next(home, MyAccountDetails.class);
        // Every shown dialog is searched, since the error dialog need not be the latest one shown.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (dialogTexts(d).containsAll(Arrays.asList("Error", "Customer not Registered"))) return true;
            }
            return false;
        });
    }

    /**
     * Screens that the dashboard does not open here are started directly and must load or react
     * without closing.
     */
    @Test
    public void graphAndAccountSelectionRunWhenTheHostStartsThem() {
        signInJane();
        MyGraph graph = start(MyGraph.class);
        // The progress bar hides once the graph's load has finished.
        waitFor(() -> graph.findViewById(R.id.progressbarMiniStatement).getVisibility() == View.GONE);

        AccountSelection selection = start(AccountSelection.class);
        // The active sacco label is built from the corporate number used at sign-in.
        assertEquals("Sacco 101001", ((TextView) selection.findViewById(R.id.activeSacco)).getText().toString());
        selection.findViewById(R.id.ed_phone_number).performClick();
        assertFalse(selection.isFinishing());
    }

    /**
     * Product details, a purchase by loan and by FOSA, an unknown product, a refused purchase, and
     * a lost connection.
     */
    @Test
    public void productDetailsShowImagesAndSendThePurchase() {
        signInJane();
        // The extras carry the product code, name, description and points, and each test below
        // reuses this intent.
        Intent product = new Intent(app, ProductDetails.class).putExtra("code", "P100")
                .putExtra("name", "Samsung Galaxy A10").putExtra("des", "Dual SIM phone").putExtra("points", "15000");
        ProductDetails details = start(ProductDetails.class, product);
        assertTrue(visibleTexts(details.getWindow().getDecorView()).containsAll(
                Arrays.asList("Samsung Galaxy A10", "Dual SIM phone", "KES. 15000")));
        RecyclerView images = details.findViewById(R.id.recyclerView);
        waitFor(() -> images.getAdapter() != null);
        assertEquals(2, images.getAdapter().getItemCount());

        details.findViewById(R.id.redeem).performClick();
        // Both buttons wait for the reply, so a second tap sends no second purchase.
        assertFalse(details.findViewById(R.id.redeem).isEnabled() || details.findViewById(R.id.use_fosa).isEnabled());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Samsung Galaxy A10 Purchase Through Loan"));
        // A purchase record holds the phone, the product code and the points, and ends with the
        // payment route, here loan.
        assertEquals(Collections.singletonList("+254712345678:P100:15000:0:loan"), server.purchases());
        press(done, "OK");
        // Acknowledging a successful purchase closes the screen.
        assertTrue(details.isFinishing());

        ProductDetails fosa = start(ProductDetails.class, product);
        // This FOSA purchase of 15000 is the debit that makes the later FOSA attempt fail.
        fosa.findViewById(R.id.use_fosa).performClick();
        waitFor(() -> server.purchases().size() == 2 && dialogTexts().contains("Samsung Galaxy A10 Through SACCO FOSA"));
        assertEquals("+254712345678:P100:15000:0:fosa", server.purchases().get(1));

        // Only a code is passed; P999 is unknown to the server, which answers "Product not found".
        ProductDetails unknown = start(ProductDetails.class, new Intent(app, ProductDetails.class).putExtra("code", "P999"));
        waitFor(() -> dialogTexts().contains("Product not found"));
        press(ShadowDialog.getLatestDialog(), "OK");
        assertTrue(unknown.isFinishing());

        // The FOSA account now holds 10,000: the refusal is shown and the screen stays for another try.
        ProductDetails again = start(ProductDetails.class, product);
        again.findViewById(R.id.use_fosa).performClick();
        waitFor(() -> dialogTexts().contains("Insufficient funds in your FOSA account"));
        press(ShadowDialog.getLatestDialog(), "OK");
        assertFalse(again.isFinishing());
        server.stop();
        again.findViewById(R.id.redeem).performClick();
        waitFor(() -> dialogTexts().contains("Connection Lost"));
        // Only the loan and FOSA purchases are recorded: the refused attempt and the one sent
        // after server.stop add none.
        assertEquals(2, server.purchases().size());
    }

    /**
     * Picking accounts more than once, and rebinding rows that hold a check or a hidden
     * relationship.
     */
    @Test
    public void statementAccountsCanBePickedAgainAndRecycledRowsShowTheirOwnState() {
        DashboardMain home = signInJane();
        home.findViewById(R.id.cv_account_statement).performClick();
        MyAccount statement = next(home, MyAccount.class);
        RecyclerView transactions = statement.findViewById(R.id.mRecyclerView);
        RecyclerView accounts = statement.findViewById(R.id.recyclerViewA);
        waitFor(() -> accounts.getAdapter() != null);
        find(accounts, "MEMBER DEPOSITS-5010010002").performClick();
        waitFor(() -> !rows(transactions).contains("Salary"));
        find(accounts, "FOSA SAVINGS-5010010001").performClick();
        waitFor(() -> rows(transactions).contains("Salary"));
        // Member Deposits is picked a second time after FOSA, and it must still reload even though
        // it was picked before.
        RadioButton deposits = (RadioButton) find(accounts, "MEMBER DEPOSITS-5010010002");
        deposits.performClick();
        assertTrue(deposits.isChecked());
        waitFor(() -> !rows(transactions).contains("Salary"));

        // The checked row, recycled for another account, is not checked; back on its account it is.
        RecyclerView.ViewHolder row = accounts.findViewHolderForAdapterPosition(1);
        // Binding the checked row to position 2, Share Capital, shows it unchecked; rebinding it
        // to position 1 restores the check.
        accounts.getAdapter().onBindViewHolder(row, 2);
        assertFalse(deposits.isChecked());
        accounts.getAdapter().onBindViewHolder(row, 1);
        assertTrue(deposits.isChecked());

        // A next-of-kin row that hid a short relationship shows the next person's.
        PersonShareAdapter2 kin = new PersonShareAdapter2(statement, Arrays.asList(
                new DetailItem("Lucy Wairimu", "30%", " "), new DetailItem("Peter Mwangi", "60%", "Spouse")));
        RecyclerView.ViewHolder person = kin.onCreateViewHolder(accounts, 0);
        kin.onBindViewHolder(person, 0);
        // After rebinding to the second person, the row shows the relationship in parentheses
        // again, so the hidden state from the first bind does not carry over.
        kin.onBindViewHolder(person, 1);
        assertTrue(visibleTexts(person.itemView).contains("(Spouse)"));
    }
}
