/*
 * Lists saccos from parallel name and image arrays, using the same dash_sacco_item row as the join
 * list, with each image loaded by Picasso. Tapping any row calls showAmountDialog, which inflates
 * alert_amount into a support AlertDialog with one Send button. The create and bind callbacks pass
 * to inflateViewHolder and bindItem, and names sets the row count.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;
import com.squareup.picasso.Picasso;

public class SaccoListAdapter extends RecyclerView.Adapter {

    private Context context;
    private String[] names, images, links;


    public SaccoListAdapter(Context context, String[] names, String[] images, String[] links) {
        this.context = context;
        this.names = names;
        this.images = images;
        this.links = links;
    }


    public SaccoListViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_sacco_item, parent, false);
        return new SaccoListViewHolder(v);
    }

    public void bindItem(SaccoListViewHolder holder, int position) {

        holder.titleView.setText(names[position]);
        // images must be at least as long as names, or binding a row past its end throws
        // ArrayIndexOutOfBoundsException.
        Picasso.with(context).load(images[position]).into(holder.imageView);

        holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No position or row data is passed, so every row opens the same dialog.
                showAmountDialog();

            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    public void showAmountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the layout's root layout parameters; the dialog gives
        // the view its own container.
        View v = inflater.inflate(R.layout.alert_amount, null);
        builder.setView(v);

        // Send is a neutral button; it shows a toast and closes the dialog, and nothing reads the
        // inflated view's fields.
        builder.setNeutralButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Toast.makeText(context, "Sending...", Toast.LENGTH_SHORT).show();
                dialogInterface.dismiss();
            }
        });

        // show() creates and displays the dialog; the support AlertDialog needs context to carry
        // an AppCompat theme.
        builder.show();
    }

    public class SaccoListViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleView;
        LinearLayout clickableLayout;

        public SaccoListViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.imageView);
            titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
            clickableLayout = (LinearLayout) view.findViewById(R.id.clickable);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only SaccoListViewHolder instances.
        bindItem((SaccoListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
