// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker.contact;

/**
 * What the picker may show under each contact's name.
 */
public enum ContactDescription {
    /**
     * Only ADDRESS here; the library's enum has more values.
     */
    ADDRESS
}
