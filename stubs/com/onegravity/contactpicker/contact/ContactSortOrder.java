// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker.contact;

/**
 * How the picker orders contacts; AUTOMATIC is by display name.
 */
public enum ContactSortOrder {
    /**
     * Only AUTOMATIC here; the library's enum has more orders.
     */
    AUTOMATIC
}
