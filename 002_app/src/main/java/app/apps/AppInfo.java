package app.apps;

/**
 * What AppsController reports of an installed app: names, version, signature, install and use
 * times (seconds), storage sizes (bytes), and whether it runs, is a system app and can be removed.
 */
public class AppInfo {
    public String appId;
    public String appName;
    public String appVersionName;
    public int appVersionCode;
    public String sharedUserId;
    public String signatures;
    public long firstInstallTime;
    public long lastUpdateTime;
    public long lastTimeUsed;
    public long cacheSize;
    public long codeSize;
    public long dataSize;
    public long totalSize;
    public int isRunning;
    public boolean isSystemApp;
    public boolean canUninstall;
}
