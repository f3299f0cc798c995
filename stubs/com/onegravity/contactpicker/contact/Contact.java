// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker.contact;

import com.onegravity.contactpicker.ContactElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A picked contact: its name and phone numbers by ContactsContract Phone type.
 */
public class Contact implements ContactElement {

    private final String displayName;
    private final LinkedHashMap<Integer, String> phones = new LinkedHashMap<>();

    public Contact(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Keeps the first number of each Phone type.
     */
    public void addPhone(int type, String number) {
        if (!phones.containsKey(type)) {
            phones.put(type, number);
        }
    }

    /**
     * The number of the given Phone type (e.g. Phone.TYPE_MOBILE); without one, any number the
     * contact has; null when it has none.
     */
    public String getPhone(int type) {
        if (phones.containsKey(type)) {
            return phones.get(type);
        }
        for (Map.Entry<Integer, String> entry : phones.entrySet()) {
            return entry.getValue();
        }
        return null;
    }
}
