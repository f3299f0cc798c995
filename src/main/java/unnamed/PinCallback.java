/*
 * Callback that confirmPin calls with "true" once the entered PIN matches.
 */
package unnamed;

public interface PinCallback {
    public void onPinConfirmed(String response);
}
