/*
 * Lists ProductItem entries in the transact_paybill_item row layout, showing the product name, a
 * points line and an image that Picasso loads while a progress bar is visible. Tapping a row opens
 * ProductDetails with the product's code, name, description and points as extras. The create and
 * bind callbacks pass to inflateViewHolder and bindItem, and the list size gives the row count.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.products.ProductDetails;
import com.brivevo.coopMIS.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductAdapter2 extends RecyclerView.Adapter {

    private Context context;
    private List<ProductItem> items;


    public ProductAdapter2(Context context, List<ProductItem> items) {
        this.context = context;
        this.items = items;
    }


    public ProductViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transact_paybill_item, parent, false);
        return new ProductViewHolder(v);
    }

    public void bindItem(final ProductViewHolder holder, final int position) {
        // Final so the click listener captures the item bound now; a later bind of the same holder
        // sets a new listener with the new item.
        final ProductItem productItem = items.get(position);

        holder.nameView.setText(productItem.getName());
        // The description slot shows the points value after a "KES." prefix, so a value of 150
        // reads "KES.150".
        holder.descriptionView.setText(("KES." )+ productItem.getPoints());
        // The progress bar is hidden only in onSuccess; when loading fails it stays visible.
        Picasso.with(context).load(productItem.getImageUrl()).into(holder.imageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });


        holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ProductDetails.class);
                // The extras are keyed "code", "name", "des" and "points", and any receiving
                // screen must use these exact keys.
                i.putExtra("code", productItem.getCode());
                i.putExtra("name", productItem.getName());
                i.putExtra("des", productItem.getDescription());
                i.putExtra("points", productItem.getPoints());
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, descriptionView;
        ImageView imageView;
        LinearLayout clickableLayout;
        ProgressBar progressBar;

        public ProductViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.item_name);
            descriptionView = (TextView) view.findViewById(R.id.item_description);
            // The row layout must also contain R.id.progress, because onSuccess uses progressBar
            // without a null check.
            imageView = (ImageView) view.findViewById(R.id.item_image);
            clickableLayout = (LinearLayout) view.findViewById(R.id.clickable);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only ProductViewHolder instances.
        bindItem((ProductViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
