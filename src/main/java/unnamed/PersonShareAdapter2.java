/*
 * Shows DetailItem entries as rows giving a name, an amount and, when long enough, a bracketed
 * relationship. The adapter's create and bind callbacks pass to inflateViewHolder and bindItem,
 * which inflate item_person_share_full and fill it from the list entry at that position. The row
 * count is the list size.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevo.coopMIS.R;

import java.util.List;

public class PersonShareAdapter2 extends RecyclerView.Adapter {

    private Context context;
    private List<DetailItem> items;


    public PersonShareAdapter2(Context context, List<DetailItem> items) {
        this.context = context;
        this.items = items;
    }


    public PersonShareViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_share_full, parent, false);
        return new PersonShareViewHolder(v);
    }

    public void bindItem(PersonShareViewHolder holder, int position) {
      final DetailItem detailsItem = items.get(position);

        // Any exception while filling the row is caught and dropped, so views not yet set keep the
        // values of the row the holder last showed.
        try {

            holder.nameView.setText(detailsItem.getName());
            // String.valueOf prints the amount as its type does, with no currency sign or rounding
            // added.
            holder.amountView.setText(String.valueOf(detailsItem.getAmount()));
            // Relationships of three characters or fewer hide the view; a null relationship throws
            // and is swallowed before this choice. A longer one shows it again on a recycled holder.
            if(detailsItem.getTitle().length() > 3){

                // For example, a title of "Spouse" is shown as "(Spouse)".
                holder.relationshipView.setText(String.format("(%s)", detailsItem.getTitle()));
                holder.relationshipView.setVisibility(View.VISIBLE);
            } else {
                holder.relationshipView.setVisibility(View.GONE);
            }

        }catch (Exception ignored) {}
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PersonShareViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, nameView, relationshipView, amountView;

        /**
         * titleView is looked up by the support library's title id, while the other views use ids
         * from the app's R class.
         */
        public PersonShareViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.name);
            amountView = (TextView) view.findViewById(R.id.amount);
            titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
            relationshipView = (TextView) view.findViewById(R.id.tv_rltshp);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only PersonShareViewHolder instances.
        bindItem((PersonShareViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
