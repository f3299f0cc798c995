// Stand-in for material-intro-screen (agency.tango.materialintroscreen), which no Maven registry
// serves: only what the app calls, written from its callers.
package agency.tango.materialintroscreen.animations;

import android.view.View;

/**
 * Moves or fades a view as the pager scrolls; percentage runs from 0 to 1.
 */
public interface IViewTranslation {

    void translate(View view, float percentage);
}
