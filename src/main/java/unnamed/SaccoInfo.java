/*
 * Holds one sacco entry from the server as seven immutable strings, each with a plain getter.
 */
package unnamed;

/**
 * One sacco as listed by the server, for SaccoSelectAdapter.
 */
public class SaccoInfo {

    private String name;
    private String corporateNumber;
    private String corporateNo2;
    private String logoUrl;
    private String email;
    private String contact;
    private String companyId;

    /**
     * All seven parameters are Strings taken by position. Swapping two of them, such as
     * corporateNumber and corporateNo2, still compiles and silently stores the wrong values.
     */
    public SaccoInfo(String name, String corporateNumber, String corporateNo2, String logoUrl, String email, String contact, String companyId) {
        this.name = name;
        this.corporateNumber = corporateNumber;
        this.corporateNo2 = corporateNo2;
        this.logoUrl = logoUrl;
        this.email = email;
        this.contact = contact;
        this.companyId = companyId;
    }

    public String getName() {
        return name;
    }

    public String getCorporateNumber() {
        return corporateNumber;
    }

    public String getCorporateNo2() {
        return corporateNo2;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getContact() {
        return contact;
    }

    public String getCompanyId() {
        return companyId;
    }
}
