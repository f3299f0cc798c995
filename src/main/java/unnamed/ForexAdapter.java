/*
 * Shows exchange rates from three parallel arrays: currency names, buy rates and sell rates. The
 * row at position i shows entry i of each array.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevo.coopMIS.R;

public class ForexAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The three arrays are held by reference and read in step, so index i must describe the same
     * currency in all of them.
     */
    private String [] currencies;
    private String [] buyRates;
    private String [] sellRates;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((ForexViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public ForexAdapter(Context context, String[] currencies, String[] buyRates, String[] sellRates) {
        this.context = context;
        this.currencies = currencies;
        this.buyRates = buyRates;
        this.sellRates = sellRates;
    }

    public class ForexViewHolder extends RecyclerView.ViewHolder {

        TextView currency;
        TextView buy;
        TextView sell;

        public ForexViewHolder(View view) {
            super(view);

            currency = view.findViewById(R.id.currency);
            buy = view.findViewById(R.id.buy);
            sell = view.findViewById(R.id.sell);
        }
    }

    public ForexViewHolder createHolder(final ViewGroup parent, int t)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_forex_item, parent, false);
        return new ForexViewHolder(view);
    }

    public void bindHolder(final ForexViewHolder holder, int position)
    {
        // No bounds check is made, so buyRates and sellRates need at least as many entries as
        // currencies.
        holder.currency.setText(currencies[position]);
        holder.buy.setText(buyRates[position]);
        holder.sell.setText(sellRates[position]);
    }

    @Override
    public int getItemCount() {
        // The row count comes from currencies alone.
        return currencies.length;
    }
}
