/*
 * Lists LoanInfo entries by loan type as single-choice radio rows and hands the chosen loan to the
 * hosting screen. Each row has its own RadioGroup, so bindHolder and the listener share
 * selectedButton and selectedLoan. These keep one row checked across the list and restore the
 * check when a row is rebound. When a row is picked, MyAccountDetails or Deposit, whichever the
 * context is, receives the category, an empty second argument, the loan number and the loan type.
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
import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccountDetails;
import com.brivevo.coopMIS.R;

import java.util.List;

public class AccountDetailsAdapter extends RecyclerView.Adapter {

    Context context;
    List<LoanInfo> accounts;
    LayoutInflater inflater;
    String category;
    private RadioButton selectedButton = null;
    /**
     * Compared by reference in bindHolder, so only the same LoanInfo object, not an equal one,
     * shows as checked.
     */
    private LoanInfo selectedLoan = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((AccountDetailsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    /**
     * category is passed unchanged as the first argument of onLoanSelected.
     */
    public AccountDetailsAdapter(Context context, List<LoanInfo> accounts, String category)
    {
        this.context = context;
        this.accounts = accounts;
        inflater = LayoutInflater.from(context);
        this.category = category;
    }

    public class AccountDetailsViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        RadioButton accountNo;
        RadioGroup radioGroup;

        public AccountDetailsViewHolder(View view)
        {
            super(view);
            accountNo = view.findViewById(R.id.account_no);
            card = view.findViewById(R.id.clickable);
            radioGroup = view.findViewById(R.id.radio);
        }
    }

    public AccountDetailsViewHolder createHolder(final ViewGroup parent, int t)
    {
        // Reuses the item_account row layout, so the ids read by the holder match those used by
        // AccountAdapter.
        View view = inflater.inflate(R.layout.item_account, parent, false);
        return new AccountDetailsViewHolder(view);
    }

    public void bindHolder(final AccountDetailsViewHolder holder, int position)
    {
        final LoanInfo loan = accounts.get(position);

        // Only the type is shown, so two loans of the same type look the same; the loan number
        // reaches only the callback.
        holder.accountNo.setText(loan.getLoanType());

        // A recycled row is checked only while it shows the checked loan, and is then the row that
        // the next pick clears.
        holder.radioGroup.setOnCheckedChangeListener(null);
        // The listener is detached first so that clearCheck and check fire no callbacks while
        // binding.
        holder.radioGroup.clearCheck();
        if (loan == selectedLoan) {
            holder.radioGroup.check(R.id.account_no);
            // Points at this holder's button, because a recycled row may have held the checked
            // loan under another button.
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

                // Clearing the old row's group fires that group's listener with no checked button,
                // and the guard above returns for it.
                if (selectedButton != null && selectedButton != radioButton)
                    ((RadioGroup) selectedButton.getParent()).clearCheck();

                selectedButton = radioButton;
                selectedLoan = loan;

                // Both screens take the loan number as the third argument.
                if (MyAccountDetails.class.isInstance(context)) {
                    ((MyAccountDetails) context).onLoanSelected(category, "", loan.getLoanNumber(), loan.getLoanType());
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
        return accounts.size();
    }
}
