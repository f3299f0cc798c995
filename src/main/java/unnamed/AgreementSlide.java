/*
 * Intro slide that keeps the user on this page until a checkbox is ticked. onCreateView inflates
 * the layout and keeps its checkbox. The slider asks canMoveFurther before it advances, and it
 * shows the error string when the answer is false.
 */
package unnamed;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.brivevo.coopMIS.R;

public class AgreementSlide extends SlideFragment {

    private CheckBox agreeCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_slide, container, false);
        // Kept as a field because canMoveFurther reads its state later, so onCreateView must run
        // before canMoveFurther is called.
        agreeCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
        return view;
    }

    @Override
    public boolean canMoveFurther() {
        return agreeCheckBox.isChecked();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.error_message);
    }

    @Override
    public int backgroundColor() {
        // Both colour methods return resource ids, not resolved colour values.
        return R.color.blue_blur;
    }

    @Override
    public int buttonsColor() {
        return R.color.blue_dark;
    }
}
