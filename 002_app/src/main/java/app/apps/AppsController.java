/*
 * Collects details about installed packages (code, data and cache sizes, version, signatures,
 * install and last-use times, running state, system flags) and sends package actions such as
 * clearing data, enabling, disabling, granting permissions, force-stopping and uninstalling.
 * Callers get one shared instance from getInstance; loadInstalledApps rebuilds the list that
 * getApps returns, and getAppInfo builds a single entry on demand. Sizes come from
 * StorageStatsManager on Android O and later, and otherwise from a reflective PackageManager call
 * whose callback hands results back through two static fields. Every package action builds a
 * quoted pm or am shell command and sends it in an intent to an external service package, so a
 * true result only means the intent went out.
 */
package app.apps;

import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.text.format.Formatter;

import app.aidl.AidlController;
import app.authorize.SignatureChecker;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AppsController {
    /**
     * Set once, by the first getInstance call, and used for every system service and package
     * manager lookup.
     */
    private Context context;

    /**
     * Raw list of AppInfo entries that loadInstalledApps clears and refills; getApps hands out
     * this same object, so callers see any later refresh.
     */
    ArrayList apps;
    /**
     * Written by the StatsObserver callback and read by loadPackageSizeInfo; it is replaced with a
     * fresh AppInfo before each reflective call.
     */
    static AppInfo statsResult;
    /**
     * Volatile so the polling thread sees the flag set on the callback thread, and with it the
     * size fields written before it.
     */
    static volatile boolean statsReady;
    /**
     * When true, size figures and running checks are logged.
     */
    private static boolean debug = false;

    private AppsController(Context context) {
        this.context = context;
        this.apps = new ArrayList();
    }

    /**
     * Chooses the size source by API level; both branches use the stored context, not the
     * parameter.
     */
    private AppInfo loadSizeInfo(Context context, String packageName) {
        AppInfo app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app = loadStorageStats(this.context, packageName);
        } else {
            app = loadPackageSizeInfo(this.context, packageName);
        }
        if (debug && app != null) {
            MyLog.d("AppsController", packageName + ", cacheSize = " + Formatter.formatFileSize(this.context, app.cacheSize) + "; appSize = " + Formatter.formatFileSize(this.context, app.codeSize) + "; dataSize = " + Formatter.formatFileSize(this.context, app.dataSize) + "; totalSize = " + Formatter.formatFileSize(this.context, app.totalSize));
        }
        return app;
    }

    /**
     * Receives the legacy size callback. It fills statsResult with the three sizes, computes the
     * total as their sum, and sets statsReady last, so the poller only reads once every field is
     * written.
     */
    static class StatsObserver extends IPackageStatsObserver.Stub {
        StatsObserver() {
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            AppsController.statsResult.cacheSize = pStats.cacheSize;
            AppsController.statsResult.codeSize = pStats.codeSize;
            AppsController.statsResult.dataSize = pStats.dataSize;
            AppsController.statsResult.totalSize = AppsController.statsResult.cacheSize + AppsController.statsResult.codeSize + AppsController.statsResult.dataSize;
            AppsController.statsReady = true;
        }
    }

    /**
     * Finds the package manager's getPackageSizeInfo method by reflection. If the lookup or the
     * call fails, the fresh AppInfo comes back with no sizes copied into it.
     */
    private AppInfo loadPackageSizeInfo(Context context, String packageName) {
        AppInfo app = new AppInfo();
        PackageManager pm = context.getPackageManager();
        Method getPackageSizeInfoMethod = null;
        try {
            getPackageSizeInfoMethod = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        IPackageStatsObserver.Stub statsObserver = new StatsObserver();
        if (getPackageSizeInfoMethod != null) {
            try {
                // Reset before the call so the loop below waits for this request's callback, not
                // an earlier one.
                statsResult = new AppInfo();
                statsReady = false;
                getPackageSizeInfoMethod.setAccessible(true);
                getPackageSizeInfoMethod.invoke(pm, packageName, statsObserver);
                // poll until the observer callback has filled statsResult
                do {
                    // Blocks the calling thread in 10 ms steps until the callback sets the flag;
                    // an interrupt surfaces as a RuntimeException.
                    Thread.sleep(10L);
                } while (!statsReady);
                app.cacheSize = statsResult.cacheSize;
                app.dataSize = statsResult.dataSize;
                app.codeSize = statsResult.codeSize;
                app.totalSize = statsResult.totalSize;
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return app;
    }

    private static AppsController instance = null;

    /**
     * Both the method and the inner block lock the class. A later call with a different context
     * still gets the instance built with the first one.
     */
    public static synchronized AppsController getInstance(Context context) {
        AppsController appsController;
        synchronized (AppsController.class) {
            if (instance == null) {
                instance = new AppsController(context);
            }
            appsController = instance;
        }
        return appsController;
    }

    /**
     * Walks every storage volume. A null UUID means the primary volume, so UUID_DEFAULT is used; a
     * UUID that does not parse, or an IOException from the query, skips that volume. Each answered
     * volume overwrites the fields rather than adding to them. For example, with two volumes
     * reporting 10 MB and then 2 MB of data, dataSize ends as 2 MB.
     */
    private AppInfo loadStorageStats(Context context, String packagename) {
        String uuidString;
        UUID storageUuid;
        AppInfo app = new AppInfo();
        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        for (StorageVolume storageVolume : storageVolumes) {
            uuidString = storageVolume.getUuid();
            if (uuidString == null) {
                storageUuid = StorageManager.UUID_DEFAULT;
            } else {
                try {
                    storageUuid = UUID.fromString(uuidString);
                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
            // Gives -1 when the package is not found.
            int uid = getAppUid(context, packagename);
            StorageStats storageStats = null;
            try {
                storageStats = storageStatsManager.queryStatsForUid(storageUuid, uid);
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            // The total is derived inside the same lock as its parts, so the four fields are
            // written together.
            synchronized (AppInfo.class) {
                app.cacheSize = storageStats.getCacheBytes();
                app.dataSize = storageStats.getDataBytes();
                app.codeSize = storageStats.getAppBytes();
                app.totalSize = app.cacheSize + app.dataSize + app.codeSize;
            }
        }
        return app;
    }

    private long getLastTimeUsed(Context context, String aPackageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long end = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null) {
                // Queries from time 0 up to now, and returns the latest lastTimeUsed among the
                // entries for the package, in milliseconds. Returns 0 when the service is unavailable,
                // nothing matches, or the API level is below 21.
                List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0L, end);
                if (usageStats == null || usageStats.isEmpty()) {
                    return 0L;
                }
                long lastTimeUsed = 0L;
                // Several usage buckets can carry the same package name, so the newest
                // lastTimeUsed among them is kept.
                for (int i = 0; i < usageStats.size(); i++) {
                    if (usageStats.get(i).getPackageName().equals(aPackageName)) {
                        lastTimeUsed = Math.max(lastTimeUsed, usageStats.get(i).getLastTimeUsed());
                    }
                }
                return lastTimeUsed;
            }
        }
        return 0L;
    }

    /**
     * Gives the package's Linux uid, or -1 when the package manager does not know the name.
     */
    private int getAppUid(Context context, String aPackageName) {
        try {
            return context.getPackageManager().getApplicationInfo(aPackageName, PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Pre-Lollipop running check over the live process list; it gives false on an empty list and
     * on any exception.
     */
    private boolean isProcessRunning(Context context, String aPackageName) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo proc = null;
            if (procList.size() <= 0) {
                return false;
            }
            Iterator<ActivityManager.RunningAppProcessInfo> it = procList.iterator();
            while (true) {
                if (it.hasNext()) {
                    proc = it.next();
                    // Matches when the process name is a substring of the package name, or when
                    // the package name appears anywhere in the printed package list of that
                    // process.
                    if (aPackageName.contains(proc.processName) || Arrays.toString(proc.pkgList).contains(aPackageName)) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
     * as one literal word. For example, ab'c becomes 'ab'\''c', and null becomes 'null' through
     * String.valueOf.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Looks only at the last 60000 ms and gives true as soon as any returned entry has the exact
     * package name; false when the service is missing, nothing comes back, or below API 21.
     */
    private boolean isUsedRecently(Context context, String aPackageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long end = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null) {
                List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, end - 60000, end);
                if (usageStats == null || usageStats.isEmpty()) {
                    return false;
                }
                int i = 0;
                while (true) {
                    if (i >= usageStats.size()) {
                        break;
                    } else if (!usageStats.get(i).getPackageName().equals(aPackageName)) {
                        i++;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hands the shell command to the com.sellator.TVManager service. True means the intent was sent,
     * not that the command ran; false only when that package is not installed.
     */
    public boolean clearData(String appId) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        // The argument is shell-quoted, and the trailing newline ends the command line for the
        // service.
        String cmd = "pm clear " + shellQuote(appId) + " \n";
        Intent intent = new Intent();
        Bundle b = new Bundle();
        intent.setPackage("com.sellator.TVManager");
        intent.setAction("com.sellator.TVManager.IRemoteService");
        b.putString("shell.command.action", cmd);
        intent.putExtras(b);
        intent.addFlags(335544320);
        // From Android O a background start goes through startForegroundService; earlier releases
        // use startService. Both paths report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
            return true;
        }
        this.context.startService(intent);
        return true;
    }

    /**
     * Same delivery as clearData with a pm disable command; true only means the intent was sent.
     */
    public boolean disableApp(String appId) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        String cmd = "pm disable " + shellQuote(appId) + " \n";
        Intent intent = new Intent();
        Bundle b = new Bundle();
        intent.setPackage("com.sellator.TVManager");
        intent.setAction("com.sellator.TVManager.IRemoteService");
        b.putString("shell.command.action", cmd);
        intent.putExtras(b);
        intent.addFlags(335544320);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
            return true;
        }
        this.context.startService(intent);
        return true;
    }

    /**
     * Same delivery with pm enable; false only when the service package is missing.
     */
    public boolean enableApp(String appId) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        String cmd = "pm enable " + shellQuote(appId) + " \n";
        Intent intent = new Intent();
        Bundle b = new Bundle();
        intent.setPackage("com.sellator.TVManager");
        intent.setAction("com.sellator.TVManager.IRemoteService");
        b.putString("shell.command.action", cmd);
        intent.putExtras(b);
        intent.addFlags(335544320);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
            return true;
        }
        this.context.startService(intent);
        return true;
    }

    public ArrayList getApps() {
        return this.apps;
    }

    /**
     * Starts from the size lookup and then adds package details. Any exception there leaves the
     * remaining fields unset but still returns the entry. Running state is set before the null
     * check, so an unknown package still comes back with appId and possibly isRunning.
     */
    public AppInfo getAppInfo(String appId) {
        AppInfo view = loadSizeInfo(this.context, appId);
        if (view == null) {
            view = new AppInfo();
        }
        view.appId = appId;
        PackageInfo info = null;
        try {
            info = this.context.getPackageManager().getPackageInfo(view.appId, 0);
            view.appName = info.applicationInfo.loadLabel(this.context.getPackageManager()).toString();
            view.appVersionName = info.versionName;
            view.appVersionCode = info.versionCode;
            view.sharedUserId = info.sharedUserId;
            view.signatures = SignatureChecker.getSignatureSha1(this.context, appId);
            // Install, update and last-use times are stored in seconds; for example, 1500000000123
            // ms becomes 1500000000.
            view.firstInstallTime = info.firstInstallTime / 1000;
            view.lastUpdateTime = info.lastUpdateTime / 1000;
            view.lastTimeUsed = getLastTimeUsed(this.context, view.appId) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isRunning = isAppRunning(this.context, view.appId);
        if (debug) {
            MyLog.d("AppsController", "isAppRunning:" + view.appId + ", running " + isRunning);
        }
        if (isRunning) {
            view.isRunning = 1;
        }
        // Without PackageInfo the system and uninstall flags are left at their defaults.
        if (info == null) {
            return view;
        }
        // FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
        int mask = info.applicationInfo.flags & 129;
        // A mask of zero means neither system bit is set, so the app counts as user-installed and
        // uninstallable.
        if (mask == 0) {
            view.isSystemApp = false;
            view.canUninstall = true;
        } else {
            view.isSystemApp = true;
            view.canUninstall = false;
        }
        return view;
    }

    /**
     * Takes the top package from the AIDL service and falls back to BaseUtils.getTopApp when that
     * is empty. It gives null on an exception from either source or when both are empty; otherwise
     * it returns a minimal entry marked as running.
     */
    public AppInfo getForegroundApp() {
        String foregroundApp;
        try {
            foregroundApp = AidlController.getInstance(this.context).getTopActivity();
            if (TextUtils.isEmpty(foregroundApp)) {
                foregroundApp = BaseUtils.getTopApp(this.context);
            }
        } catch (Exception e) {
            return null;
        }
        if (TextUtils.isEmpty(foregroundApp)) {
            return null;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.appId = foregroundApp;
        try {
            appInfo.appName = this.context.getPackageManager().getPackageInfo(appInfo.appId, 0).applicationInfo.loadLabel(this.context.getPackageManager()).toString();
            appInfo.appVersionName = this.context.getPackageManager().getPackageInfo(appInfo.appId, 0).versionName;
            appInfo.appVersionCode = this.context.getPackageManager().getPackageInfo(appInfo.appId, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        appInfo.isRunning = 1;
        return appInfo;
    }

    /**
     * From Lollipop, running means the package has usage stats in the last minute; earlier
     * releases check live processes instead.
     */
    public boolean isAppRunning(Context context, String appId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return isUsedRecently(context, appId);
        }
        return isProcessRunning(context, appId);
    }

    /**
     * Both the package and the permission name are quoted separately, so each one reaches pm grant
     * as a single argument.
     */
    public boolean grantPermission(String appId, String permission) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        String cmd = "pm grant " + shellQuote(appId) + " " + shellQuote(permission) + " \n";
        Intent intent = new Intent();
        Bundle b = new Bundle();
        intent.setPackage("com.sellator.TVManager");
        intent.setAction("com.sellator.TVManager.IRemoteService");
        b.putString("shell.command.action", cmd);
        intent.putExtras(b);
        intent.addFlags(335544320);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
            return true;
        }
        this.context.startService(intent);
        return true;
    }

    /**
     * Same delivery with am force-stop.
     */
    public boolean forceStop(String appId) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        String cmd = "am force-stop " + shellQuote(appId) + " \n";
        Intent intent = new Intent();
        Bundle b = new Bundle();
        intent.setPackage("com.sellator.TVManager");
        intent.setAction("com.sellator.TVManager.IRemoteService");
        b.putString("shell.command.action", cmd);
        intent.putExtras(b);
        intent.addFlags(335544320);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
            return true;
        }
        this.context.startService(intent);
        return true;
    }

    /**
     * Tries BaseUtils.uninstallApk first and falls back to the shell route only if that did not
     * report success. A toast appears only when both report false; the fallback reports true once
     * its intent is sent.
     */
    public void uninstallApp(String appId) {
        boolean uninstalled = false;
        try {
            uninstalled = BaseUtils.uninstallApk(this.context, appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!uninstalled) {
                uninstalled = uninstallSilently(appId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!uninstalled) {
            SpeechUtils.toastShow(this.context, this.context.getString(R.string.uninstall_auth_fail));
        }
    }

    /**
     * Same delivery with pm uninstall.
     */
    public boolean uninstallSilently(String appId) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        String cmd = "pm uninstall " + shellQuote(appId) + " \n";
        Intent intent = new Intent();
        Bundle b = new Bundle();
        intent.setPackage("com.sellator.TVManager");
        intent.setAction("com.sellator.TVManager.IRemoteService");
        b.putString("shell.command.action", cmd);
        intent.putExtras(b);
        intent.addFlags(335544320);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
            return true;
        }
        this.context.startService(intent);
        return true;
    }

    /**
     * Full rebuild, including sizes, last-use times and running state.
     */
    public void refreshApps() {
        loadInstalledApps(false);
    }

    /**
     * Clears the list first, then adds one entry per installed package. With skipDetails set,
     * sizes, last-use time and running state are not looked up, which avoids the per-package size
     * query and usage-stats scans.
     */
    public void loadInstalledApps(boolean skipDetails) {
        this.apps.clear();
        List<PackageInfo> packages = this.context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            boolean isRunning = false;
            String packageName = packages.get(i).packageName;
            // With details skipped there is no size lookup, so a plain AppInfo is created below.
            AppInfo sizeInfo = !skipDetails ? loadSizeInfo(this.context, packageName) : null;
            if (sizeInfo == null) {
                sizeInfo = new AppInfo();
            }
            sizeInfo.appName = packages.get(i).applicationInfo.loadLabel(this.context.getPackageManager()).toString();
            sizeInfo.appId = packageName;
            try {
                sizeInfo.appVersionName = this.context.getPackageManager().getPackageInfo(sizeInfo.appId, 0).versionName;
                sizeInfo.appVersionCode = this.context.getPackageManager().getPackageInfo(sizeInfo.appId, 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
                // A package whose info cannot be read again is left out of the list entirely.
                continue;
            }
            // Converted from milliseconds to seconds, matching getAppInfo.
            sizeInfo.firstInstallTime = packages.get(i).firstInstallTime / 1000;
            sizeInfo.lastUpdateTime = packages.get(i).lastUpdateTime / 1000;
            sizeInfo.sharedUserId = packages.get(i).sharedUserId;
            sizeInfo.signatures = SignatureChecker.getSignatureSha1(this.context, packageName);
            if (!skipDetails) {
                sizeInfo.lastTimeUsed = getLastTimeUsed(this.context, sizeInfo.appId) / 1000;
            }
            if (!skipDetails) {
                isRunning = isAppRunning(this.context, sizeInfo.appId);
                if (debug) {
                    MyLog.d("AppsController", "isAppRunning:" + sizeInfo.appId + ", running " + isRunning);
                }
                if (isRunning) {
                    sizeInfo.isRunning = 1;
                }
            }
            // FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
            int mask = packages.get(i).applicationInfo.flags & 129;
            if (mask == 0) {
                sizeInfo.isSystemApp = false;
                sizeInfo.canUninstall = true;
            } else {
                sizeInfo.isSystemApp = true;
                sizeInfo.canUninstall = false;
            }
            // Only entries that got past the version lookup reach the list.
            this.apps.add(sizeInfo);
        }
    }
}
