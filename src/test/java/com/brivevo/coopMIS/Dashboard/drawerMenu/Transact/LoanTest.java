/*
 * Drives the loan screens reached from the dashboard's loans shortcut or the transact menu. It
 * checks both the screens and the server's records afterwards. Each test signs a member in, stores
 * the sacco's paybill and opens Mobiloan, then walks a request, status, repayment or deposit flow
 * with choose, tap, type and enterPin. It waits on server replies before asserting. server.loans,
 * balance and smsTo confirm that successful flows change loans and balances and that refused ones
 * leave them as they were.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppUtils;
import unnamed.LoanAccountAdapter;
import unnamed.LoanInfo;

public class LoanTest extends TransactTestBase {

    /** Signs the member in and opens Mobiloan from the dashboard's loans shortcut, once its loans have loaded. */
    private Mobiloan mobiloan(String msisdn, String corporateNo, String companyId, String pin, String paybill) {
        Activity dashboard = signIn(msisdn, corporateNo, companyId, pin);
        // The sacco pick also keeps the sacco's paybill number.
        AppUtils.SettingsStore.putSetting(app, "corporate_no2", paybill);
        dashboard.findViewById(R.id.toolbar_loans).performClick();
        Mobiloan hub = next(dashboard, Mobiloan.class);
        // Mobiloan shows a loading dialog while its loans come in; the hub is returned only once
        // that dialog has closed.
        waitFor(() -> !dialog().isShowing());
        return hub;
    }

    private void waitForStart() {
        // The repayment tap does not start a screen at once, so the test waits until a start is
        // queued before reading it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Opens a selection dialog and picks the row once the server's list is in it. */
    private static void choose(Activity screen, int field, String row) {
        screen.findViewById(field).performClick();
        // Rows are matched with contains, so a partial label such as a loan number is enough.
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.contains(row)));
        tapInDialog(row);
        // The pick is applied only through the dialog's Okay button.
        tapInDialog("Okay");
    }

    @Test
    public void mobiloanShowsGuaranteedLoansAndOpensTheLoanScreens() {
        Mobiloan hub = mobiloan(JANE, "101001", "11", "1234", "555101");
        // The guaranteed-loans section appears only after its own reply arrives.
        waitFor(() -> hub.findViewById(R.id.tvLoansGuarenteed).getVisibility() == View.VISIBLE);
        assertTrue(texts(hub).containsAll(Arrays.asList("Request loan", "Loan repayment", "Loan status",
                "Loans you have guaranteed", "John Otieno Ouma", "KES.8000.00")));

        tap(hub, "Request loan");
        next(hub, LoanRequest.class);
        tap(hub, "Loan status");
        next(hub, LoanStatus.class);
        tap(hub, "Loan repayment");
        // Which repayment screen opens depends on the sacco; for this one the hub starts
        // LoanRepayment.
        waitForStart();
        next(hub, LoanRepayment.class);
    }

    @Test
    public void mobiloanWithoutLoansOffersOnlyTheRequest() {
        // This member has no outstanding loan, so the hub hides the repayment and status cards and
        // keeps only the request.
        TransactClass transact = openTransact("+254733555000", "1111");
        click(transact, R.id.card_loans);
        Mobiloan hub = next(transact, Mobiloan.class);
        waitFor(() -> texts(hub).contains("You do not have any outstanding loan"));
        assertEquals(View.GONE, hub.findViewById(R.id.cLoanRepayment).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.cLoanStatus).getVisibility());
    }

    @Test
    public void loanScreensOfflineSayThereIsNoConnection() {
        for (boolean noMobileRadio : new boolean[]{false, true}) {
            putOffline(app, noMobileRadio);
            for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(Mobiloan.class,
                    LoanRequest.class, LoanStatus.class, LoanRepayment.class, StkPushLoanRepayment.class)) {
                start(screen);
                assertTrue(screen.getSimpleName(), dialogTexts().contains("No Internet Connection!"));
                // OK dismisses the dialog, so the next screen's dialog is the one that gets read.
                tapInDialog("OK");
            }
        }
    }

    private LoanRequest loanRequest() {
        return loanRequest(mobiloan(JANE, "101001", "11", "1234", "555101"));
    }

    private static LoanRequest loanRequest(Mobiloan hub) {
        tap(hub, "Request loan");
        LoanRequest form = next(hub, LoanRequest.class);
        // The progress bar hides once the form's data has loaded.
        waitFor(() -> form.findViewById(R.id.pb_loan).getVisibility() == View.GONE);
        return form;
    }

    private static void chooseLoanType(LoanRequest form, String row) {
        choose(form, R.id.loan_type, row);
        // The limit line starts with Max- only after the chosen type's limits have arrived.
        waitFor(() -> text(form, R.id.limitrange).startsWith("Max-"));
    }

    @Test
    public void loanRequestWithGuarantorsCreatesTheLoan() {
        LoanRequest form = loanRequest();
        choose(form, R.id.select_account, "FOSA SAVINGS-5010010001");
        // The row reads name-number, but the field keeps only the account number.
        assertEquals("5010010001", text(form, R.id.select_account));
        // Only the type picked last sets the range and the installments.
        form.findViewById(R.id.loan_type).performClick();
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.contains("Development Loan (14%)")));
        // Tapping Emergency Loan first fetches its limits. settle lets that reply land before the
        // Development Loan tap, so the later choice must win.
        tapInDialog("Emergency Loan (12%)");
        waitFor(() -> text(form, R.id.limitrange).contains("Min-1000.00"));
        settle();
        tapInDialog("Development Loan (14%)");
        tapInDialog("Okay");
        waitFor(() -> text(form, R.id.limitrange).contains("Min-10000.00"));
        settle();
        // The limits shown are the Development Loan's own, and the amount field is prefilled with
        // that maximum.
        assertEquals("Max-238800.00   Min-10000.00", text(form, R.id.limitrange));
        assertEquals("238800.00", text(form, R.id.ed_amount));
        waitFor(() -> form.findViewById(R.id.installments).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.layout_guarantor).getVisibility() == View.VISIBLE);
        Spinner installments = form.findViewById(R.id.installments);
        // Index 1 of the installments spinner is the 24-month option.
        installments.setSelection(1);
        screen(form);
        assertEquals("24-24 Months", installments.getSelectedItem());

        // Guarantors come from the phone's contacts through the contact picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Two mobile contacts are put in the phone book; only the first one is picked as
        // guarantor.
        phoneContacts(new Object[]{1L, "John Otieno Ouma", "+254722000111", Phone.TYPE_MOBILE},
                new Object[]{2L, "Peter Mwangi", "+254700999888", Phone.TYPE_MOBILE});
        form.findViewById(R.id.iv_loan_guarantor).performClick();
        // The guarantor button starts the picker for a result. The picker is launched with that
        // same intent, and its result is handed back by hand.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        ContactPickerActivity picker = start(ContactPickerActivity.class, pick.intent);
        ListView contacts = findList(screen(picker));
        for (int i = 0; i < contacts.getCount(); i++) {
            // Items are matched by the start of their display text, and performItemClick selects
            // that contact.
            if (contacts.getItemAtPosition(i).toString().startsWith("John Otieno Ouma")) contacts.performItemClick(null, i, i);
        }
        tap(picker, "DONE");
        // The form receives the picker's result code and data and fills the guarantor field with
        // the contact's number.
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+254722000111", text(form, R.id.guarantors));

        type(form, R.id.ed_amount, "50000");
        tap(form, "Send");
        enterPin("1234");
        assertTrue(dialogTexts().contains("Proceed to request loan of amount KES 50000?"));
        tapInDialog("OK");
        waitFor(() -> form.findViewById(R.id.tv_success_message) != null);
        assertEquals("Loan request of KES 50000 has been submitted Successfully", text(form, R.id.tv_success_message));
        assertEquals("Development Loan", text(form, R.id.tv_success_param1));

        // The new loan balance is 50000 plus one month of 14% yearly interest: 50000 × 0.14 ÷ 12 =
        // 583.33, giving 50583.33. The savings account goes from 25000.00 to 75000.00, and the
        // guarantor is sent an SMS.
        assertTrue(server.loans(JANE).contains("LN5001:Development Loan:50583.33"));
        assertEquals("75000.00", server.balance("5010010001"));
        assertTrue(server.smsTo("+254722000111").get(0).contains("has named you as a guarantor"));
    }

    private static ListView findList(View view) {
        // Searches depth-first and returns the first ListView found, or null when the tree holds
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void loanRequestRefusals() {
        LoanRequest form = loanRequest();
        // The loan list is saved so the end of the test can show that no refusal created a loan.
        List<String> before = server.loans(JANE);

        // With no account or loan type chosen, an amount alone is refused on the screen.
        type(form, R.id.ed_amount, "5000");
        tap(form, "Send");
        assertTrue(dialogTexts().containsAll(Arrays.asList("Empty Fields", "Some Fields are empty")));
        tapInDialog("OK");

        choose(form, R.id.select_account, "FOSA SAVINGS-5010010001");
        chooseLoanType(form, "Emergency Loan (12%)");
        // 60000 exceeds the Emergency Loan maximum, so the screen refuses before asking for the
        // PIN.
        type(form, R.id.ed_amount, "60000");
        tap(form, "Send");
        assertTrue(dialogTexts().containsAll(Arrays.asList("Maximum limit exceeded", "Please enter amount less than maximum limit")));
        tapInDialog("OK");

        // The server holds the minimum the screen only shows.
        type(form, R.id.ed_amount, "500");
        tap(form, "Send");
        enterPin("1234");
        tapInDialog("OK");
        // 500 passes the screen checks, PIN and confirmation, and is refused in the server's reply
        // with its 1000.00 minimum.
        waitFor(() -> dialogTexts().contains("Failed"));
        assertTrue(dialogTexts().contains("The minimum amount is KES 1000.00"));
        assertEquals(before, server.loans(JANE));
    }

    @Test
    public void loanStatusShowsTheLoanAndItsGuarantors() {
        Mobiloan hub = mobiloan(JANE, "101001", "11", "1234", "555101");
        // A second loan, paid into the prefilled account: the member's FOSA account.
        LoanRequest form = loanRequest(hub);
        assertEquals("M1001", text(form, R.id.select_account));
        chooseLoanType(form, "Emergency Loan (12%)");
        type(form, R.id.ed_amount, "5000");
        tap(form, "Send");
        enterPin("1234");
        tapInDialog("OK");
        waitFor(() -> form.findViewById(R.id.tv_success_message) != null);
        // 25000.00 + 5000 = 30000.00, the new loan being paid into the FOSA savings account.
        assertEquals("30000.00", server.balance("5010010001"));

        tap(hub, "Loan status");
        LoanStatus status = next(hub, LoanStatus.class);
        // Loan rows show name and number on two lines. The new Emergency loan is opened first, so
        // the Development loan's details must then replace its figures.
        waitFor(() -> texts(status).contains("Development Loan \nLN1001"));
        tap(status, "Emergency Loan \nLN5001");
        // 5050.00 is 5000 plus one month of 12% yearly interest, 50.00.
        waitFor(() -> texts(status).contains("5050.00"));
        tap(status, "Development Loan \nLN1001");
        List<String> shown = Arrays.asList("Development Loan", "60000.00", "61200.00", "1200.00",
                "John Otieno Ouma", "KES.30000.00", "Grace Achieng Njeri");
        // The guarantors come in a reply of their own; once all is in, no late reply may change it.
        waitFor(() -> texts(status).containsAll(shown));
        settle();
        assertTrue(texts(status).containsAll(shown));
    }

    private LoanRepayment loanRepayment() {
        Mobiloan hub = mobiloan(JANE, "101001", "11", "1234", "555101");
        tap(hub, "Loan repayment");
        waitForStart();
        LoanRepayment form = next(hub, LoanRepayment.class);
        waitFor(() -> form.findViewById(R.id.pb_loan).getVisibility() == View.GONE);
        return form;
    }

    @Test
    public void loanRepaymentReducesTheLoanAndDebitsTheAccount() {
        LoanRepayment form = loanRepayment();
        // The loan row is found by its number; afterwards the type name and the loan number sit in
        // separate fields.
        choose(form, R.id.loan_type, "LN1001");
        assertEquals("Development Loan", text(form, R.id.loan_type));
        assertEquals("LN1001", text(form, R.id.loan_number));
        // Account rows read number:name, and the name alone is shown in brackets.
        choose(form, R.id.select_account, "5010010001:FOSA Savings");
        assertEquals("(FOSA Savings)", text(form, R.id.account_name));
        type(form, R.id.ed_amount, "5000");
        tap(form, "Send");
        enterPin("1234");
        waitFor(() -> form.findViewById(R.id.tv_success_param2) != null);
        assertEquals("Development Loan", text(form, R.id.tv_success_param1));
        assertEquals("LN1001", text(form, R.id.tv_success_param2));
        // Repaying 5000 takes the loan from 61200.00 to 56200.00 and the account from 25000.00 to
        // 20000.00.
        assertTrue(server.loans(JANE).contains("LN1001:Development Loan:56200.00"));
        assertEquals("20000.00", server.balance("5010010001"));
    }

    @Test
    public void loanRepaymentRefusals() {
        LoanRepayment form = loanRepayment();
        // Send with nothing chosen is refused on the screen, before any PIN.
        tap(form, "Send");
        assertTrue(dialogTexts().containsAll(Arrays.asList("Empty Fields", "Some Fields are empty")));
        tapInDialog("OK");

        choose(form, R.id.loan_type, "LN1001");
        choose(form, R.id.select_account, "5010010001:FOSA Savings");
        // 30000 exceeds the 25000.00 balance, so the server refuses. OK then closes the form, and
        // neither the loan nor the balance changes.
        type(form, R.id.ed_amount, "30000");
        tap(form, "Send");
        enterPin("1234");
        waitFor(() -> dialogTexts().contains("Insufficient funds"));
        tapInDialog("OK");
        assertTrue(form.isFinishing());
        assertTrue(server.loans(JANE).contains("LN1001:Development Loan:61200.00"));
        assertEquals("25000.00", server.balance("5010010001"));
    }

    @Test
    public void stkPushRepaysTheLoanByItsKeyword() {
        Mobiloan hub = mobiloan(JANE, "202002", "12", "1234", "555202");
        tap(hub, "Loan repayment");
        waitForStart();
        StkPushLoanRepayment form = next(hub, StkPushLoanRepayment.class);
        // The business number shown is the paybill stored while the hub was opened.
        assertEquals("555202", text(form, R.id.business_number));
        tap(form, "Send");
        // This screen's empty-field wording differs from the other loan forms', so its exact text
        // is checked.
        assertTrue(dialogTexts().containsAll(Arrays.asList("Empty Fields", "Some Field's are empty")));
        tapInDialog("OK");

        choose(form, R.id.account_from, "School Fees Loan");
        // After the pick, the field shows the loan's keyword rather than its name.
        assertEquals("SFL", text(form, R.id.account_from));
        // An amount with a thousands separator is rejected as invalid.
        type(form, R.id.ed_amount, "2,000");
        tap(form, "Send");
        assertTrue(dialogTexts().containsAll(Arrays.asList("Invalid Amount", "Please enter a valid amount")));
        tapInDialog("OK");

        type(form, R.id.ed_amount, "2000");
        tap(form, "Send");
        // A successful push clears the account field; only then are the loan and the confirmation
        // SMS read from the server.
        waitFor(() -> text(form, R.id.account_from).isEmpty());
        assertTrue(server.loans(JANE).contains("LN2001:School Fees Loan:10300.00"));
        assertTrue(server.smsTo(JANE).contains("Confirmed. KES 2000.00 paid to Mwalimu Sacco for account SFL."));
    }

    @Test
    public void depositShowsTheLoansThenHowToPayOne() {
        Mobiloan hub = mobiloan("+254733555000", "303003", "13", "1111", "555303");
        tap(hub, "Loan repayment");
        waitForStart();
        // For this sacco the repayment tap opens Deposit, which lists the loans to pay through the
        // paybill.
        Deposit deposit = next(hub, Deposit.class);
        waitFor(() -> texts(deposit).contains("Boda Loan \nLN3001"));
        tap(deposit, "Boda Loan \nLN3001");
        String steps = text(deposit, R.id.tv_steps);
        // The steps name the stored paybill and the tapped loan's number.
        assertTrue(steps, steps.contains("Enter business number 555303") && steps.contains("Enter account number LN3001"));

        // A checked loan row recycled for another loan shows that loan unchecked.
        LoanAccountAdapter loans = new LoanAccountAdapter(deposit, Arrays.asList(new LoanInfo("LN3001", "Boda Loan", "5000.00"),
                new LoanInfo("LN3002", "Asset Loan", "8000.00")), "loan_type");
        RecyclerView.ViewHolder row = loans.onCreateViewHolder(deposit.findViewById(R.id.mRecyclerView), 0);
        RadioButton loan = row.itemView.findViewById(R.id.account_no);
        // The same holder is bound to position 0, checked, then rebound to position 1 as a
        // recycled row. Its radio button must come back unchecked, and a click then shows the
        // steps for LN3002.
        loans.onBindViewHolder(row, 0);
        loan.performClick();
        loans.onBindViewHolder(row, 1);
        assertFalse(loan.isChecked());
        loan.performClick();
        assertTrue(text(deposit, R.id.tv_steps).contains("Enter account number LN3002"));
    }
}
