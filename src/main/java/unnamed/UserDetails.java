package unnamed;

/**
 * One entry of a picker list (an account, a loan type, a bank or a paybill keyword), plus the
 * corporate number of the sacco the member is working in (currentSession).
 */
public class UserDetails {

    /**
     * Static and shared by every instance and screen. It stays empty until setCurrentSession runs,
     * and each call replaces the previous sacco.
     */
    public static String currentSession = "";

    private String name;
    private String paybillNo;
    /**
     * The account name; AccountAdapter shows a missing one as "-Name".
     */
    private String accountName = "";
    private String reference;

    public UserDetails() {
    }

    /**
     * Name-only entries leave paybillNo and reference null, while accountName stays empty.
     */
    public UserDetails(String name) {
        this.name = name;
    }

    public UserDetails(String name, String paybillNo) {
        this.name = name;
        this.paybillNo = paybillNo;
    }

    public static void setCurrentSession(String corporateNo) {
        currentSession = corporateNo;
    }

    public String getName() {
        return name;
    }

    public String getPaybillNo() {
        return paybillNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
