/*
 * Each row shows a sacco name and its image loaded by Picasso. Tapping a row builds an AlertDialog
 * titled with that name, with a message taken from the joing string resource. Confirming it
 * dismisses the dialog, shows a toast and opens the row's link in FinestWebView. The create and
 * bind callbacks pass to inflateViewHolder and bindItem.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.utils.content.ResourcesUtil;

/**
 * Adapter over parallel arrays; images holds image URLs and links holds
 * the URLs opened in the web view. names sets the row count.
 */
public class SaccoJoinAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Read by adapter position; images and links must be at least as long as names, or a bind or a
     * tap throws ArrayIndexOutOfBoundsException.
     */
    private String[] names, images, links;



    public SaccoJoinAdapter(Context context, String[] names, String[] images, String[] links) {
        this.context = context;
        this.names = names;
        this.images = images;
        this.links = links;
    }


    public SaccoJoinViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_sacco_item, parent, false);
        return new SaccoJoinViewHolder(v);
    }

    /**
     * holder and position are final so the anonymous listeners can read them; position is the
     * value at bind time.
     */
    public void bindItem(final SaccoJoinViewHolder holder, final int position) {

        holder.titleView.setText(names[position]);
        // Picasso loads images[position] as the image source.
        Picasso.with(context).load(images[position]).into(holder.imageView);

        holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // A new dialog is built on each tap, and show() is chained onto the last
                    // button setter, so the dialog appears only after both buttons are set.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(names[position]);

                    builder.setMessage(ResourcesUtil.getString(R.string.joing));

                    // "Yes" opens links[position], the sacco's page where the member joins, in
                    // FinestWebView; no registration call is made here.
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The dialog is closed before the web view opens over the current
                            // screen.
                            dialogInterface.dismiss();
                            Toast.makeText(context, "Registering to" + names[position], Toast.LENGTH_SHORT).show();
                            new FinestWebView.Builder(context).show(links[position]);
                        }
                    });

                    // "Cancel" only closes the dialog.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).show();


                }catch (NullPointerException e) {
                    // Only a NullPointerException from building or showing the dialog is caught
                    // here; it shows a wait message with the sacco name and prints the exception
                    // message, and any other exception propagates.
                    Toast.makeText(context, "Wait for a minute.." + names[position],Toast.LENGTH_LONG).show();
                    System.out.print(e.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    public class SaccoJoinViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleView;
        LinearLayout clickableLayout;

        public SaccoJoinViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.imageView);
            // The name view is found by the support library's title id, so dash_sacco_item must
            // give its title that id.
            titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
            clickableLayout = (LinearLayout) view.findViewById(R.id.clickable);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only SaccoJoinViewHolder instances.
        bindItem((SaccoJoinViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
