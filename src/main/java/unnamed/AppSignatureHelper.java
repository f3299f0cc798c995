/*
 * Derives short text hashes from the app's own signing certificates. getAppSignatures reads this
 * package's signatures from the PackageManager and passes each one, with the package name, to
 * hashSignature. hashSignature takes the SHA-256 of "package signature", keeps the first 9 bytes
 * and Base64-encodes them to an 11-character string.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("all")
public class AppSignatureHelper extends ContextWrapper {
    public static final String TAG = "c";
    public AppSignatureHelper(Context base) {
        super(base);
    }
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();

        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            // If the package name cannot be found, the exception is caught below and the list
            // comes back empty.
            Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String hash = hashSignature(packageName, signature.toCharsString());
                if (hash != null) {
                    // Null hashes are skipped, so the list can be shorter than the signature
                    // array.
                    appCodes.add(String.format("%s", hash));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appCodes;
    }


    private static String hashSignature(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // Below API 19 nothing is fed to the digest, so there the hash does not depend on the
            // package or the signature.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hashSignature = messageDigest.digest();
            // 9 bytes are 72 bits, which Base64 encodes to exactly 12 characters with no padding;
            // the next steps keep the first 11.
            hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            base64Hash = base64Hash.substring(0, 11);
            return base64Hash;

        } catch (NoSuchAlgorithmException e) { }
        return null;
    }
}
