// Stand-in for material-intro-screen (agency.tango.materialintroscreen), which no Maven registry
// serves: only what the app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the intro. A slide made by SlideFragmentBuilder shows its image, title and
 * description; a subclass may supply its own view and may keep the user on the page by answering
 * false from canMoveFurther.
 */
public class SlideFragment extends Fragment {

    static final String ARG_BACKGROUND_COLOR = "background_color";
    static final String ARG_BUTTONS_COLOR = "buttons_color";
    static final String ARG_IMAGE = "image";
    static final String ARG_TITLE = "title";
    static final String ARG_DESCRIPTION = "description";
    static final String ARG_NEEDED_PERMISSIONS = "needed_permissions";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = dp(24);
        layout.setPadding(padding, padding, padding, padding);

        if (args.getInt(ARG_IMAGE) != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(args.getInt(ARG_IMAGE));
            image.setAdjustViewBounds(true);
            layout.addView(image, new LinearLayout.LayoutParams(dp(200), dp(200)));
        }
        TextView title = new TextView(getContext());
        title.setText(args.getString(ARG_TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, padding, 0, dp(8));
        layout.addView(title);

        TextView description = new TextView(getContext());
        description.setText(args.getString(ARG_DESCRIPTION));
        description.setTextColor(Color.WHITE);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setGravity(Gravity.CENTER);
        layout.addView(description);
        return layout;
    }

    public boolean canMoveFurther() {
        return true;
    }

    /**
     * A fixed English text here; the library's default message comes from its string resources, so
     * it follows the locale.
     */
    public String cantMoveFurtherErrorMessage() {
        return "Please complete this step before moving on";
    }

    /**
     * Colour resource for the screen behind this slide.
     */
    public int backgroundColor() {
        return getArguments() != null
                ? getArguments().getInt(ARG_BACKGROUND_COLOR, android.R.color.holo_blue_dark)
                : android.R.color.holo_blue_dark;
    }

    /**
     * Colour resource for the intro's buttons while this slide shows.
     */
    public int buttonsColor() {
        return getArguments() != null
                ? getArguments().getInt(ARG_BUTTONS_COLOR, android.R.color.holo_blue_light)
                : android.R.color.holo_blue_light;
    }

    /**
     * The slide's needed permissions that the app does not hold yet (empty when none).
     */
    String[] permissionsToGrant(Context context) {
        List<String> missing = new ArrayList<>();
        String[] needed = getArguments() != null ? getArguments().getStringArray(ARG_NEEDED_PERMISSIONS) : null;
        if (needed != null) {
            for (String permission : needed) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
