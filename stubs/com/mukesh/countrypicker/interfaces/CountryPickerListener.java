// Stand-in for the country picker (com.mukesh.countrypicker), which no Maven registry serves: only
// what the app calls, written from its callers.
package com.mukesh.countrypicker.interfaces;

/**
 * Told which country the user picked; dialCode has the form "+254".
 */
public interface CountryPickerListener {

    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
