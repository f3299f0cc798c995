/*
 * Lets the user choose one sacco from a list of SaccoInfo and highlights the chosen name. A tap
 * records its position, builds Credentials from the item's corporate number and the MSISDN and
 * national ID held in static fields of GetStarted, and stores those with a new UserDetails in
 * AppSession. It then writes the sacco's details to settings and passes the name to the
 * SaccoSelectListener. The create and bind callbacks pass to inflateViewHolder and bindItem, and
 * the layout inflater is created once from the constructor's context.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.brivevo.coopMIS.Landingscreens.GetStarted;
import com.brivevo.coopMIS.R;

import java.util.List;

public class SaccoSelectAdapter extends RecyclerView.Adapter {

    Context context;
    List<SaccoInfo> items;
    LayoutInflater inflater;
    /**
     * The row last tapped, -1 before any tap; only it is bound with the highlighted colour.
     */
    int selectedPosition = -1;
    SaccoSelectListener listener;


    public SaccoSelectAdapter(Context context, List<SaccoInfo> items, SaccoSelectListener listener) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public SaccoSelectViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_sacco, parent, false);
        return new SaccoSelectViewHolder(v);
    }


    /**
     * Binds one SaccoInfo. Tapping recolours the name; a recycled holder takes the colour of the
     * row it now shows.
     */
    public void bindItem(final SaccoSelectViewHolder holder, final int position) {
        final SaccoInfo item = items.get(position);

        holder.nameView.setText(item.getName());
        // For example, after a tap on row 2, binds of rows 0 and 1 use the stored nameColors and
        // row 2 uses the secondary theme colour.
        if (position == selectedPosition) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.theme_color_secondary));
        } else {
            holder.nameView.setTextColor(holder.nameColors);
        }

        holder.clickableCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the tapped holder is recoloured and no notify call is made, so a row
                // highlighted earlier that is still on screen keeps its colour until it is bound
                // again.
                holder.nameView.setTextColor(context.getResources().getColor(R.color.theme_color_secondary));
                selectedPosition = position;
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_fast));
                // The GetStarted static fields must be filled before a tap, because their values
                // are copied into the credentials at that moment.
                Credentials credentials =  new Credentials();
                credentials.setCorporateNo(item.getCorporateNumber());
                credentials.setMsisdn(GetStarted.fullMsisdn);
                credentials.setNationalId(GetStarted.nationalId);
                AppSession.getInstance().setCredentials(credentials);


                UserDetails accountDetails = new UserDetails();
                // setCurrentSession is static and takes the corporate number; the new UserDetails
                // instance is the object AppSession stores.
                UserDetails.setCurrentSession(item.getCorporateNumber());
                AppSession.getInstance().setAccountStore(accountDetails);

                // Each putSetting stores one value under a fixed key; the sacco name goes under
                // both sacco_name and default_account_name, and the corporate number under both
                // this key and default_account.
                AppUtils.SettingsStore.putSetting(context, "SMSVerificationCorporateNumber",
                        item.getCorporateNumber());

                AppUtils.SettingsStore.putSetting(context, "sacco_name",
                        item.getName());

                AppUtils.SettingsStore.putSetting(context, "corporate_no2",
                        item.getCorporateNo2());
                AppUtils.SettingsStore.putSetting(context, "logoURL",
                        item.getLogoUrl());

                AppUtils.SettingsStore.putSetting(context, "default_account_name",
                        item.getName());

                AppUtils.SettingsStore.putSetting(context, "email",
                        item.getEmail());

                AppUtils.SettingsStore.putSetting(context, "contact",
                        item.getContact());
                AppUtils.SettingsStore.putSetting(context, "companyId",
                        item.getCompanyId());

                AppUtils.SettingsStore.putSetting(context, "default_account",
                        item.getCorporateNumber());

                // When the item has no logo URL, logoURL is written a second time with "0",
                // replacing the earlier write.
                if (item.getLogoUrl() == null) {
                    AppUtils.SettingsStore.putSetting(context, "logoURL",
                            "0");
                }

                // The listener runs only after the session and settings are stored, so its handler
                // can read what was just written.
                listener.onSaccoSelected(items.get(position).getName());
            }
        });
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SaccoSelectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class SaccoSelectViewHolder extends RecyclerView.ViewHolder {
        CardView clickableCard;
        TextView nameView;
        /**
         * Taken from the inflated layout before any recolouring, so rows that are not selected can
         * go back to their original colour list.
         */
        ColorStateList nameColors;

        public SaccoSelectViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.saccoName);
            nameColors = nameView.getTextColors();
            clickableCard = (CardView) itemView.findViewById(R.id.clickable);

        }
    }

    /**
     * Called once per tap with the name of the tapped sacco.
     */
    public interface SaccoSelectListener {
        void onSaccoSelected(String name);
    }
}
