package unnamed;

/**
 * Result of ApiClient.registerDevice.
 */
public interface SessionListener {
    /**
     * Called on the main thread, after the api key and token are stored.
     */
    void onSuccess();

    /**
     * Called after ApiClient.lastError has been set.
     */
    void onFailure();
}
