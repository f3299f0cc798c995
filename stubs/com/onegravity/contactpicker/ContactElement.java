// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker;

import java.io.Serializable;

/**
 * Something the picker lists, with the name it shows.
 */
public interface ContactElement extends Serializable {

    String getDisplayName();
}
