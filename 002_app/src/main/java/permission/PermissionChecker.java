/*
 * Checks runtime permissions against the application context and reports true as soon as any
 * listed permission is not granted, false otherwise.
 */
package permission;

import android.content.Context;

/**
 * Reports whether any of the given permissions is denied.
 */
public class PermissionChecker {
    private final Context appContext;

    public PermissionChecker(Context context) {
        // Keeping the application context means the checker does not hold on to a shorter-lived
        // caller context.
        appContext = context.getApplicationContext();
    }

    private boolean isPermissionMissing(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(appContext, permission) == -1;
    }

    /**
     * Stops at the first denied permission; with no arguments the loop never runs and the result
     * is false.
     */
    public boolean hasMissingPermission(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionMissing(permission)) {
                return true;
            }
        }
        return false;
    }
}
