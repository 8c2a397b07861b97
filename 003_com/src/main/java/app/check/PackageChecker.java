/*
 * Reports whether a package is known to the PackageManager through one shared instance.
 * getInstance creates the instance on first use and checks again under the class lock, so
 * concurrent first callers share one object.
 */
package app.check;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
    private static PackageChecker instance = null;

    public boolean isPackageInstalled(Context context, String packageName) {
        // A null or empty name counts as not installed, and the PackageManager is never asked.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static PackageChecker getInstance() {
        if (instance == null) {
            synchronized (PackageChecker.class) {
                if (instance == null)
                    instance = new PackageChecker();
            }
        }

        return instance;
    }
}
