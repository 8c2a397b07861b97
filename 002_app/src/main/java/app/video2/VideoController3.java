/*
 * Keeps one process-wide registry that maps video app package names to VideoController handlers,
 * with an ordered package list and display labels. initApps rebuilds the registry from scratch:
 * fixed entries first, then the register helpers, then packages found on the device, and last the
 * channel flags and channel ordering. Call setChannelCode before initApps, because initApps reads
 * channelCode at its end. Call setCustomPackages after it, because initApps clears that list.
 * searchByRawName routes a spoken query through local search, keyword routing, the default
 * preference and the first installed package, and ends with a spoken prompt and an install
 * request.
 */
package app.video2;

import android.content.Context;
import android.text.TextUtils;

import app.device.AppListUtil;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoController3 {
    /**
     * Log tag shared by every message from this class.
     */
    private static String tag = "VideoControllerBase";
    private Context context;
    /**
     * Handler chosen by the last searchByRawName or openDefaultApp. While it is non-null,
     * openDefaultApp opens it again instead of resolving a new default.
     */
    private VideoController currentApp;
    /**
     * Ordered package list. Its order decides which package getInstalledPackage falls back to and
     * the order getAppList returns. It is also the duplicate guard for every register helper. An
     * entry can have no handler in appMap when the install check blocked creating one.
     */
    private ArrayList registeredPackages;
    /**
     * Packages added only because a local search succeeded. removeSearchedApp unregisters these
     * and no others.
     */
    private ArrayList searchedPackages;
    /**
     * Read by getDefaultPackage only when no preference is stored. initApps clears it.
     */
    private volatile ArrayList customPackages;
    /**
     * Package to handler. Several keys can point at one shared handler instance, as in initApps.
     */
    private HashMap appMap;
    /**
     * Package to display label. getAppList lists an uninstalled package only when its label is
     * non-empty, and a missing entry counts as empty.
     */
    private HashMap appLabels;
    /**
     * Chosen per vendor in initApps, and replaced by the built-in default when the chosen package
     * is not installed. Keyword routing and one channel ordering rule use it.
     */
    private String fallbackPackage = null;
    /**
     * Set through setChannelCode and kept apart from the vendor id that initApps uses.
     * getUpdateUrl and the channel flag and ordering steps read it.
     */
    private String channelCode = null;
    private static VideoController3 instance;
    /**
     * Cleared only by applyChannelFlags. initApps never sets it back, so once cleared it stays
     * false for the life of the singleton.
     */
    private boolean searchEnabled = true;
    // When set, handlers are only created for packages that are actually installed
    private boolean installCheckEnabled = false;

    /**
     * Starts with empty collections and no current handler. The install check is decided once,
     * here, from this app's own version code. A value at or above the threshold gates handler
     * creation on the package being installed.
     */
    private VideoController3(Context context) {
        this.context = context;
        this.currentApp = null;
        this.customPackages = new ArrayList();
        this.appMap = new HashMap();
        this.registeredPackages = new ArrayList();
        this.searchedPackages = new ArrayList();
        this.appLabels = new HashMap();
        if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) >= 14306) {
            this.installCheckEnabled = true;
        }
    }

    /**
     * Always returns a non-empty URL. A channel-specific descriptor is used when channelCode is
     * set and the reachability check passes. Otherwise the general descriptor is used.
     */
    private String getUpdateUrl() {
        if (!TextUtils.isEmpty(this.channelCode)) {
            String customUrl = "http://ad.data.video-vendor.example/apks/preinstall/default/video/" + this.channelCode + "/update.xml";
            // Network check on the caller's thread. It runs on every call that reaches this method
            // with a channel code.
            if (VideoUtils.isUrlReachable(customUrl, 200)) {
                return customUrl;
            }
        }
        return "http://ad.data.video-vendor.example/apks/preinstall/default/video/update.xml";
    }

    /**
     * Resolves the preferred app. The stored setting comes first, falling back to the AppTypeInfo
     * default. If that is empty, the first installed custom package is used. For example, with
     * nothing stored and customPackages holding a and b where only b is installed, the result is
     * b.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl prefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String defaultSetting = prefsCtl.load(this.context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        MyLog.d(tag, "default:" + defaultSetting);
        if (TextUtils.isEmpty(defaultSetting) && this.customPackages != null) {
            for (int i = 0; i < this.customPackages.size(); i++) {
                String pkg = (String) this.customPackages.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, pkg)) {
                    defaultSetting = pkg;
                    break;
                }
            }
        }
        // The install check also applies to the stored preference, so a preference for an
        // uninstalled app returns null and callers fall back to getInstalledPackage.
        if (!TextUtils.isEmpty(defaultSetting) && BaseUtils.checkPackageInstalled(this.context, defaultSetting)) {
            MyLog.d(tag, "default:" + defaultSetting);
            return defaultSetting;
        }
        return null;
    }

    /**
     * Returns the first installed package in registeredPackages order, or null if the list is
     * empty or nothing in it is installed. Because of this, front insertions and channel ordering
     * decide which app wins here.
     */
    private String getInstalledPackage() {
        String pkgName = null;
        if (this.registeredPackages != null && !this.registeredPackages.isEmpty()) {
            for (int i = 0; i < this.registeredPackages.size(); i++) {
                String pkg = (String) this.registeredPackages.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, pkg)) {
                    pkgName = pkg;
                    break;
                }
            }
            MyLog.d(tag, "got installed:" + pkgName);
            return pkgName;
        }
        return null;
    }

    /**
     * Creates the instance lazily. The context from the first call is kept for good, and later
     * contexts are ignored.
     */
    public static VideoController3 getInstance(Context context) {
        if (instance == null) {
            instance = new VideoController3(context);
        }
        return instance;
    }

    // Maps a spoken app name to a package, then falls back to the default or first installed app
    private VideoController getVideoApp(String packageName, String rawName) {
        VideoController appHandler = null;
        // A keyword match in the lowercased raw name replaces the caller's packageName before the
        // lookup.
        if (!TextUtils.isEmpty(rawName)) {
            String name = rawName.toLowerCase();
            if (name.contains("腾讯视频") || name.contains("云视听极光")) {
                packageName = "com.ktcp.video";
            } else if (name.contains("爱奇艺") || name.contains("银河奇异果")) {
                // For this keyword family, the first installed of three candidates wins, with
                // fallbackPackage in the middle. If none is installed, the first candidate is used
                // anyway.
                if (BaseUtils.checkPackageInstalled(this.context, "com.gitvdemo.video"))
                    packageName = "com.gitvdemo.video";
                else if (BaseUtils.checkPackageInstalled(this.context, this.fallbackPackage))
                    packageName = this.fallbackPackage;
                else if (BaseUtils.checkPackageInstalled(this.context, "com.tvxm.launcher"))
                    packageName = "com.tvxm.launcher";
                else
                    packageName = "com.gitvdemo.video";
            } else if (name.contains("优酷") || name.contains("cibn") || name.contains("CIBN") || name.contains("酷喵影视")) {
                packageName = "com.cibn.tv";
            } else if (name.contains("南瓜电影")){
                packageName = "com.vcinema.client.tv";
            } else if (name.contains("b站") || name.contains("云视听小电视")){
                packageName = "com.xiaodianshi.tv.yst";
            }
        }
        // A package with no entry gives null, and any exception leaves appHandler null.
        try {
            if (!TextUtils.isEmpty(packageName)) {
                appHandler = (VideoController) this.appMap.get(packageName);
            }
        } catch (Exception e) {
        }
        if (appHandler != null) {
            return appHandler;
        }
        // Without a raw name only the exact package lookup counts. With one, the default
        // preference and then the first installed registered package are tried. For example,
        // rawName "xyz" with an unknown package gives the handler of the default or of the first
        // installed package.
        if (TextUtils.isEmpty(rawName)) {
            return null;
        }
        packageName = getDefaultPackage();
        if (TextUtils.isEmpty(packageName)) {
            packageName = getInstalledPackage();
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                appHandler = (VideoController) this.appMap.get(packageName);
            }
        } catch (Exception e) {
        }
        return appHandler;
    }

    /**
     * Registers every package that AppListUtil reports for value 8 as a generic open handler with
     * no source. Each call has its own try, so one failure does not stop the rest.
     */
    private void registerOpenVideoApps() {
        MyLog.d(tag, "register all open video");
        try {
            List list = AppListUtil.findPackagesWithValue(this.context, 8L);
            if (list == null || list.isEmpty()) {
                MyLog.d(tag, "no app :" + 8L);
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                try {
                    // registerNewApp skips packages that are uninstalled or already registered, so
                    // fixed entries keep their handler types.
                    registerNewApp((String) list.get(i), null);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packages that VideoUtils reports for value 2 get the ShenmaVideoFactory handler through
     * registerApp. Already registered packages are skipped.
     */
    private void registerLevelTwoApps() {
        List list = VideoUtils.getPackagesWithValue(this.context, 2);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                registerApp((String) list.get(i));
            }
            return;
        }
        MyLog.d(tag, "no app :2");
    }

    /**
     * Packages for value 1 get the VideoControllerFactory handler. initApps runs this before the
     * value 2 pass, so on overlap this handler type wins.
     */
    private void registerLevelOneApps() {
        List list = VideoUtils.getPackagesWithValue(this.context, 1);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                registerSimpleApp((String) list.get(i));
            }
            return;
        }
        MyLog.d(tag, "no app :1");
    }

    private void registerApp(String packageName) {
        registerAppInternal(packageName, false);
    }

    /**
     * Does nothing if the package is already listed. Otherwise it always lists the package with an
     * empty label, but creates a handler only when the install check is off or the package is
     * installed. front inserts at index 0, which puts it ahead of everything listed so far.
     */
    private void registerAppInternal(String packageName, boolean front) {
        if (!this.registeredPackages.contains(packageName)) {
            // Only the second half of the name is logged. A 10-character name logs its last 5
            // characters.
            MyLog.d(tag, "register app: **" + packageName.substring(packageName.length() / 2));
            if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(this.context, packageName)) {
                VideoController appHandler = new ShenmaVideoFactory().createHandler(this.context);
                appHandler.setPackageName(packageName);
                this.appMap.put(packageName, appHandler);
            }
            if (front) {
                this.registeredPackages.add(0, packageName);
            } else {
                this.registeredPackages.add(packageName);
            }
            this.appLabels.put(packageName, "");
        }
    }

    private void registerSimpleApp(String packageName) {
        registerSimpleAppInternal(packageName, false);
    }

    /**
     * Same listing rules as registerAppInternal, with a VideoControllerFactory handler instead.
     */
    private void registerSimpleAppInternal(String packageName, boolean front) {
        if (!this.registeredPackages.contains(packageName)) {
            MyLog.d(tag, "register app: **" + packageName.substring(packageName.length() / 2));
            if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(this.context, packageName)) {
                VideoController appHandler = new VideoControllerFactory().create(this.context);
                appHandler.setPackageName(packageName);
                this.appMap.put(packageName, appHandler);
            }
            if (front) {
                this.registeredPackages.add(0, packageName);
            } else {
                this.registeredPackages.add(packageName);
            }
            this.appLabels.put(packageName, "");
        }
    }

    /**
     * Like registerSimpleAppInternal, but it also stores the launch flag and delay.
     * searchByRawName reads these to open the app first and wait. With the 2000 passed from
     * initApps it waits 2000 ms.
     */
    private void registerTimedApp(String packageName, boolean front, boolean needsLaunch, long delay) {
        if (!this.registeredPackages.contains(packageName)) {
            MyLog.d(tag, "register app: **" + packageName.substring(packageName.length() / 2));
            if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(this.context, packageName)) {
                VideoController appHandler = new VideoControllerFactory().create(this.context);
                appHandler.setPackageName(packageName);
                appHandler.setNeedsLaunch(needsLaunch);
                appHandler.setDelay(delay);
                this.appMap.put(packageName, appHandler);
            }
            if (front) {
                this.registeredPackages.add(0, packageName);
            } else {
                this.registeredPackages.add(packageName);
            }
            this.appLabels.put(packageName, "");
        }
    }

    /**
     * Records a package that local search handled and gives it a simple handler. It skips packages
     * already searched or registered, so repeated searches do not duplicate entries.
     */
    private void addSearchedApp(String packageName) {
        if (!TextUtils.isEmpty(packageName) && !this.searchedPackages.contains(packageName) && !this.registeredPackages.contains(packageName)) {
            this.searchedPackages.add(packageName);
            registerSimpleAppInternal(packageName, false);
        }
    }

    // Moves channel-preferred packages to the front of the list
    private void applyChannelOrdering(String channelId) {
        // Each matching rule removes a package and inserts it at index 0, so the last insert in a
        // rule ends up first. In the first rule the second package ends up ahead of the first. If
        // a package was absent, remove does nothing and the insert still adds it.
        if (!TextUtils.isEmpty(channelId)) {
            if (channelId.equals("080142")) {
                this.registeredPackages.remove("com.ktcp.tvvideo");
                this.registeredPackages.add(0, "com.ktcp.tvvideo");

                this.registeredPackages.remove("com.ktcp.video");
                this.registeredPackages.add(0, "com.ktcp.video");
            }
            if (channelId.equals("080204")) {
                this.registeredPackages.remove("com.keyunsoftware.cc");
                this.registeredPackages.add(0, "com.keyunsoftware.cc");
            }
            if (channelId.equals("080316")) {
                this.registeredPackages.remove("com.hsysyy.cn");
                this.registeredPackages.add(0, "com.hsysyy.cn");
            }
            // The final order is the three packages in reverse of their insertion, ahead of all
            // others.
            if (channelId.equals("080221") || channelId.equals("080279") || channelId.equals("080281") || channelId.equals("080267")) {
                this.registeredPackages.remove("com.sohuott.tv.lite");
                this.registeredPackages.remove("com.vcinema.client.tv");
                this.registeredPackages.remove("com.ktcp.video");
                this.registeredPackages.add(0, "com.ktcp.video");
                this.registeredPackages.add(0, "com.vcinema.client.tv");
                this.registeredPackages.add(0, "com.sohuott.tv.lite");
            }
            if (channelId.equals("080193")) {
                this.registeredPackages.remove("com.cibn.tv");
                this.registeredPackages.add(0, "com.cibn.tv");

                this.registeredPackages.remove("com.ktcp.svideo");
                this.registeredPackages.add(0, "com.ktcp.svideo");

                this.registeredPackages.remove("com.vcinema.client.tv");
                this.registeredPackages.add(0, "com.vcinema.client.tv");

                this.registeredPackages.remove("tv.fun.orgban");
                this.registeredPackages.add(0, "tv.fun.orgban");

                this.registeredPackages.remove("com.shenma.yuyingtv");
                this.registeredPackages.add(0, "com.shenma.yuyingtv");
            }
            if (channelId.equals("080207") || channelId.equals("080276")) {
                this.registeredPackages.remove("com.letv.leso");
                this.registeredPackages.add(0, "com.letv.leso");
            }
            // This rule moves fallbackPackage to the end instead of the front.
            if (channelId.equals("080118")) {
                this.registeredPackages.remove(this.fallbackPackage);
                this.registeredPackages.add(this.fallbackPackage);
            }
        }
    }

    /**
     * One channel code turns off both local-search attempts in searchByRawName.
     */
    private void applyChannelFlags(String channelId) {
        if (!TextUtils.isEmpty(channelId) && channelId.equals("080208")) {
            this.searchEnabled = false;
        }
    }

    /**
     * Copies the entries into the existing list. A null argument leaves the list empty, and a
     * non-String element leaves only the entries copied before it. initApps clears this list, so
     * call this after initApps.
     */
    public void setCustomPackages(ArrayList customList) {
        try {
            this.customPackages.clear();
            for (int i = 0; i < customList.size(); i++) {
                String pkg = (String) customList.get(i);
                this.customPackages.add(pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear scan by equality over registeredPackages. An empty name always gives false.
     */
    public boolean containsApp(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName) && this.registeredPackages != null) {
            try {
                for (int i = 0; i < this.registeredPackages.size(); i++) {
                    String registered = (String) this.registeredPackages.get(i);
                    if (!TextUtils.isEmpty(registered) && registered.equals(packageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Makes two passes. The first adds installed packages in registered order, and the second adds
     * uninstalled ones that have a non-empty label. For example, A installed with an empty label,
     * B uninstalled labelled X and C uninstalled with an empty label give A then B.
     */
    public ArrayList getAppList() {
        MyLog.d(tag, "getAppList");
        ArrayList orderedList = new ArrayList();
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String pkg = (String) this.registeredPackages.get(i);
            if (BaseUtils.checkPackageInstalled(this.context, pkg))
                orderedList.add(pkg);
        }
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String pkg = (String) this.registeredPackages.get(i);
            if (!BaseUtils.checkPackageInstalled(this.context, pkg) &&
                    !TextUtils.isEmpty((CharSequence) this.appLabels.get(pkg))) {
                orderedList.add(pkg);
            }
        }
        return orderedList;
    }

    /**
     * Returns the live map, so callers see later registrations and removals. It also holds
     * unlabelled and uninstalled entries.
     */
    public HashMap getAppListMap() {
        MyLog.d(tag, "getAppListMap");
        return this.appLabels;
    }

    /**
     * Clears every collection, then registers in a fixed order, and that order becomes the
     * fallback priority. The vendor comes from the argument or the device channel ID. Channel
     * flags and ordering use channelCode instead.
     */
    public void initApps(Context context, String vendorId) {
        MyLog.d(tag, "initVideoFactory," + vendorId);
        String vendor = vendorId;
        this.customPackages.clear();
        this.appMap.clear();
        this.registeredPackages.clear();
        this.searchedPackages.clear();
        this.appLabels.clear();
        if (TextUtils.isEmpty(vendorId)) {
            vendor = BaseUtils.getChannelID(this.context);
        }
        // The first entry is always registered with a handler, whatever the install check says.
        VideoController baseApp = new DefaultVideoHandlerFactory().createHandler(this.context);
        baseApp.setPackageName("com.gitvdemo.video");
        this.appMap.put("com.gitvdemo.video", baseApp);
        this.registeredPackages.add("com.gitvdemo.video");
        this.appLabels.put("com.gitvdemo.video", "银河奇异果[语音版]");

        // One handler instance serves three package keys. Unlike most entries, no setPackageName
        // is called on it.
        baseApp = new AltVideoHandlerFactory().createHandler(this.context);
        this.appMap.put("com.ktcp.video", baseApp);
        this.registeredPackages.add("com.ktcp.video");
        this.appLabels.put("com.ktcp.video", "云视听极光");
        this.appMap.put("com.ktcp.tvvideo", baseApp);
        this.registeredPackages.add("com.ktcp.tvvideo");
        this.appLabels.put("com.ktcp.tvvideo", "云视听极光TV");
        this.appMap.put("com.ktcp.svideo", baseApp);
        this.registeredPackages.add("com.ktcp.svideo");
        this.appLabels.put("com.ktcp.svideo", "云视听极光极速版");

        // In gated blocks like this one, the package and its empty label are always listed, but
        // the handler exists only when the check is off or the package is installed.
        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.qiyi.video.pad")) {
            baseApp = new IqiyiControllerFactory().createController(this.context);
            this.appMap.put("com.qiyi.video.pad", baseApp);
        }
        this.registeredPackages.add("com.qiyi.video.pad");
        this.appLabels.put("com.qiyi.video.pad", "");

        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.qiyi.video")) {
            baseApp = new IqiyiControllerFactory().createController(this.context);
            baseApp.setPackageName("com.qiyi.video");
            this.appMap.put("com.qiyi.video", baseApp);
        }
        this.registeredPackages.add("com.qiyi.video");
        this.appLabels.put("com.qiyi.video", "");

        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.huanwang.activityapi")) {
            baseApp = new DefaultVideoHandlerFactory().createHandler(this.context);
            baseApp.setPackageName("com.huanwang.activityapi");
            this.appMap.put("com.huanwang.activityapi", baseApp);
        }
        this.registeredPackages.add("com.huanwang.activityapi");
        this.appLabels.put("com.huanwang.activityapi", "");

        // The fallback is picked per vendor code. If the picked package is not installed, it
        // reverts to the default, and the default is registered even when it is missing too.
        this.fallbackPackage = "com.gitvvideo.weihaoapk";
        if (vendor.equals("080087")) {
            this.fallbackPackage = "com.qiyivideo.sibichi";
        } else if (vendor.equals("080088")) {
            this.fallbackPackage = "com.qiyivideo.sibichi";
        } else if (vendor.equals("080093")) {
            this.fallbackPackage = "com.gitvvideo.iqyzhineng";
        } else if (vendor.equals("080226")) {
            this.fallbackPackage = "com.gitvvideo.shanghaishijiu";
        }
        if (!BaseUtils.checkPackageInstalled(this.context, this.fallbackPackage)) {
            this.fallbackPackage = "com.gitvvideo.weihaoapk";
        }

        // Registered after the vendor choice, so keyword routing and channel ordering see the
        // final fallbackPackage.
        baseApp = new IqiyiVideoHandlerFactory().createHandler(this.context);
        baseApp.setPackageName(this.fallbackPackage);
        this.appMap.put(this.fallbackPackage, baseApp);
        this.registeredPackages.add(this.fallbackPackage);
        this.appLabels.put(this.fallbackPackage, "银河奇异果TV");

        VideoController appHandler = new LetvControllerFactory().createController(this.context);
        this.appMap.put("com.letv.leso", appHandler);
        this.registeredPackages.add("com.letv.leso");
        this.appLabels.put("com.letv.leso", "乐视频/万象搜索");

        appHandler = new CibnVideoHandlerFactory().createHandler(this.context);
        this.appMap.put("com.cibn.tv", appHandler);
        this.registeredPackages.add("com.cibn.tv");
        this.appLabels.put("com.cibn.tv", "CIBN酷喵");

        appHandler = new AltVideoHandlerFactory2().createHandler(this.context);
        this.appMap.put("com.xiaodianshi.tv.yst", appHandler);
        this.registeredPackages.add("com.xiaodianshi.tv.yst");
        this.appLabels.put("com.xiaodianshi.tv.yst", "云视听小电视");

        appHandler = new PumpkinVideoFactory().createHandler(this.context);
        this.appMap.put("com.vcinema.client.tv", appHandler);
        this.registeredPackages.add("com.vcinema.client.tv");
        this.appLabels.put("com.vcinema.client.tv", "南瓜电影");

        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.youku.taitan.tv")) {
            appHandler = new CibnVideoHandlerFactory().createHandler(this.context);
            appHandler.setPackageName("com.youku.taitan.tv");
            this.appMap.put("com.youku.taitan.tv", appHandler);
        }
        this.registeredPackages.add("com.youku.taitan.tv");
        this.appLabels.put("com.youku.taitan.tv", "");

        appHandler = new VideoHandlerFactory2().createHandler(this.context);
        this.appMap.put("com.sohuott.tv.vod", appHandler);
        this.registeredPackages.add("com.sohuott.tv.vod");
        this.appLabels.put("com.sohuott.tv.vod", "云视听悦厅TV");
        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.sohuott.tv.lite")) {
            appHandler = new VideoHandlerFactory2().createHandler(this.context);
            appHandler.setPackageName("com.sohuott.tv.lite");
            this.appMap.put("com.sohuott.tv.lite", appHandler);
        }
        this.registeredPackages.add("com.sohuott.tv.lite");
        this.appLabels.put("com.sohuott.tv.lite", "");

        // This one checks installation whether or not the install check is enabled. It is not
        // listed at all when missing.
        if (BaseUtils.checkPackageInstalled(this.context, "com.bestv.ott")) {
            appHandler = new OrangeVideoFactory().createHandler(this.context);
            appHandler.setPackageName("com.bestv.ott");
            this.appMap.put("com.bestv.ott", appHandler);
            this.registeredPackages.add("com.bestv.ott");
            this.appLabels.put("com.bestv.ott", "视频");
        }

        appHandler = new OrangeVideoFactory().createHandler(this.context);
        appHandler.setPackageName("tv.fun.orgban");
        this.appMap.put("tv.fun.orgban", appHandler);
        this.registeredPackages.add("tv.fun.orgban");
        this.appLabels.put("tv.fun.orgban", "橙子瓣瓣");

        // The package name comes from the handler itself. Three vendor codes, or the package being
        // installed, put it at index 0, ahead of everything registered so far. Otherwise it goes
        // to the end.
        VideoController daleExtHandler = new VideoHandlerFactory().createHandler(this.context);
        this.appMap.put(daleExtHandler.getPackageName(), daleExtHandler);
        this.appLabels.put(daleExtHandler.getPackageName(), "当贝视频");
        if (vendor.equals("080100") || vendor.equals("080103") || vendor.equals("080120")) {
            this.registeredPackages.add(0, daleExtHandler.getPackageName());
        } else if (BaseUtils.checkPackageInstalled(this.context, daleExtHandler.getPackageName())) {
            this.registeredPackages.add(0, daleExtHandler.getPackageName());
        } else {
            this.registeredPackages.add(daleExtHandler.getPackageName());
        }


        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.tvxm.launcher")) {
            appHandler = new DefaultVideoHandlerFactory().createHandler(this.context);
            appHandler.setPackageName("com.tvxm.launcher");
            this.appMap.put("com.tvxm.launcher", appHandler);
        }
        this.registeredPackages.add("com.tvxm.launcher");
        this.appLabels.put("com.tvxm.launcher", "");

        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.haiyin.ynnmovie")) {
            appHandler = new YingnnVideoHandlerFactory().createHandler(this.context);
            this.appMap.put("com.haiyin.ynnmovie", appHandler);
        }
        this.registeredPackages.add("com.haiyin.ynnmovie");
        this.appLabels.put("com.haiyin.ynnmovie", "");

        // Through the helpers, packages that are already listed are skipped. registerNewApp adds
        // only installed packages, labelled with the system app name.
        registerApp("com.bcy.tv");
        registerNewApp("com.bcy.app", null);
        // Marked for launch before a query, with a 2000 ms wait.
        registerTimedApp("com.centent.buou", false, true, 2000L);
        registerSimpleApp("com.huawei.himovceie");
        registerSimpleApp("com.ella.tvbox");
        registerSimpleApp("com.senmang.CatBox");
        registerSimpleApp("com.senmang.itvbox");
        registerSimpleApp("com.centent.jiujiu");
        registerSimpleApp("com.mygithub0.tvbox0.osdX");
        registerSimpleApp("com.keyunsoftware.cc");
        registerSimpleApp("com.huaxisoftware.cc");
        registerSimpleApp("android.dazhongys.tvapp");
        registerSimpleApp("com.zjystv.tv");
        registerSimpleApp("com.shenma.yuyingtv");
        registerSimpleApp("com.hsysyy.cn");
        registerSimpleApp("com.yingku.yibannbdeyx.tw");

        // The first of these VideoAppFactory handlers gets no setPackageName call, unlike the two
        // that follow.
        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.chengchengtv.appsj")) {
            appHandler = new VideoAppFactory().createVideoApp(this.context);
            this.appMap.put("com.chengchengtv.appsj", appHandler);
        }
        this.registeredPackages.add("com.chengchengtv.appsj");
        this.appLabels.put("com.chengchengtv.appsj", "");

        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.gaoqingyingshitv.appsj")) {
            appHandler = new VideoAppFactory().createVideoApp(this.context);
            appHandler.setPackageName("com.gaoqingyingshitv.appsj");
            this.appMap.put("com.gaoqingyingshitv.appsj", appHandler);
        }
        this.registeredPackages.add("com.gaoqingyingshitv.appsj");
        this.appLabels.put("com.gaoqingyingshitv.appsj", "");

        if (!this.installCheckEnabled || BaseUtils.checkPackageInstalled(context, "com.xingxingshipintv.appsj")) {
            appHandler = new VideoAppFactory().createVideoApp(this.context);
            appHandler.setPackageName("com.xingxingshipintv.appsj");
            this.appMap.put("com.xingxingshipintv.appsj", appHandler);
        }
        this.registeredPackages.add("com.xingxingshipintv.appsj");
        this.appLabels.put("com.xingxingshipintv.appsj", "");

        registerApp("com.sytvpro.tv");
        registerApp("com.htyy.tv");
        registerApp("com.yssp.tv");
        registerApp("com.qysj.tv");
        // Device-discovered packages come after the fixed list, so the fixed entries keep their
        // handler types when they overlap.
        registerOpenVideoApps();
        registerLevelOneApps();
        registerLevelTwoApps();
        // Both steps read channelCode, which must be set before initApps. Ordering runs last so it
        // moves packages within the complete list. Its exceptions are only logged.
        applyChannelFlags(this.channelCode);

        try {
            applyChannelOrdering(this.channelCode);
        } catch (Exception e) {
            MyLog.d(tag, e.getMessage());
        }
    }

    /**
     * Reuses currentApp when it is set. Otherwise it tries the default preference, then the first
     * installed package. It does nothing if neither resolves to a handler.
     */
    public void openDefaultApp() {
        if (this.currentApp == null) {
            String pkgName = getDefaultPackage();
            if (TextUtils.isEmpty(pkgName)) {
                pkgName = getInstalledPackage();
            }
            if (!TextUtils.isEmpty(pkgName))
                this.currentApp = (VideoController) this.appMap.get(pkgName);
        }
        if (this.currentApp != null)
            this.currentApp.openVideo();
    }

    /**
     * Returns false for an empty or uninstalled package. It returns true with no change when the
     * package is already listed, so an existing handler is never replaced. New entries go to the
     * end with a generic open handler.
     */
    public boolean registerNewApp(String packageName, String targetPackage) {
        MyLog.d(tag, "register new app video:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (!BaseUtils.checkPackageInstalled(this.context, packageName))
            return false;
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String tmpPackage = (String) this.registeredPackages.get(i);
            if (tmpPackage.equals(packageName)) {
                MyLog.d(tag, "this package has been registered, " + packageName);
                return true;
            }
        }

        // Falls back to the package name when the system gives no app name, so the label is never
        // empty and getAppList can show the entry.
        String appname = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
        if (TextUtils.isEmpty(appname)) {
            appname = packageName;
        }
        VideoController tmpController = (new OpenVideoControllerFactory()).createController(this.context);
        this.appMap.put(packageName, tmpController);
        this.registeredPackages.add(packageName);
        this.appLabels.put(packageName, appname);
        tmpController.setPackageName(packageName);
        // targetPackage may be null, which is what registerOpenVideoApps passes.
        tmpController.setSource(targetPackage);
        MyLog.d(tag, "register new app, " + packageName + ", " + appname);
        return true;
    }

    public boolean searchByRawName(String packageName, String rawName) {
        String name = rawName.toLowerCase();
        MyLog.d(tag, "searchByRawName:" + name);
        // Local search is tried first only for a named package that is not registered. On success
        // the package is recorded as searched.
        if (searchEnabled && !TextUtils.isEmpty(packageName) && !containsApp(this.context, packageName) && VideoUtils.tryLocalSearch(this.context, packageName, name)) {
            addSearchedApp(packageName);
            return true;
        }
        this.currentApp = getVideoApp(packageName, name);
        if (this.currentApp != null) {
            // The pre-launch runs only when packageName is not registered, and an empty name
            // counts as not registered. It waits 500 ms with no package name. Otherwise it waits
            // the handler delay, floored at 1000: a delay of 0 waits 1000 ms and 2000 waits 2000
            // ms. The caller's thread blocks for the wait.
            if (!containsApp(this.context, packageName)) {
                try {
                    if (this.currentApp.needsLaunch()) {
                        this.currentApp.openVideoChecked(false);
                        if (TextUtils.isEmpty(packageName)) {
                            Thread.sleep(500L);
                        } else {
                            long delay = this.currentApp.getDelay();
                            if (delay < 1000L) {
                                delay = 1000L;
                            }
                            Thread.sleep(delay);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The handler's answer is returned as is, and the later fallbacks are skipped even
            // when it returns false.
            return this.currentApp.handleCommand(packageName, name);
        }
        // This second local search runs when no handler resolved. A successful search with an
        // empty name is not recorded.
        if (searchEnabled && VideoUtils.tryLocalSearch(this.context, packageName, name)) {
            if (!TextUtils.isEmpty(packageName)) {
                addSearchedApp(packageName);
            }
            return true;
        }
        // Since getUpdateUrl is never empty, this branch speaks the prompt and starts the install
        // service. Newer host versions get the variant that takes a label. It reports true as
        // handled.
        String url = getUpdateUrl();
        if (!TextUtils.isEmpty(url)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加电影电视剧语音功能！");
            if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026)
                BaseUtils.startAppInstallServiceForce(this.context, url, "下载视频软件");
            else
                BaseUtils.startAppInstallServiceForce(this.context, url);
            return true;
        }
        return false;
    }

    /**
     * Only stores the code. It takes effect in getUpdateUrl and the next initApps.
     */
    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    /**
     * Removes the package from the map, list and labels. It returns true even when the package was
     * absent. searchedPackages and currentApp are not touched.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(tag, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            this.appMap.remove(packageName);
            this.registeredPackages.remove(packageName);
            this.appLabels.remove(packageName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Acts only on packages that addSearchedApp recorded, dropping the record before
     * unregistering.
     */
    public void removeSearchedApp(String packageName) {
        if (!TextUtils.isEmpty(packageName) && this.searchedPackages.contains(packageName)) {
            this.searchedPackages.remove(packageName);
            unregisterApp(packageName);
        }
    }
}
