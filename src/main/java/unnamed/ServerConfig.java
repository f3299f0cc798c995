package unnamed;

/**
 * The server address setting (Prefs "server_url").
 */
public class ServerConfig {

    public static String getServerUrl() {
        // This reads the same key as ApiClient.postRequest, but is not trimmed here.
        return Prefs.getServerUrl("server_url");
    }
}
