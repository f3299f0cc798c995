package unnamed;

/**
 * Login data holder; the auth token has a getter but no setter here, so it stays null unless set
 * elsewhere in this class.
 */
public class Credentials {

    private String userName;
    private String password;
    private String email;

    private String authToken;

    public String getAuthToken() {

        return authToken;
    }

    public void setUserName(String userName) {

        this.userName = userName;

    }



    public String getPassword() {



        return password;

    }



    public void setPassword(String password) {

        this.password = password;

    }



    public void setEmail(String email) {

        this.email = email;

    }

}
