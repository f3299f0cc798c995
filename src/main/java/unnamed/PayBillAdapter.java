/*
 * Lists bill payees from three parallel arrays. Each row shows a name, a description and an image
 * loaded by Picasso. Tapping a row starts PayBillDetails with that row's image value and name as
 * extras. The row count comes from names, so descriptions and images must be at least as long or a
 * bind throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.PayBillDetails;
import com.brivevo.coopMIS.R;
import com.squareup.picasso.Picasso;

public class PayBillAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Parallel arrays indexed by adapter position; each images entry is both the Picasso load
     * source and the "url" extra sent on a tap.
     */
    private String[] names, descriptions, images;


    public PayBillAdapter(Context context, String[] names, String[] descriptions, String[] images) {
        this.context = context;
        this.names = names;
        this.descriptions = descriptions;
        this.images = images;
    }


    public PayBillViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transact_paybill_item, parent, false);
        return new PayBillViewHolder(v);
    }

    public void bindItem(PayBillViewHolder holder, final int position) {

        holder.nameView.setText(names[position]);
        holder.descriptionView.setText(descriptions[position]);
        // Picasso replaces any earlier request on the same ImageView, so a recycled row does not
        // end up with the previous row's image.
        Picasso.with(context).load(images[position]).into(holder.imageView);

        holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, PayBillDetails.class);
                // The extras are keyed "url" and "title", and any receiving screen must read those
                // exact keys.
                i.putExtra("url", images[position]);
                i.putExtra("title", names[position]);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an
                // Activity, such as an application context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    public class PayBillViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, descriptionView;
        ImageView imageView;
        LinearLayout clickableLayout;

        public PayBillViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.item_name);
            descriptionView = (TextView) view.findViewById(R.id.item_description);
            imageView = (ImageView) view.findViewById(R.id.item_image);
            clickableLayout = (LinearLayout) view.findViewById(R.id.clickable);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only PayBillViewHolder instances.
        bindItem((PayBillViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
