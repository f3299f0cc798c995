// Stand-in for the country picker (com.mukesh.countrypicker), which no Maven registry serves: only
// what the app calls, written from its callers.
package com.mukesh.countrypicker.models;

/**
 * One country: name, ISO 3166 code (e.g. "KE"), dial code (e.g. "+254") and flag drawable id.
 */
public class Country {

    private final String code;
    private final String name;
    private final String dialCode;
    private final int flag;

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public int getFlag() {
        return flag;
    }
}
