// Stand-in for easypermissionslib (test.jinesh.easypermissionslib), which no Maven registry serves:
// only what the app calls, written from its callers.
package test.jinesh.easypermissionslib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for one runtime permission at a time. The answer goes to the activity, which implements
 * OnPermissionResult: at once when the permission is already held, otherwise once the activity
 * hands its onRequestPermissionsResult on to this object.
 */
public class EasyPermission {

    private static final int REQUEST_CODE = 0x3a5;

    private OnPermissionResult callback;

    public void requestPermission(Activity activity, String permission) {
        callback = activity instanceof OnPermissionResult ? (OnPermissionResult) activity : null;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onPermissionResult(permission, true);
            }
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            callback.onPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public interface OnPermissionResult {

        void onPermissionResult(String permission, boolean result);
    }
}
