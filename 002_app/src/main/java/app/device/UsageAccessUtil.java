/*
 * Decides whether this app may read usage statistics and opens the usage-access settings screen.
 * checkUsageAccess calls hasUsageStatsPermission, which tries three checks in turn: the priv-app
 * install path, then the package status from PackageUtil, then the AppOps mode. Before Lollipop
 * both public methods return true without checking anything.
 */
package app.device;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.sellator.quavador.log.MyLog;

public abstract class UsageAccessUtil {

    private static boolean hasUsageStatsPermission(Context context) {
        // An install under /system/priv-app counts as granted without asking AppOps.
        if(PackageUtil.isSystemPrivApp(context, context.getPackageName())) {
            MyLog.d("QuavaDor", "is system priv-app");
            return true;
        }

        AppOpsManager appOps;
        int mode;
        int status = PackageUtil.getPackageStatus(context, context.getPackageName());
        // Status 6, which getPackageStatus gives for a system or updated system app, counts as
        // granted. Statuses 0 and 1 go on to the AppOps query.
        if (status != 2
                && status != 4
                && status != 6) {
            appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            mode = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), context.getPackageName());
            }

            // Only MODE_ALLOWED counts. MODE_DEFAULT, which leaves the decision to the permission
            // itself, counts as not granted.
            return (mode == AppOpsManager.MODE_ALLOWED);
        }

        return true;
    }
    public static boolean checkUsageAccess(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return hasUsageStatsPermission(context);
            }

            // Before Lollipop there is no usage-access permission, so access is assumed.
            return true;

        } catch (Exception e) {
        }

        // Any exception during the check, such as one from the package lookups, gives false.
        return false;
    }

    public static boolean openUsageAccessSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The usage-access settings screen does not exist before Lollipop, so true is returned
            // without opening anything.
            return true;
        }

        try {
            // This first attempt has no flags, which is enough from an activity context.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
        }

        // Retry as a new task, e.g. when started from a non-activity context
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            // Both attempts failed, so the error is logged and false is returned.
            MyLog.e("UsageAccessUtil", "jumpToSetting: " + e.getMessage());
        }
        return false;
    }
}
