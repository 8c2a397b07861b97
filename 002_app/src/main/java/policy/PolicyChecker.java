package policy;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Decides whether the platform recognizer is released after a session: a low-RAM device gives
 * it back, any other keeps it for the next session.
 */
public class PolicyChecker {
    private static PolicyChecker instance;
    private final Context context;

    private PolicyChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PolicyChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PolicyChecker(context);
        }
        return instance;
    }

    public boolean shouldReleaseRecognizer() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null || am.isLowRamDevice();
    }
}
