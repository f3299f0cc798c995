package unnamed;

/**
 * The signed-in session: the server credentials (token store), the member record, the chosen
 * sacco's login data (credentials), the last sacco listed (cache store) and the last account
 * listed (account store).
 */
public class AppSession {

    /**
     * Created eagerly, so there is one session per process.
     */
    private static final AppSession instance = new AppSession();

    private final TokenStore tokenStore = new TokenStore();
    /**
     * This is null until setMemberRecord runs. Screens that read getMemberRecord().getMsisdn()
     * need it set before they open.
     */
    private Record memberRecord;
    private Credentials credentials;
    private SaccoInfo cacheStore;
    private UserDetails accountStore;

    public static AppSession getInstance() {
        return instance;
    }

    public TokenStore getTokenStore() {
        return tokenStore;
    }

    public Record getMemberRecord() {
        return memberRecord;
    }

    public void setMemberRecord(Record memberRecord) {
        this.memberRecord = memberRecord;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * cacheStore and accountStore are only written here; this class offers no getter for them.
     */
    public void setCacheStore(SaccoInfo cacheStore) {
        this.cacheStore = cacheStore;
    }

    public void setAccountStore(UserDetails accountStore) {
        this.accountStore = accountStore;
    }

    /**
     * The api key and token the server issued to this device. They live in Prefs (keys "api_key"
     * and "token"), so a returning device keeps them.
     */
    public static class TokenStore {

        /**
         * Each read goes to Prefs, so the value survives restarts. It is null until registration
         * stores one.
         */
        public String getApiKey() {
            return Prefs.getString("api_key", null);
        }

        public String getToken() {
            return Prefs.getString("token", null);
        }

        /**
         * These setters are package-private, so only classes in this package, such as ApiClient,
         * can replace the stored values.
         */
        void setApiKey(String apiKey) {
            Prefs.putString("api_key", apiKey);
        }

        void setToken(String token) {
            Prefs.putString("token", token);
        }
    }
}
