// Stand-in for material-intro-screen (agency.tango.materialintroscreen), which no Maven registry
// serves: only what the app calls, written from its callers.
package agency.tango.materialintroscreen.animations;

import android.view.View;

/**
 * Applies the enter translation to one view of the intro screen (the back button) while the
 * pager scrolls from the first slide to the second. Without a translation set, the view fades in.
 */
public class ViewTranslationWrapper {

    private final View view;
    private IViewTranslation translation = new IViewTranslation() {
        @Override
        public void translate(View view, float percentage) {
            view.setAlpha(percentage);
        }
    };

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation translation) {
        this.translation = translation;
        return this;
    }

    /**
     * 0 on the first slide, 1 from the second slide on.
     */
    public void apply(float percentage) {
        translation.translate(view, percentage);
    }
}
