// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker.group;

import java.io.Serializable;

/**
 * A contact group. This picker lists contacts only, so its group result is always empty.
 */
public class Group implements Serializable {
}
