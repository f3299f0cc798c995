// Stand-in for the contact picker (com.onegravity.contactpicker), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.onegravity.contactpicker.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.group.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the phone's contacts that have a phone number (name and number, ordered by name) for
 * picking one or more. "DONE" returns RESULT_OK with the picked contacts as an ArrayList of
 * Contact under RESULT_CONTACT_DATA and an (always empty) ArrayList of Group under
 * RESULT_GROUP_DATA; Back returns RESULT_CANCELED. Without READ_CONTACTS it asks for it and
 * closes if refused.
 */
public class ContactPickerActivity extends Activity {

    /**
     * This stub never reads the badge type, description, description type or sort order extras, so
     * any value passed in them is ignored; the library's picker uses them to set the badge shape,
     * the text under each name and the ordering.
     */
    public static final String EXTRA_CONTACT_BADGE_TYPE = "EXTRA_CONTACT_BADGE_TYPE";
    public static final String EXTRA_SHOW_CHECK_ALL = "EXTRA_SHOW_CHECK_ALL";
    public static final String EXTRA_SELECT_CONTACTS_LIMIT = "EXTRA_SELECT_CONTACTS_LIMIT";
    public static final String EXTRA_CONTACT_DESCRIPTION = "EXTRA_CONTACT_DESCRIPTION";
    public static final String EXTRA_CONTACT_DESCRIPTION_TYPE = "EXTRA_CONTACT_DESCRIPTION_TYPE";
    public static final String EXTRA_CONTACT_SORT_ORDER = "EXTRA_CONTACT_SORT_ORDER";
    public static final String RESULT_CONTACT_DATA = "RESULT_CONTACT_DATA";
    public static final String RESULT_GROUP_DATA = "RESULT_GROUP_DATA";

    private static final int PERMISSION_REQUEST_CODE = 0x0c7;

    private final List<Contact> contacts = new ArrayList<>();
    private ListView listView;
    private int selectLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A limit of 0 (also what a non-int extra reads as) means no limit.
        selectLimit = getIntent().getIntExtra(EXTRA_SELECT_CONTACTS_LIMIT, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(this);
        listView.setId(View.generateViewId());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectLimit > 0 && listView.getCheckedItemCount() > selectLimit) {
                    listView.setItemChecked(position, false);
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CHECK_ALL, false) && selectLimit <= 0) {
            Button checkAllButton = new Button(this);
            checkAllButton.setId(View.generateViewId());
            checkAllButton.setText("CHECK ALL");
            checkAllButton.setContentDescription("check all");
            checkAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks every contact, or clears them all when all are already checked.
                    boolean check = listView.getCheckedItemCount() < contacts.size();
                    for (int i = 0; i < contacts.size(); i++) {
                        listView.setItemChecked(i, check);
                    }
                }
            });
            buttonBar.addView(checkAllButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        Button doneButton = new Button(this);
        doneButton.setId(View.generateViewId());
        doneButton.setText("DONE");
        doneButton.setContentDescription("done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPicked();
            }
        });
        buttonBar.addView(doneButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Reads every phone number with its contact and groups the numbers by contact.
     */
    private void loadContacts() {
        Map<Long, Contact> byId = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE},
                null, null, null);
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndex(Phone.CONTACT_ID);
                int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
                int typeColumn = cursor.getColumnIndex(Phone.TYPE);
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(idColumn);
                    Contact contact = byId.get(contactId);
                    if (contact == null) {
                        contact = new Contact(cursor.getString(nameColumn));
                        byId.put(contactId, contact);
                    }
                    String number = cursor.getString(numberColumn);
                    if (number != null) {
                        contact.addPhone(cursor.getInt(typeColumn), number);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        contacts.clear();
        contacts.addAll(byId.values());
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                String nameA = a.getDisplayName() != null ? a.getDisplayName() : "";
                String nameB = b.getDisplayName() != null ? b.getDisplayName() : "";
                return nameA.compareToIgnoreCase(nameB);
            }
        });

        List<String> labels = new ArrayList<>();
        for (Contact contact : contacts) {
            labels.add(contact.getDisplayName() + "\n" + contact.getPhone(Phone.TYPE_MOBILE));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
    }

    private void returnPicked() {
        ArrayList<Contact> picked = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (listView.isItemChecked(i)) {
                picked.add(contacts.get(i));
            }
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(RESULT_CONTACT_DATA, picked)
                .putExtra(RESULT_GROUP_DATA, new ArrayList<Group>()));
        finish();
    }
}
