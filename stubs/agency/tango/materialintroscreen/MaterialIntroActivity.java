// Stand-in for material-intro-screen (agency.tango.materialintroscreen), which no Maven registry
// serves: only what the app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

/**
 * An intro screen: a pager of slides with back, message and next buttons. Next (or a swipe
 * forward) leaves a slide only when the slide's needed permissions are held (otherwise they are
 * requested and the slide stays) and its canMoveFurther() is true (otherwise its error message is
 * shown and the slide stays). Next on the last slide calls onFinish() and closes the intro.
 * The buttons carry the content descriptions "back" and "next".
 */
public class MaterialIntroActivity extends AppCompatActivity {

    private static final int PERMISSIONS_REQUEST_CODE = 0x1d7;
    private static final long PAST_LAST_SLIDE_ID = -1;

    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> messageButtons = new ArrayList<>();

    private LinearLayout rootLayout;
    private ViewPager viewPager;
    private Button backButton, nextButton, messageButton;
    private TextView messageText;
    private ViewTranslationWrapper backButtonFade;
    private SlidesAdapter adapter;
    private boolean fadeOutPastLastSlide;
    private int shownPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In this stub the intro's views are built in code, with no page indicator, unlike the
        // library's own layout, which shows one under the slides.
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        rootLayout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        messageText = new TextView(this);
        messageText.setId(View.generateViewId());
        messageText.setTextColor(Color.WHITE);
        messageText.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        messageText.setPadding(padding, padding, padding, padding);
        messageText.setVisibility(View.GONE);
        rootLayout.addView(messageText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.CENTER_VERTICAL);
        buttonBar.setPadding(padding, padding, padding, padding);

        backButton = new Button(this);
        backButton.setId(View.generateViewId());
        backButton.setText("BACK");
        backButton.setContentDescription("back");
        buttonBar.addView(backButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageButton = new Button(this);
        messageButton.setId(View.generateViewId());
        messageButton.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        messageParams.leftMargin = padding;
        messageParams.rightMargin = padding;
        buttonBar.addView(messageButton, messageParams);

        nextButton = new Button(this);
        nextButton.setId(View.generateViewId());
        nextButton.setText("NEXT");
        nextButton.setContentDescription("next");
        buttonBar.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootLayout.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rootLayout);

        backButtonFade = new ViewTranslationWrapper(backButton);
        adapter = new SlidesAdapter();
        viewPager.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                if (position > 0) {
                    viewPager.setCurrentItem(position - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                if (position >= slides.size() || !canLeave(position)) {
                    return;
                }
                if (position == slides.size() - 1) {
                    finishIntro();
                } else {
                    viewPager.setCurrentItem(position + 1, true);
                }
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                if (position < messageButtons.size() && messageButtons.get(position) != null) {
                    messageButtons.get(position).action().onClick(v);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position >= slides.size()) {
                    return;
                }
                backButtonFade.apply(position == 0 ? positionOffset : 1f);
                // Swiping off the last slide fades the intro out.
                if (position == slides.size() - 1 && fadeOutPastLastSlide) {
                    rootLayout.setAlpha(1f - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position > shownPosition && !canLeave(shownPosition)) {
                    viewPager.setCurrentItem(shownPosition, true);
                    return;
                }
                if (position >= slides.size()) {
                    finishIntro();
                    return;
                }
                if (position != shownPosition) {
                    messageText.setVisibility(View.GONE);
                }
                shownPosition = position;
                showSlide(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showSlide(viewPager.getCurrentItem());
    }

    public void addSlide(SlideFragment slideFragment) {
        addSlide(slideFragment, null);
    }

    public void addSlide(SlideFragment slideFragment, MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slideFragment);
        messageButtons.add(messageButtonBehaviour);
        adapter.notifyDataSetChanged();
        showSlide(viewPager.getCurrentItem());
    }

    /**
     * With true, swiping past the last slide fades the intro out and finishes it.
     */
    public void enableLastSlideAlphaExitTransition(boolean enable) {
        fadeOutPastLastSlide = enable;
        adapter.notifyDataSetChanged();
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonFade;
    }

    /**
     * Shows the message above the buttons until the slide changes.
     */
    public void showMessage(String message) {
        // In this stub the message goes into a text view that stays until the slide changes,
        // unlike the library, which shows it in a Snackbar.
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Called after the user leaves the last slide, just before the intro closes.
     */
    public void onFinish() {
    }

    private void finishIntro() {
        onFinish();
        finish();
    }

    /**
     * True when the slide at position may be left; otherwise asks for its missing permissions or
     * shows its error message, and the slide stays.
     */
    private boolean canLeave(int position) {
        if (position < 0 || position >= slides.size()) {
            return true;
        }
        SlideFragment slide = slides.get(position);
        String[] missing = slide.permissionsToGrant(this);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, PERMISSIONS_REQUEST_CODE);
            return false;
        }
        if (!slide.canMoveFurther()) {
            showMessage(slide.cantMoveFurtherErrorMessage());
            return false;
        }
        return true;
    }

    private void showSlide(int position) {
        if (position >= slides.size()) {
            return;
        }
        SlideFragment slide = slides.get(position);
        rootLayout.setBackgroundColor(colorOf(slide.backgroundColor()));
        int buttonsColor = colorOf(slide.buttonsColor());
        for (Button button : new Button[]{backButton, messageButton, nextButton}) {
            button.setBackgroundColor(buttonsColor);
            button.setTextColor(Color.WHITE);
        }
        messageText.setBackgroundColor(buttonsColor);
        backButton.setEnabled(position > 0);
        backButtonFade.apply(position > 0 ? 1f : 0f);

        MessageButtonBehaviour behaviour = messageButtons.get(position);
        if (behaviour != null) {
            messageButton.setText(behaviour.label());
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.INVISIBLE);
        }
    }

    private int colorOf(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    private class SlidesAdapter extends FragmentPagerAdapter {

        SlidesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // The page after the last slide is empty: reaching it ends the intro.
            return position < slides.size() ? slides.get(position) : new Fragment();
        }

        @Override
        public long getItemId(int position) {
            return position < slides.size() ? position : PAST_LAST_SLIDE_ID;
        }

        @Override
        public int getCount() {
            return slides.size() + (fadeOutPastLastSlide && !slides.isEmpty() ? 1 : 0);
        }
    }
}
