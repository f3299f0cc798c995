/*
 * Shows TransactionInfo records as rows with a coloured status bar, a status label, a reference, a
 * fee, an account and a formatted date. bindItem first resets the bar to the timeout colour and
 * clears the label, then a switch on the status text picks the colour and label. The create and
 * bind callbacks pass to inflateViewHolder and bindItem, and the list size gives the row count.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.coopMIS.R;

import java.util.List;

public class TransactionStatusAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TransactionInfo> items;


    public TransactionStatusAdapter(Context context, List<TransactionInfo> items) {
        this.context = context;
        this.items = items;
    }


    public TransactionStatusViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.isw_mini_item, parent, false);
        return new TransactionStatusViewHolder(v);
    }

    /**
     * Binds one TransactionInfo; the status colour and label are set only for the four exact
     * strings in the switch, and any other status shows the grey bar and no label of a new row.
     */
    public void bindItem(TransactionStatusViewHolder holder, int position) {
        final TransactionInfo transactionInfo = items.get(position);



        // Logs each bound row's raw status at debug level, the same value the switch then tests.
        Log.d("tess", "ghh " + items.get(position).getStatus());

        // The reset runs before the switch because holders are recycled; without it, a row with a
        // null or unknown status would keep the previous row's colour and label. The label's text
        // colour is not reset, but the cleared label leaves nothing visible in that colour.
        holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.timeout));
        holder.detailsView.setText("");
        if (items.get(position).getStatus() != null) {
            String status = items.get(position).getStatus().toString();


            // The String switch compares with equals, so a status such as "insufficient funds" in
            // lower case matches no case and keeps the reset values.
            switch (status) {
                case "Approved or completed successfully":
                    holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.successful));
                    holder.detailsView.setText("Successful");
                    holder.detailsView.setTextColor(context.getResources().getColor(R.color.successful));
                    break;
                case "Insufficient funds":
                    holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.insufficient_fund));
                    holder.detailsView.setText("Insufficient funds");
                    holder.detailsView.setTextColor(context.getResources().getColor(R.color.insufficient_fund));
                    break;
                case "Transaction not permitted":
                    holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.not_allowed));
                    holder.detailsView.setText("Transaction not permitted");
                    holder.detailsView.setTextColor(context.getResources().getColor(R.color.not_allowed));
                    break;
                // This case sets the same bar colour the reset used, and also sets a label and its
                // text colour.
                case "Issuer timeout":
                    holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.timeout));
                    holder.detailsView.setText("Issuer timeout");
                    holder.detailsView.setTextColor(context.getResources().getColor(R.color.timeout));
                    break;
            }


        }
        holder.referenceView.setText(transactionInfo.getReference());
        // The fee follows a "KES." prefix, so a fee whose text is 30 shows as "KES.30".
        holder.feeView.setText(("KES." )+ transactionInfo.getFee());
        holder.accountView.setText(transactionInfo.getAccount());
        // Only the date passes through a formatter, AppUtils.formatDate; the reference and account
        // are shown as stored.
        holder.dateView.setText(AppUtils.formatDate(transactionInfo.getDate()));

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

    public class TransactionStatusViewHolder extends RecyclerView.ViewHolder {

        LinearLayout clickableLayout;
        TextView referenceView, feeView, dateView, accountView, detailsView;

        /**
         * A plain View used as the coloured status bar; only its background colour is ever set.
         */
        View  statusView;

        public TransactionStatusViewHolder(View view) {
            super(view);

            referenceView = (TextView) view.findViewById(R.id.reference);
            feeView = (TextView) view.findViewById(R.id.fee);
            accountView = (TextView) view.findViewById(R.id.beneficiary_ac);
            detailsView = (TextView) view.findViewById(R.id.beneficiary_details);
            dateView = (TextView) view.findViewById(R.id.transaction_date);
            clickableLayout = (LinearLayout) view.findViewById(R.id.clickable);
            statusView = view.findViewById(R.id.view_status);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only TransactionStatusViewHolder
        // instances.
        bindItem((TransactionStatusViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
