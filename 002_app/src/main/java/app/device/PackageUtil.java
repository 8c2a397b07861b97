/*
 * Classifies installed packages from their ApplicationInfo. getPackageStatus gives a coarse code
 * built on the two flag tests below it. isSystemPrivApp instead goes by the directory the package
 * was installed from.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public abstract class PackageUtil {
    // Returns 0 if unknown, 1 for a user app, 6 for a system or updated system app
    public static int getPackageStatus(Context context, String packageName) {
        // Null or empty returns 0 without asking the PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        } else {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // A package with either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP gives 6; a package
                // with neither flag gives 1.
                if (!isSystemApp(packageInfo) && !isUpdatedSystemApp(packageInfo)) {
                    return 1;
                } else {
                    return 6;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any exception, including a package that is not installed.
            return 0;
        }
    }

    public static boolean isSystemPrivApp(Context context, String packageName) {
        if (packageName == null) {
            // Unlike getPackageStatus, a null name throws here instead of returning a default.
            throw new IllegalArgumentException("Package name cannot be null");
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                String sourceDir = appInfo.sourceDir;
                // Only the install path decides. A privileged system app that has been updated
                // runs from /data/app, so its sourceDir no longer has this prefix and the result
                // is false.
                return sourceDir.startsWith("/system/priv-app/");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Only NameNotFoundException is caught, so other exceptions reach the caller.
                return false;
            }
        }
    }

    public static boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isUpdatedSystemApp(PackageInfo packageInfo) {
        boolean result = false;
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            result = true;
        }

        return result;
    }
}
