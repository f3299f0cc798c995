package unnamed;

/**
 * The signed-in session: the server credentials (token store), the member record (balance
 * store), the chosen sacco's login data (session store), the last sacco listed (cache store) and
 * the last account picked (account store).
 */
public class AppSession {

    private static final AppSession instance = new AppSession();

    private final TokenStore tokenStore = new TokenStore();
    private Record balanceStore;
    private Credentials sessionStore;
    private SaccoInfo cacheStore;
    private UserDetails accountStore;

    public static AppSession getInstance() {
        return instance;
    }

    public TokenStore getTokenStore() {
        return tokenStore;
    }

    public Record getBalanceStore() {
        return balanceStore;
    }

    public void setBalanceStore(Record balanceStore) {
        this.balanceStore = balanceStore;
    }

    public Credentials getSessionStore() {
        return sessionStore;
    }

    public void setSessionStore(Credentials sessionStore) {
        this.sessionStore = sessionStore;
    }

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

        public String getApiKey() {
            return Prefs.getString("api_key", null);
        }

        public String getToken() {
            return Prefs.getString("token", null);
        }

        void setApiKey(String apiKey) {
            Prefs.putString("api_key", apiKey);
        }

        void setToken(String token) {
            Prefs.putString("token", token);
        }
    }
}
