/*
 * Shows one image per ProductItem, loaded with Picasso into each row's ImageView. An empty image
 * URL loads a fixed placeholder address with no callback. Any other URL loads the product's image
 * and hides the row's progress bar once loading succeeds.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevo.coopMIS.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Each item's image URL is read on every bind, so it must not be null.
     */
    private List<ProductItem> products;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((ProductViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public ProductAdapter(Context context, List<ProductItem> products) {
        this.context = context;
        this.products = products;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ProgressBar progressBar;

        public ProductViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);
            progressBar = view.findViewById(R.id.progressBar2);
        }
    }

    public ProductViewHolder createHolder(final ViewGroup parent, int t)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_details, parent, false);
        return new ProductViewHolder(view);
    }

    public void bindHolder(final ProductViewHolder holder, int position)
    {
        final ProductItem product = products.get(position);

        // matches("") is true only for an empty string, so a URL made only of spaces takes the
        // else branch.
        if (product.getImageUrl().matches(""))
        {
            // This branch passes no callback, so the row's progress bar keeps its layout
            // visibility.
            Picasso.with(context)
                    .load("http://westerndental.ie/wp-content/plugins/social-media-builder//img/no-image.png")
                    .into(holder.image);
        }
        else
        {
            Picasso.with(context)
                    .load(product.getImageUrl())
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess()
                        {
                            // Only this success callback hides the progress bar, so the bar stays
                            // shown while the image loads and if loading fails.
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError()
                        {

                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // One row per product in the list held by reference.
        return products.size();
    }
}
