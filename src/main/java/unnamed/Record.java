/*
 * The no-argument constructor leaves every field null. The full constructor fills all fields
 * except msisdn and pin, and copies memberNumber into memberCode as well. Several fields are typed
 * Object, so they hold whatever the caller passes.
 */
package unnamed;

/**
 * Plain data holder for one member record; only some fields have getters, and msisdn and pin
 * are the only ones settable after construction.
 */
public class Record {

    private String msisdn;
    private String pin;
    private String memberNumber;
    private String memberCode;
    private String memberName;
    /**
     * Object-typed fields such as this one take any value, so readers must check the runtime type
     * before using it.
     */
    private Object memberId;
    private String gender;
    private Object address;
    private String dateOfBirth;
    private Object email;
    private String registrationDate;
    private Object employerCode;
    private Object monthlyContribution;
    private Boolean registered;
    private Object error;

    public Record() {
    }

    /**
     * msisdn and pin stay null here; callers set them afterwards through their setters.
     */
    public Record(String memberNumber, String memberName, Object memberId, String gender, Object address, String dateOfBirth, Object email, String registrationDate, Object employerCode, Object monthlyContribution, Boolean registered, Object error) {
        this.memberNumber = memberNumber;
        // memberCode takes the member number here, and neither field has a setter, so the two
        // getters return the same value for any object built this way.
        this.memberCode = memberNumber;
        this.memberName = memberName;
        this.memberId = memberId;
        this.gender = gender;
        this.address = address;
        this.dateOfBirth = dateOfBirth;
        this.email = email;
        this.registrationDate = registrationDate;
        this.employerCode = employerCode;
        this.monthlyContribution = monthlyContribution;
        this.registered = registered;
        this.error = error;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setPin(String pin) {
        this.pin = pin;

    }
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;

    }

    public String getMemberCode() {
        return memberCode;
    }

    public String getMemberName() {
        return memberName;
    }

    public Object getMemberId() {
        return memberId;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The member's phone number (MSISDN); the member number also serves as the member's account
     * number.
     */
    public String getMsisdn() {
        return msisdn;
    }
}
