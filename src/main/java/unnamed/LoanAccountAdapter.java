/*
 * Lists LoanInfo entries as single-choice radio rows showing the loan type above the loan number,
 * and reports the chosen loan to the host screen. Each row has its own RadioGroup, so bindHolder
 * and the listener share selectedButton and selectedLoan to keep one row checked across the list.
 * These also restore the check on rebinding. The listener then calls LoanRepayment, LoanStatus,
 * MyAccountDetails or Deposit, by the type of the context, with the category and the loan's
 * fields.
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

import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.Deposit;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.LoanRepayment;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.LoanStatus;
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccountDetails;
import com.brivevo.coopMIS.R;

import java.util.List;

public class LoanAccountAdapter extends RecyclerView.Adapter {

    Context context;
    List<LoanInfo> accounts;
    LayoutInflater inflater;
    String category;
    private RadioButton selectedButton = null;
    /**
     * Compared by reference in bindHolder, so only the same LoanInfo object shows as checked.
     */
    private LoanInfo selectedLoan = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((LoanAccountViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public LoanAccountAdapter(Context context, List<LoanInfo> accounts, String category)
    {
        this.context = context;
        this.accounts = accounts;
        inflater = LayoutInflater.from(context);
        this.category = category;
    }

    public class LoanAccountViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        RadioButton accountNo;
        RadioGroup radioGroup;

        public LoanAccountViewHolder(View view)
        {
            super(view);
            accountNo = view.findViewById(R.id.account_no);
            card = view.findViewById(R.id.clickable);
            radioGroup = view.findViewById(R.id.radio);
        }
    }

    public LoanAccountViewHolder createHolder(final ViewGroup parent, int t)
    {
        View view = inflater.inflate(R.layout.item_account, parent, false);
        return new LoanAccountViewHolder(view);
    }

    public void bindHolder(final LoanAccountViewHolder holder, int position)
    {
        final LoanInfo loan = accounts.get(position);

        // The newline puts the number on a second line. For example, type "Emergency" and number
        // "L01" show as "Emergency " over "L01".
        holder.accountNo.setText(loan.getLoanType() + " \n" + loan.getLoanNumber());

        // A recycled row is checked only while it shows the checked loan, and is then the row
        // that the next pick clears.
        holder.radioGroup.setOnCheckedChangeListener(null);
        // With the listener detached, clearing and checking here fire no callbacks.
        holder.radioGroup.clearCheck();
        if (loan == selectedLoan) {
            holder.radioGroup.check(R.id.account_no);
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

                // The cast relies on the button's parent being the row's RadioGroup in
                // item_account.
                if (selectedButton != null && selectedButton != radioButton)
                    ((RadioGroup) selectedButton.getParent()).clearCheck();

                selectedButton = radioButton;
                selectedLoan = loan;

                // LoanRepayment, LoanStatus and Deposit get the loan number as the third argument,
                // while MyAccountDetails gets an empty string there. Each test is a separate if.
                if (LoanRepayment.class.isInstance(context))
                {
                    ((LoanRepayment) context).applySelection(category, "", loan.getLoanNumber(), loan.getLoanType());
                }

                if (LoanStatus.class.isInstance(context))
                {
                    ((LoanStatus)context).showLoanInfo(category, "", loan.getLoanNumber(), loan.getLoanType());
                }

                if (MyAccountDetails.class.isInstance(context))
                {
                    ((MyAccountDetails) context).onLoanSelected(category, "", "", loan.getLoanType());
                }

                if (Deposit.class.isInstance(context))
                {
                    ((Deposit) context).onLoanSelected(category, "", loan.getLoanNumber(), loan.getLoanType());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per loan in the list held by reference.
        return accounts.size();
    }
}
