/*
 * Shows a list of UserDetails entries as single-choice radio rows and passes the picked entry to
 * whichever screen hosts the list. bindHolder reads the entry and builds its label from the type
 * of the host context. It then restores the row's check state from selectedAccount and installs a
 * listener. Each row has its own RadioGroup, so bindHolder and the listener share selectedButton
 * and selectedAccount to keep one row checked across the whole list. On a pick, the listener tests
 * the context against each screen type in turn and calls that screen's setter with the entry's
 * name, reference or colon-split parts.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.Dashboard.LoanCalc;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Airtime;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Deposit;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.LoanRepayment;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.LoanRequest;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.StkPush;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.StkPushLoanRepayment;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.TransferToBank;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.TransferToDeposit;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.TransferToMember;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.TransferToShares;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.WithdrawMobile;
import com.brivevo.coopMIS.Landingscreens.GetStarted;
import com.brivevo.coopMIS.R;

import java.util.List;

public class AccountAdapter extends RecyclerView.Adapter {

    /**
     * The host context serves both to build the inflater and as the target of every instanceof
     * test and cast in the listener.
     */
    Context context;
    List<UserDetails> accounts;
    LayoutInflater inflater;
    /**
     * Only the three-argument constructor sets category; with the two-argument one it stays null.
     * It is handed unchanged to the TransferToMember, LoanRequest, LoanRepayment and
     * TransferToBank callbacks.
     */
    String category;
    /**
     * Holds the button currently checked anywhere in the list, so a new pick can clear it. Each
     * row's RadioGroup only makes its own buttons exclusive.
     */
    private RadioButton selectedButton = null;
    /**
     * Holds the checked entry, compared by reference in bindHolder, so that a row rebound after
     * scrolling shows the check again.
     */
    private UserDetails selectedAccount = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // createHolder is the only factory for this adapter, so every holder passed here is an
        // AccountViewHolder.
        bindHolder((AccountViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public AccountAdapter(Context context, List<UserDetails> accounts)
    {
        this.context = context;
        this.accounts = accounts;
        // Built once from the host context and reused by createHolder for every row.
        inflater = LayoutInflater.from(context);
    }

    public AccountAdapter(Context context, List<UserDetails> accounts, String category)
    {
        this.context = context;
        this.accounts = accounts;
        inflater = LayoutInflater.from(context);
        this.category = category;
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        RadioButton accountNo;
        RadioGroup radioGroup;

        public AccountViewHolder(View view)
        {
            super(view);
            accountNo = (RadioButton)view.findViewById(R.id.account_no);
            card = (CardView)view.findViewById(R.id.clickable);
            radioGroup = (RadioGroup) view.findViewById(R.id.radio);
        }
    }

    public AccountViewHolder createHolder(final ViewGroup parent, int t)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_account, parent, false);
        return new AccountViewHolder(view);
    }

    public void bindHolder(final AccountViewHolder holder, int position)
    {
        final UserDetails account = accounts.get(position);

        // On GetStarted the mobile value is shown.
        if (context instanceof GetStarted) {

            holder.accountNo.setText(account.getAccountName());
        }
        else if (context instanceof LoanRequest || context instanceof DashboardMain)
        {
            // A name containing colons packs several fields. For example, "Emergency:10:E01" is
            // shown as "Emergency (10%)" by the else branch below.
            if (account.getName().contains(":"))
            {
                try
                {
                    // A name such as "Emergency:" splits into a single element, so reading index 1
                    // throws, and the exception is caught below.
                    String[] account_details = account.getName().toString().split(":");

                    // When the session holds this exact value (case ignored), only the first part
                    // is shown, with no bracketed percentage.
                    if (UserDetails.currentSession.equalsIgnoreCase("600109"))
                    {
                        holder.accountNo.setText(account_details[0]);
                    }
                    else
                    {
                        holder.accountNo.setText(account_details[0] + " (" + account_details[1] + "%)");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Upper-casing before the replace removes "null" in any case. For example,
                // accountName "null" with name "0123" gives "-0123", and "Savings" with "0123"
                // gives "SAVINGS-0123".
                holder.accountNo.setText(account.getAccountName().toUpperCase().replace("NULL","") + "-" + account.getName());
            }
        }
        else if (context instanceof WithdrawMobile)
        {
            holder.accountNo.setText(account.getAccountName().toUpperCase().replace("NULL","") + "-" + account.getName());
        }
        else
        {
            // Every other screen shows the raw name.
            holder.accountNo.setText(account.getName());
        }

        // A recycled row is checked only while it shows the checked account, and is then the row
        // that the next pick clears.
        holder.radioGroup.setOnCheckedChangeListener(null);
        // The listener has just been detached, so this clearCheck and the check below fire no
        // callbacks during binding.
        holder.radioGroup.clearCheck();
        if (account == selectedAccount) {
            holder.radioGroup.check(R.id.account_no);
            // The old selectedButton may now belong to a recycled row that shows another entry, so
            // the button is re-pointed to this holder.
            selectedButton = holder.accountNo;
        }

        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);

                // Clearing the earlier row calls this listener again for that row, with no button:
                // act only for the row now checked.
                if (radioButton == null || !radioButton.isChecked()) {
                    return;
                }

                // The cast relies on each button's parent being its row's RadioGroup, as laid out
                // in item_account.
                if (selectedButton != null && selectedButton != radioButton)
                    ((RadioGroup) selectedButton.getParent()).clearCheck();

                selectedButton = radioButton;
                selectedAccount = account;

                if (GetStarted.class.isInstance(context))
                {
                    // Stores the name under "default_account" in the app settings and echoes it in
                    // a toast.
                    AppUtils.SettingsStore.putSetting(context, "default_account", account.getName());
                    Toast.makeText(context, account.getName(), Toast.LENGTH_LONG).show();
                }

                // Each screen test below is a separate if rather than an else-if, so every type
                // the context matches receives its own call.
                if (WithdrawMobile.class.isInstance(context))
                {
                    ((WithdrawMobile) context).setSelectedAccount(account.getName());
                }

                if (Deposit.class.isInstance(context))
                {
                    ((Deposit)context).showPaymentSteps(account.getReference());
                }

                if (StkPushLoanRepayment.class.isInstance(context))
                {
                    ((StkPushLoanRepayment)context).setAccountFrom(account.getReference());
                }

                if (Airtime.class.isInstance(context))
                {
                    ((Airtime)context).setAccountText(account.getName());
                }

                if (TransferToMember.class.isInstance(context))
                {
                    ((TransferToMember)context).setAccountField(account.getName(), category);
                }

                // For the three loan screens, a colon name is split. With "Emergency:10:E01",
                // LoanRequest gets ("Emergency", category, "E01"), and DashboardMain and LoanCalc
                // get ("10", "Emergency").
                if (LoanRequest.class.isInstance(context) || DashboardMain.class.isInstance(context) || LoanCalc.class.isInstance(context))
                {
                    if (account.getName().contains(":"))
                    {
                        try
                        {
                            String[] accountDetails = account.getName().split(":");

                            // LoanRequest needs three parts. A two-part name throws here, and the
                            // exception is caught below.
                            if (LoanRequest.class.isInstance(context))
                            {
                                ((LoanRequest)context).onLoanTypeChosen(accountDetails[0], category, accountDetails[2]);
                            }

                            if (DashboardMain.class.isInstance(context))
                            {
                                ((DashboardMain)context).onLoanTypeSelected(accountDetails[1], accountDetails[0]);
                            }

                            if (LoanCalc.class.isInstance(context))
                            {
                                ((LoanCalc)context).selectLoanType(accountDetails[1], accountDetails[0]);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // A name with no colon gives "0" and "" to the dashboard and the
                        // calculator, while LoanRequest gets the whole name and an empty third
                        // argument.
                        if (DashboardMain.class.isInstance(context))
                        {
                            ((DashboardMain)context).onLoanTypeSelected("0", "");
                        }

                        if (LoanCalc.class.isInstance(context))
                        {
                            ((LoanCalc)context).selectLoanType("0", "");
                        }

                        if (LoanRequest.class.isInstance(context))
                        {
                            ((LoanRequest)context).onLoanTypeChosen(account.getName(), category, "");
                        }
                    }
                }

                // LoanRepayment receives the category and the name, with empty third and fourth
                // arguments. LoanAccountAdapter is the one that fills those two with the loan
                // number and type.
                if (LoanRepayment.class.isInstance(context))
                {
                    ((LoanRepayment)context).applySelection(category, account.getName(), "", "");
                }

                if (TransferToBank.class.isInstance(context))
                {
                    // With category "bank" (case ignored), the paybill number is appended after a
                    // colon. For example, name "Bank A" and paybill "123456" give "Bank A:123456".
                    if (category.equalsIgnoreCase("bank"))
                    {
                        ((TransferToBank)context).applySelection(account.getName() + ":" + account.getPaybillNo(), category);
                    }
                    else
                    {
                        ((TransferToBank)context).applySelection(account.getName(), category);
                    }
                }

                if (StkPush.class.isInstance(context))
                {
                    ((StkPush)context).setAccountFrom(account.getName());
                }

                if (TransferToDeposit.class.isInstance(context))
                {
                    // TransferToDeposit keeps the account name apart, through setAccountName.
                    ((TransferToDeposit)context).setSelectedAccount(account.getName(), account.getAccountName());
                }

                if (TransferToShares.class.isInstance(context))
                {
                    ((TransferToShares)context).setSelectedAccount(account.getName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count reads the list held by reference, so it reflects any change made to that list
        // since construction.
        return accounts.size();
    }
}
