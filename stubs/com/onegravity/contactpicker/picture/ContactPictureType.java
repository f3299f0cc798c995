// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker.picture;

/**
 * The shape of the contact badge.
 */
public enum ContactPictureType {
    /**
     * Only ROUND here; the library's enum has more shapes.
     */
    ROUND
}
