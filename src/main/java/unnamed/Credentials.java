/*
 * Mutable holder for a caller's phone number, corporate number, national ID and auth token. Only
 * the corporate number and the auth token have getters.
 */
package unnamed;

public class Credentials {

    private String msisdn;
    private String corporateNo;
    private String nationalId;

    private String authToken;

    public String getAuthToken() {

        return authToken;
    }

    public void setMsisdn(String msisdn) {

        this.msisdn = msisdn;

    }



    public String getCorporateNo() {



        return corporateNo;

    }



    public void setCorporateNo(String corporateNo) {

        this.corporateNo = corporateNo;

    }



    public void setNationalId(String nationalId) {

        this.nationalId = nationalId;

    }

}
