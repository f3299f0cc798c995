/*
 * Shows a list of Transaction records in a RecyclerView, one row each with message, date and
 * amount. onCreateViewHolder and onBindViewHolder pass straight to inflateViewHolder and bindItem,
 * which inflate dash_my_account_item and fill it from the list entry at the given position. The
 * amount gets a currency prefix chosen from the MSISDN of the member record held in AppSession.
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

public class AccountActivityAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference, so entries the caller adds or removes appear only after the adapter is
     * notified; its size sets the row count.
     */
    private List<Transaction> items;


    public AccountActivityAdapter(Context context, List<Transaction> items) {
        this.context = context;
        this.items = items;
    }


    public AccountActivityViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_my_account_item, parent, false);
        return new AccountActivityViewHolder(v);
    }

    public void bindItem(AccountActivityViewHolder holder, int position) {
        final Transaction transaction = items.get(position);
        final boolean isShare = transaction.getMessage().contains("Shares");

        holder.messageView.setText(transaction.getMessage());
        holder.dateView.setText((String.format("Date:  %s", transaction.getDate())));

        try {
            // A negative amount is found by a minus sign in its text, and substring(1) drops that
            // sign, so an amount whose text is "-250" is shown as "250" with the same prefix a
            // positive one gets.
            if (transaction.getAmount().toString().contains("-")){

                String amount = transaction.getAmount().toString();
                System.out.println("###}" +amount.substring(1));
                // The prefix is "P" when the MSISDN starts with +267 and "KES" otherwise. A null
                // member record or an MSISDN shorter than four characters throws, the catch below
                // takes it, and the amount view keeps whatever text it had.
                if (AppSession.getInstance().getMemberRecord().getMsisdn().substring(0,4).equals("+267")){
                    holder.amountView.setText((String.format("P %s", amount.substring(1))));
                }else {
                    holder.amountView.setText((String.format("KES %s", amount.substring(1))));
                }

            } else {
                if (AppSession.getInstance().getMemberRecord().getMsisdn().substring(0,4).equals("+267")){
                    holder.amountView.setText((String.format("P %s", transaction.getAmount().toString())));
                }else{
                    holder.amountView.setText((String.format("KES %s", transaction.getAmount().toString())));

                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the four row views once, when the holder is created, so that each bind only sets their
     * values.
     */
    public class AccountActivityViewHolder extends RecyclerView.ViewHolder {

        LinearLayout clickableLayout;
        TextView messageView, dateView, amountView;

        public AccountActivityViewHolder(View view) {
            super(view);

            messageView = (TextView) view.findViewById(R.id.message);
            dateView = (TextView) view.findViewById(R.id.date);
            amountView = (TextView) view.findViewById(R.id.amount);
            clickableLayout = (LinearLayout) view.findViewById(R.id.clickable);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only AccountActivityViewHolder
        // instances.
        bindItem((AccountActivityViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
