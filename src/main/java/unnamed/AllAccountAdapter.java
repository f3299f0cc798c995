/*
 * Lists AccountItem entries as single-choice radio rows labelled from each item's value and name,
 * and passes the chosen name to MyAccount. Each row has its own RadioGroup, so bindHolder and the
 * listener share selectedButton and selectedAccount to clear the earlier row on a new pick. They
 * also restore the check when a row is rebound. Rows come from item_all_account, whose group id is
 * radioGroup rather than the radio id that the other account lists use.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivevo.coopMIS.Dashboard.drawerMenu.account.MyAccount;
import com.brivevo.coopMIS.R;

import java.util.List;

public class AllAccountAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<AccountItem> accounts;
    private RadioButton selectedButton = null;
    /**
     * Compared by reference when binding, so only the same AccountItem object restores the check.
     */
    private AccountItem selectedAccount = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((AllAccountViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public AllAccountAdapter(Context context, List<AccountItem> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    public class AllAccountViewHolder extends RecyclerView.ViewHolder {

        RadioGroup radioGroup;
        RadioButton accountNo;

        public AllAccountViewHolder(View view) {
            super(view);
            radioGroup = view.findViewById(R.id.radioGroup);
            accountNo = view.findViewById(R.id.account_no);
        }
    }

    public AllAccountViewHolder createHolder(final ViewGroup parent, int t)
    {
        // The inflater is taken from the parent's context on each call; no inflater is kept in a
        // field.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_account, parent, false);
        return new AllAccountViewHolder(view);
    }

    public void bindHolder(final AllAccountViewHolder holder, int position)
    {
        final AccountItem account = accounts.get(position);

        // For example, value "savings" and name "0123" give "SAVINGS-0123", and value "null" gives
        // "-0123".
        holder.accountNo.setText(account.getValue()
                .toUpperCase().replace("NULL","") + "-" + account.getName());

        // A recycled row is checked only while it shows the checked account, and is then the row
        // that the next pick clears.
        holder.radioGroup.setOnCheckedChangeListener(null);
        // The listener is off at this point, so neither clearing nor checking here reaches
        // MyAccount.
        holder.radioGroup.clearCheck();
        if (account == selectedAccount) {
            holder.radioGroup.check(R.id.account_no);
            selectedButton = holder.accountNo;
        }

        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButton = group.findViewById(checkedId);

                // Clearing the earlier row calls this listener again for that row, with no button:
                // act only for the row now checked.
                if (radioButton == null || !radioButton.isChecked()) {
                    return;
                }

                // The cast relies on the button sitting directly inside its row's RadioGroup in
                // item_all_account.
                if (selectedButton != null && selectedButton != radioButton)
                    ((RadioGroup) selectedButton.getParent()).clearCheck();

                selectedButton = radioButton;
                selectedAccount = account;

                // Only a MyAccount host is told of the pick; for any other context the selection
                // is only tracked here.
                if (MyAccount.class.isInstance(context))
                {
                    ((MyAccount)context).loadAccount(account.getName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }
}
