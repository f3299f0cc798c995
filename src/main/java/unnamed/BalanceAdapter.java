/*
 * Shows a list of ValuePair rows, each with a label and an amount. The amount gets a currency
 * prefix chosen from the member's phone number, read from the AppSession member record on every
 * bind.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.coopMIS.R;

import java.util.List;

public class BalanceAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Each pair's first value is the label and its second value is the amount.
     */
    private List<ValuePair> balances;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BalanceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public BalanceAdapter(Context context, List<ValuePair> balances) {
        this.context = context;
        this.balances = balances;
    }

    public class BalanceViewHolder extends RecyclerView.ViewHolder {

        TextView message;
        TextView amount;
        LinearLayout clickable;

        public BalanceViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            amount = view.findViewById(R.id.amount);
            clickable = view.findViewById(R.id.clickable);
        }
    }

    public BalanceViewHolder createHolder(final ViewGroup parent, int t)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_balance_enquiry, parent, false);

        return new BalanceViewHolder(view);
    }

    public void bindHolder(final BalanceViewHolder holder, int position)
    {
        final ValuePair balance = balances.get(position);

        holder.message.setText(balance.getFirstValue());

        // The currency follows the country prefix of the phone number
        if (AppSession.getInstance().getMemberRecord().getMsisdn().substring(0, 4).equals("+267"))
        {
            // A number starting "+267" gives, for example, "P 1500", while any other number gives
            // "KES.1500".
            holder.amount.setText("P "+balance.getSecondValue());
        }
        else
        {
            holder.amount.setText("KES."+balance.getSecondValue());
        }


        holder.clickable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per pair in the list held by reference.
        return balances.size();
    }
}
