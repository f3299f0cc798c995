// Stand-in for the country picker (com.mukesh.countrypicker), which no Maven registry serves: only
// what the app calls, written from its callers. It knows a short table of countries and shows a
// framework drawable as every country's flag (the real flag images are the library's resources).
package com.mukesh.countrypicker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mukesh.countrypicker.interfaces.CountryPickerListener;
import com.mukesh.countrypicker.models.Country;

import java.util.Locale;

/**
 * A dialog listing countries (flag, name, dial code); picking one tells the listener.
 */
public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";
    private static final int FLAG = android.R.drawable.ic_dialog_map;

    /**
     * The countries the picker offers; the first is the one assumed when the device's country is
     * not in the table.
     */
    private static final Country[] COUNTRIES = {
            new Country("KE", "Kenya", "+254", FLAG),
            new Country("BW", "Botswana", "+267", FLAG),
            new Country("BI", "Burundi", "+257", FLAG),
            new Country("CD", "Congo (DRC)", "+243", FLAG),
            new Country("ET", "Ethiopia", "+251", FLAG),
            new Country("GH", "Ghana", "+233", FLAG),
            new Country("IN", "India", "+91", FLAG),
            new Country("MW", "Malawi", "+265", FLAG),
            new Country("NG", "Nigeria", "+234", FLAG),
            new Country("RW", "Rwanda", "+250", FLAG),
            new Country("SO", "Somalia", "+252", FLAG),
            new Country("ZA", "South Africa", "+27", FLAG),
            new Country("SS", "South Sudan", "+211", FLAG),
            new Country("TZ", "Tanzania", "+255", FLAG),
            new Country("UG", "Uganda", "+256", FLAG),
            new Country("GB", "United Kingdom", "+44", FLAG),
            new Country("US", "United States", "+1", FLAG),
            new Country("ZM", "Zambia", "+260", FLAG),
            new Country("ZW", "Zimbabwe", "+263", FLAG),
    };

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * The device's country: the SIM's country, else the default locale's.
     */
    public Country getUserCountryInfo(Context context) {
        String iso = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getSimCountryIso();
        }
        if (iso == null || iso.isEmpty()) {
            iso = Locale.getDefault().getCountry();
        }
        for (Country country : COUNTRIES) {
            if (country.getCode().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return COUNTRIES[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
        // Unlike the library's picker, which offers a search field that filters the list by name,
        // this list has no search field.
        ListView listView = new ListView(getContext());
        listView.setAdapter(new CountryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = COUNTRIES[position];
                if (listener != null) {
                    listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), country.getFlag());
                }
            }
        });
        return listView;
    }

    private class CountryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return COUNTRIES.length;
        }

        @Override
        public Object getItem(int position) {
            return COUNTRIES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            Country country = COUNTRIES[position];
            ImageView flag = new ImageView(context);
            flag.setImageResource(country.getFlag());
            row.addView(flag);

            TextView name = new TextView(context);
            name.setText(country.getName());
            name.setPadding(padding, 0, padding, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView dialCode = new TextView(context);
            dialCode.setText(country.getDialCode());
            row.addView(dialCode);
            return row;
        }
    }
}
