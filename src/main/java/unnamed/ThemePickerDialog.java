/*
 * Dialog for picking one of twelve theme swatches. onCreate reads the saved theme id from
 * ThemePrefs. onViewCreated binds the swatches into themeViews, highlights the current id and
 * routes every tap to onClick. A swatch tap changes selectedTheme and re-highlights. OK reports
 * the choice to the listener and closes; Cancel closes without reporting. The dialog itself never
 * writes to ThemePrefs.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brivevo.coopMIS.R;

public class ThemePickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Holds a theme id, not a view index: ids run 1 to 9, then 16 to 18, so slot 9 stands for id
     * 16.
     */
    private int selectedTheme;
    Button okButton, cancelButton;
    /**
     * Fixed at 12 slots, all filled in onViewCreated; the listener loop and highlightTheme touch
     * every slot, so each id must exist in the layout.
     */
    ImageView[] themeViews = new ImageView[12];

    /**
     * Optional; when it is null, OK only dismisses.
     */
    private OnThemeSelectedListener listener;

    public ThemePickerDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the no-title style and the app's alert dialog theme in onCreate, before the dialog
        // is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_AppCompat_Dialog_Alert);

        // The starting choice is the saved theme, or 1 if none was saved.
        selectedTheme = ThemePrefs.getTheme(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_theme_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Uses the platform's positive and negative ids, so the layout must give OK and Cancel
        // exactly these ids.
        cancelButton = (Button) view.findViewById(android.R.id.button2);
        okButton = (Button) view.findViewById(android.R.id.button1);

        themeViews[0] = (ImageView) view.findViewById(R.id.theme_pink);
        themeViews[1] = (ImageView) view.findViewById(R.id.theme_purple);
        themeViews[2] = (ImageView) view.findViewById(R.id.theme_blue);
        themeViews[3] = (ImageView) view.findViewById(R.id.theme_green);
        themeViews[4] = (ImageView) view.findViewById(R.id.theme_green_light);
        themeViews[5] = (ImageView) view.findViewById(R.id.theme_yellow);
        themeViews[6] = (ImageView) view.findViewById(R.id.theme_orange);
        themeViews[7] = (ImageView) view.findViewById(R.id.theme_red);
        themeViews[8] = (ImageView) view.findViewById(R.id.theme_black);
        themeViews[9] = (ImageView) view.findViewById(R.id.theme_girls);
        themeViews[10] = (ImageView) view.findViewById(R.id.theme_brown);
        themeViews[11] = (ImageView) view.findViewById(R.id.theme_teal);

        // Hightlight selected theme and set click listeners
        highlightTheme(selectedTheme);
        // The dialog is the click listener for all fourteen views; onClick tells them apart by
        // view id.
        for (ImageView themeView : themeViews) themeView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.theme_pink:
                selectedTheme = 1;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_purple:
                selectedTheme = 2;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_blue:
                selectedTheme = 3;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_green:
                selectedTheme = 4;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_green_light:
                selectedTheme = 5;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_yellow:
                selectedTheme = 6;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_orange:
                selectedTheme = 7;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_red:
                selectedTheme = 8;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_black:
                selectedTheme = 9;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_girls:
                // Ids jump from 9 to 16 here; highlightTheme uses the same values, so the two
                // methods must change together.
                selectedTheme = 16;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_brown:
                selectedTheme = 17;
                highlightTheme(selectedTheme);
                break;
            case R.id.theme_teal:
                selectedTheme = 18;
                highlightTheme(selectedTheme);
                break;
            case android.R.id.button1:
                // No break follows: after the listener is told, control falls into the button2
                // case, so OK also dismisses.
                if (listener != null) listener.onThemeSelected(selectedTheme);
            case android.R.id.button2:
                dismiss();
                break;
        }

    }

    public void highlightTheme(int themeId) {

        // Marks exactly one swatch when themeId is one of the twelve ids; id 17 selects only
        // themeViews[10]. Any other value, such as 10, leaves all twelve unselected.
        themeViews[0].setSelected(themeId == 1);
        themeViews[1].setSelected(themeId == 2);
        themeViews[2].setSelected(themeId == 3);
        themeViews[3].setSelected(themeId == 4);
        themeViews[4].setSelected(themeId == 5);
        themeViews[5].setSelected(themeId == 6);
        themeViews[6].setSelected(themeId == 7);
        themeViews[7].setSelected(themeId == 8);
        themeViews[8].setSelected(themeId == 9);
        themeViews[9].setSelected(themeId == 16);
        themeViews[10].setSelected(themeId == 17);
        themeViews[11].setSelected(themeId == 18);
    }

    public void setOnThemeSelectedListener(OnThemeSelectedListener listener) {

        // Must be set before OK is pressed to receive the choice; it is a plain field, so it is
        // not restored when the fragment is recreated.
        this.listener = listener;
    }

    public interface OnThemeSelectedListener {

        void onThemeSelected(int selected);
    }
}
