/*
 * Checks that the installed package is signed with the expected certificate. It takes the
 * upper-case hex SHA-1 of the package's first signing certificate and compares it with BUILD_SG,
 * ignoring case. The check runs once, when the lazily created singleton is built, and
 * isSignatureValid returns that cached answer. Any lookup or hashing failure counts as invalid.
 */
package app.authorize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.log.MyLog;

import java.security.MessageDigest;

public class SignatureChecker {
    private static final String TAG = "Sg";
    private static SignatureChecker instance = null;
    private Context context = null;
    private boolean signatureValid = false;

    // SHA1 of the expected signing certificate
    private static final String BUILD_SG = "533CC9C8EEEFA7007590B3CF961BE26F4756845E";

    private SignatureChecker(Context context) {
        this.context = context;
        signatureValid = checkSignature();
    }

    /**
     * Emits two lower-case hex digits per byte, zero-padded; for example, {0x0A, 0xFF} gives
     * "0aff". Null or empty input gives "".
     */
    public static String toHex(byte[] data) {
        StringBuilder str = new StringBuilder();
        String tmp;
        if (data == null || data.length <= 0)
            return "";
        for (byte b : data) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it formats as "ff"
            // rather than the sign-extended "ffffffff".
            tmp = Integer.toHexString(b & 0XFF);
            if (tmp.length() < 2)
                str.append(0);
            str.append(tmp);
        }
        return str.toString();
    }

    private boolean checkSignature() {
        MyLog.d(TAG, "checkSignature");
        try {
            String sign = getSignatureSha1(context, context.getPackageName());
            if (!TextUtils.isEmpty(sign)) {
                if (sign.equalsIgnoreCase(BUILD_SG)) {
                    MyLog.d(TAG, "check ok");
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Creation locks on AuthorizeController.class, so it is serialised with any other code that
     * locks that class. Only the first Context is kept; later calls ignore their argument.
     */
    public static SignatureChecker getInstance(Context context) {
        synchronized (AuthorizeController.class) {
            if (instance == null) {
                instance = new SignatureChecker(context);
            }
        }
        return instance;
    }

    public static String getSignatureSha1(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_SIGNATURES returns the signing certificates, but only the first one is hashed,
            // so a package with several signers is judged by that one alone.
            PackageInfo packinfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signs = packinfo.signatures;
            if (signs != null && signs.length > 0) {
                Signature cert = signs[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(cert.toByteArray());
                return toHex(messageDigest.digest()).toUpperCase();
            } else {
                return "";
            }
        } catch (Exception e) {

        }
        return "";
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }
}
