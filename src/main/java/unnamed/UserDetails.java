package unnamed;

/**
 * One entry of a picker list (an account, a loan type, a bank or a paybill keyword), plus the
 * corporate number of the sacco the member is working in (currentSession).
 */
public class UserDetails {

    public static String currentSession = "";

    private String name;
    private String token;
    /**
     * The account name; AccountAdapter shows a missing one as "-Name".
     */
    private String mobile = "";
    private String reference;

    public UserDetails() {
    }

    public UserDetails(String name) {
        this.name = name;
    }

    public UserDetails(String name, String token) {
        this.name = name;
        this.token = token;
    }

    public static void setCurrentSession(String corporateNo) {
        currentSession = corporateNo;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
