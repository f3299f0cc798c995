package unnamed;

/**
 * Plain data holder for one member record; only some fields have getters, and token and reference
 * are the only ones settable after construction.
 */
public class Record {

    private String token;
    private String reference;
    private String memberNumber;
    private String memberCode;
    private String groupName;
    /**
     * Untyped fields keep whatever object the caller passes; callers must cast on read.
     */
    private Object balance;
    private String phone;
    private Object amount;
    private String address;
    private Object createdAt;
    private String status;
    private Object branch;
    private Object extra;
    private Boolean active;
    private Object note;

    public Record() {
    }

    public Record(String memberNumber, String groupName, Object balance, String phone, Object amount, String address, Object createdAt, String status, Object branch, Object extra, Boolean active, Object note) {
        this.memberNumber = memberNumber;
        // The member code always starts equal to the member number; nothing else shown here sets
        // it.
        this.memberCode = memberNumber;
        this.groupName = groupName;
        this.balance = balance;
        this.phone = phone;
        this.amount = amount;
        this.address = address;
        this.createdAt = createdAt;
        this.status = status;
        this.branch = branch;
        this.extra = extra;
        this.active = active;
        this.note = note;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setReference(String reference) {
        this.reference = reference;

    }
    public void setToken(String token) {
        this.token = token;

    }
    public String getToken() {
        return token;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public Object getBalance() {
        return balance;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The member's phone number (MSISDN) is kept in token, the name in groupName and the member ID
     * in balance; the member number also serves as the member's account number.
     */
    public String getMsisdn() {
        return token;
    }
}
