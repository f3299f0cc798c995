// Stand-in for material-intro-screen (agency.tango.materialintroscreen), which no Maven registry
// serves: only what the app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.view.View;

/**
 * The label and click action of the message button shown with one slide.
 */
public class MessageButtonBehaviour {

    private final View.OnClickListener action;
    private final String label;

    public MessageButtonBehaviour(View.OnClickListener action, String label) {
        this.action = action;
        this.label = label;
    }

    View.OnClickListener action() {
        return action;
    }

    String label() {
        return label;
    }
}
