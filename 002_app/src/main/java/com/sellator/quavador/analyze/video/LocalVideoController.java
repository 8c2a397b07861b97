/*
 * Keeps one shared registry that maps video app package names to VideoController handlers, and
 * uses it to route a spoken title request to one of those apps. initVideoFactory clears and
 * rebuilds three collections together: the ordered preference list appList, the handler map, and
 * the display-name map. It then applies channel-specific flags and ordering, which read the
 * channelCode field, so setChannelCode has to be called first. searchByRawName resolves a handler
 * from keywords in the spoken name, the given package, a stored default or the first installed
 * listed app. When nothing resolves, it may register the package as pending (removable later
 * through removePendingApp) or fall back to speaking an apology and starting an install service.
 */
package com.sellator.quavador.analyze.video;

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

/**
 * Singleton. Every collection is created once in the constructor and reused afterwards, so
 * rebuilding the registry means clearing these lists and maps in place, never replacing them.
 */
public class LocalVideoController {

    private static String TAG = "LocalVideoController";
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static LocalVideoController instance = null;
    /**
     * 备用应用
     */
    private String fallbackPackage = null;
    /**
     * The context from the first getInstance call, used by every later install check and service
     * call. Context arguments passed to isRegistered are ignored, and initVideoFactory uses its
     * parameter only for some of its install checks.
     */
    private Context context;
    /**
     * Candidate package names that getDefaultPackage scans when no stored default exists.
     * setRawNames fills it in place, and initVideoFactory clears it.
     */
    private volatile ArrayList rawNames;
    /**
     * Package name to handler. Several keys can point at one shared handler instance. A package
     * can sit in appList with no entry here, which happens when the install check is on and the
     * package is missing.
     */
    private HashMap handlerMap;
    /**
     * Ordered preference list. getInstalledPackage returns the first installed entry, so index 0
     * is the most preferred, and applyChannelOrder works by moving entries to the front.
     */
    private ArrayList appList;
    /**
     * Package name to display name. An empty string keeps an uninstalled package out of
     * getAppList. Installed packages are listed whatever their name.
     */
    private HashMap appNameMap;
    /**
     * Handler chosen by the latest searchByRawName call, which overwrites it each time, possibly
     * with null. startCurrentHandler reuses it.
     */
    private VideoController currentHandler;
    /**
     * Packages registered on the fly after a local-port search succeeded. Only entries recorded
     * here can be removed through removePendingApp.
     */
    private ArrayList pendingList;
    /**
     * Set only through setChannelCode. getUpdateUrl reads it on every call, and initVideoFactory
     * reads it only for applyChannelFlag and applyChannelOrder.
     */
    private String channelCode = null;
    /**
     * While true, searchByRawName tries VideoUtils.searchOnLocalPorts before and after the handler
     * lookup. Only applyChannelFlag changes it, and nothing in this class sets it back to true.
     */
    private boolean ruleEnabled = true;
    /**
     * While true, handlers are only created for packages that VideoUtils.isPackageInstalled
     * reports. The package names are still added to appList either way.
     */
    private boolean installCheckEnabled = false;


    /**
     * The context argument only matters on the very first call; later calls return the existing
     * instance unchanged.
     */
    public static LocalVideoController getInstance(Context context) {
        if (instance == null) {
            instance = new LocalVideoController(context);
        }
        return instance;
    }


    /**
     * Starts with empty collections and no current handler. Nothing is registered until
     * initVideoFactory runs.
     */
    private LocalVideoController(Context context) {
        this.context = context;
        this.currentHandler = null;
        this.rawNames = new ArrayList();
        this.handlerMap = new HashMap();
        this.appList = new ArrayList();
        this.pendingList = new ArrayList();
        this.appNameMap = new HashMap();

        // The install check depends on this app's own version code: 14306 or higher turns it on,
        // so 14306 gives true and 14305 leaves it false.
        int versionCode =
                BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());
        if (versionCode >= 14306) {
            this.installCheckEnabled = true;
        }
    }

    /**
     * Tries a channel-specific update URL first, keeping it only if VideoUtils.isUrlReachable
     * accepts it with 200. Otherwise it returns the general URL, so the result is never null or
     * empty.
     */
    private String getUpdateUrl() {
        if (!TextUtils.isEmpty(channelCode)) {
            String url;
            url = "https://ad.data.vendor.example/apks/preinstall/default/video/" + channelCode + "/update.xml";
            if (VideoUtils.isUrlReachable(url, 200)) {
                return url;
            }
        }
        return "https://ad.data.vendor.example/apks/preinstall/default/video/update.xml";
    }

    /**
     * Resolves the default app. It first reads the stored "defaultPackageVideo" setting, falling
     * back to AppTypeInfo.DEFAULT_PACKAGE_VIDEO. If that is empty, it takes the first installed
     * name in rawNames. Example: nothing stored, rawNames [a, b], only b installed, result b.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String defaultPackage = sharedPrefsCtl.load(this.context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);

        MyLog.d(TAG, "default:" + defaultPackage);
        if (TextUtils.isEmpty(defaultPackage)) {
            // rawNames is consulted only when the stored value is empty, not when the stored value
            // names an uninstalled package.
            if (this.rawNames != null) {
                int i = 0;
                while (true) {
                    if (i >= this.rawNames.size()) {
                        break;
                    }
                    String name = (String) this.rawNames.get(i);
                    if (VideoUtils.isPackageInstalled(this.context, name)) {
                        defaultPackage = name;
                        break;
                    }
                    i++;
                }
            }

        }

        if (TextUtils.isEmpty(defaultPackage)) {
            return null;
        }

        // A non-empty stored value that is not installed yields null; rawNames is not tried as a
        // replacement.
        if (!VideoUtils.isPackageInstalled(this.context, defaultPackage)) {
            return null;
        }

        MyLog.d(TAG, "default:" + defaultPackage);
        return defaultPackage;
    }

    /**
     * Returns the first installed package in appList order, or null when the list is empty or
     * nothing in it is installed. The result therefore follows the registration order and any
     * reordering done by applyChannelOrder.
     */
    private String getInstalledPackage() {
        String packageName = null;
        if (this.appList != null && !this.appList.isEmpty()) {
            int i = 0;
            while (true) {
                if (i >= this.appList.size()) {
                    break;
                }
                String name = (String) this.appList.get(i);
                if (VideoUtils.isPackageInstalled(this.context, name)) {
                    packageName = name;
                    break;
                }
                i++;
            }

            MyLog.d(TAG, "got installed:" + packageName);
            return packageName;
        }
        return packageName;
    }

    /**
     * Known keywords in rawName override the passed packageName with a fixed package. The handler
     * map is then consulted. If that finds nothing and rawName is non-empty, it tries the default
     * package and then the first installed listed package. An empty rawName with an unmapped
     * package returns null.
     */
    private VideoController getHandler(String packageName, String rawName) {
        VideoController handler = null;

        if (!TextUtils.isEmpty(rawName)) {
            // Lowercasing lets the ASCII keywords match in any letter case; the Chinese keywords
            // are unaffected.
            rawName = rawName.toLowerCase();
            if (rawName.contains("腾讯视频") || rawName.contains("云视听极光")) {
                packageName = "com.ktcp.video";
            } else if (rawName.contains("爱奇艺") || rawName.contains("银河奇异果")) {
                // For this keyword group the preference is: com.gitvdemo.video if installed,
                // otherwise fallbackPackage, otherwise com.tvxm.launcher, otherwise
                // com.gitvdemo.video anyway. initVideoFactory creates a handler for that last one
                // unconditionally.
                if (!VideoUtils.isPackageInstalled(this.context, "com.gitvdemo.video")) {
                    if (VideoUtils.isPackageInstalled(this.context, fallbackPackage)) {
                        packageName = fallbackPackage;
                    } else if (VideoUtils.isPackageInstalled(this.context, "com.tvxm.launcher")) {
                        packageName = "com.tvxm.launcher";
                    } else {
                        packageName = "com.gitvdemo.video";
                    }
                } else {
                    packageName = "com.gitvdemo.video";
                }
            } else if (rawName.contains("优酷") || rawName.contains("cibn") || rawName.contains("CIBN") || rawName.contains("酷喵影视")) {
                packageName = "com.cibn.tv";
            } else if (rawName.contains("南瓜电影")) {
                packageName = "com.vcinema.client.tv";
            } else if (rawName.contains("b站") || rawName.contains("云视听小电视")) {
                packageName = "com.xiaodianshi.tv.yst";
            }
        }

        // A failed lookup here is swallowed and leaves handler null, which lets the fallback below
        // take over.
        try {
            if (!TextUtils.isEmpty(packageName)) {
                handler = (VideoController) this.handlerMap.get(packageName);
            }

        } catch (Exception localException) {
        }

        // This fallback is what lets a request with an unknown package still open something, as
        // long as the spoken name is non-empty.
        if (handler == null && !TextUtils.isEmpty(rawName)) {
            String realPackageName = getDefaultPackage();
            if (TextUtils.isEmpty(realPackageName)) {
                realPackageName = getInstalledPackage();
            }
            try {
                if (!TextUtils.isEmpty(realPackageName)) {
                    handler = (VideoController) this.handlerMap.get(realPackageName);
                }

            } catch (Exception localException) {
            }

        }
        return handler;
    }

    /**
     * 全部开放
     */
    private void registerOpenVideoApps() {
        // Registers every package returned by AppListUtil.findPackagesWithValue for 8L through
        // registerApp, with no target package. Each registration sits in its own try, so one
        // failure does not stop the rest.
        MyLog.d(TAG, "register all open video");
        try {
            List packages =
                    AppListUtil.findPackagesWithValue(this.context, 8L);
            if (packages != null && !packages.isEmpty()) {
                int i = 0;
                while (true) {
                    if (i >= packages.size()) {
                        break;
                    }
                    try {
                        registerApp((String) packages.get(i), null);
                    } catch (Exception localException) {
                    }
                    i++;
                }
            } else {
                MyLog.d(TAG, "no app :" + 8L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerTypeTwoApps() {
        // Packages of type 2 get ShenmaVideoFactory handlers through registerSimpleApp and are
        // appended at the end of the list.
        List list = VideoUtils.getAppsByType(this.context, 2);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                registerSimpleApp((String) list.get(i));
            }
        } else {
            MyLog.d(TAG, "no app :2");
        }
    }

    private void registerTypeOneApps() {
        // Packages of type 1 get TvbVideoControllerFactory handlers through addDefaultApp and are
        // appended at the end of the list.
        List list = VideoUtils.getAppsByType(this.context, 1);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                addDefaultApp((String) list.get(i));
            }
        } else {
            MyLog.d(TAG, "no app :1");
        }
    }

    private void registerSimpleApp(String app) {
        addApp(app, false);
    }

    /**
     * A package that is already listed is skipped, so repeated registration keeps its first
     * position and handler. The list entry and an empty display name are added even when no
     * handler was created. The package then counts as registered, but it is hidden from getAppList
     * while uninstalled.
     */
    private void addApp(String app, boolean before) {
        if (this.appList.contains(app)) {
            return;
        }
        if (!this.installCheckEnabled || VideoUtils.isPackageInstalled(this.context, app)) {
            ShenmaVideoFactory factory = new ShenmaVideoFactory();
            VideoController handler = factory.create(this.context);
            handler.setPackageName(app);
            this.handlerMap.put(app, handler);
        }
        // Inserting at index 0 makes the package the first choice for getInstalledPackage;
        // appending makes it the last.
        if (before) {
            this.appList.add(0, app);
        } else {
            this.appList.add(app);
        }
        this.appNameMap.put(app, "");
    }

    private void addDefaultApp(String app) {
        addControllerApp(app, false);
    }

    /**
     * Same shape as addApp, but the handler comes from TvbVideoControllerFactory.
     */
    private void addControllerApp(String app, boolean before) {
        if (this.appList.contains(app)) {
            return;
        }
        if (!this.installCheckEnabled || VideoUtils.isPackageInstalled(this.context, app)) {
            TvbVideoControllerFactory factory = new TvbVideoControllerFactory();
            VideoController handler = factory.createController(this.context);
            handler.setPackageName(app);
            this.handlerMap.put(app, handler);
        }
        if (before) {
            this.appList.add(0, app);
        } else {
            this.appList.add(app);
        }
        this.appNameMap.put(app, "");
    }

    /**
     * Like addControllerApp, but the handler is also marked active with a delay. For an
     * unregistered package, searchByRawName then pre-opens the app and sleeps for that delay, with
     * a minimum of 1000 ms. Example: 2000 gives a 2000 ms wait.
     */
    private void addTimedApp(String app, boolean before, boolean delayEnabled, long waitTime) {
        if (this.appList.contains(app)) {
            return;
        }
        if (!this.installCheckEnabled || VideoUtils.isPackageInstalled(this.context, app)) {
            TvbVideoControllerFactory factory = new TvbVideoControllerFactory();
            VideoController handler = factory.createController(this.context);
            handler.setPackageName(app);
            handler.setActive(delayEnabled);
            handler.setDelay(waitTime);
            this.handlerMap.put(app, handler);
        }
        if (before) {
            this.appList.add(0, app);
        } else {
            this.appList.add(app);
        }
        this.appNameMap.put(app, "");
    }

    /**
     * Empty names, names that are already pending and names that are already listed are ignored.
     * Recording the name in pendingList before registering it is what later allows
     * removePendingApp to undo the registration.
     */
    private void addPendingApp(String app) {
        if (TextUtils.isEmpty(app)) {
            return;
        }
        if (this.pendingList.contains(app)) {
            return;
        }
        if (this.appList.contains(app)) {
            return;
        }
        this.pendingList.add(app);
        addControllerApp(app, false);
    }


    /**
     * Each remove followed by add(0) moves a package to the front. Within one block the package
     * re-added last ends at index 0. Removing an absent name changes nothing, and add(0) still
     * inserts it, with no handler or display name.
     */
    private void applyChannelOrder(String channelCode) {
        if (TextUtils.isEmpty(channelCode)) {
            return;
        }

        if (channelCode.equals("080142")) {
            this.appList.remove("com.ktcp.tvvideo");
            this.appList.add(0, "com.ktcp.tvvideo");
            this.appList.remove("com.ktcp.video");
            this.appList.add(0, "com.ktcp.video");
        }

        if (channelCode.equals("080204")) {
            this.appList.remove("com.keyunsoftware.cc");
            this.appList.add(0, "com.keyunsoftware.cc");
        }

        if (channelCode.equals("080316")) {
            this.appList.remove("com.hsysyy.cn");
            this.appList.add(0, "com.hsysyy.cn");
        }

        // The three packages are re-added in reverse of their removal order, so the one removed
        // first ends first, followed by the other two.
        if (channelCode.equals("080221") || channelCode.equals("080357") || channelCode.equals("080279") || channelCode.equals("080281") || channelCode.equals("080267")) {
            this.appList.remove("com.sohuott.tv.lite");
            this.appList.remove("com.vcinema.client.tv");
            this.appList.remove("com.ktcp.video");
            this.appList.add(0, "com.ktcp.video");
            this.appList.add(0, "com.vcinema.client.tv");
            this.appList.add(0, "com.sohuott.tv.lite");
        }

        // After this block the five packages lead the list in the reverse of the order they appear
        // here.
        if (channelCode.equals("080193")) {
            this.appList.remove("com.cibn.tv");
            this.appList.add(0, "com.cibn.tv");

            this.appList.remove("com.ktcp.svideo");
            this.appList.add(0, "com.ktcp.svideo");

            this.appList.remove("com.vcinema.client.tv");
            this.appList.add(0, "com.vcinema.client.tv");

            this.appList.remove("tv.fun.orgban");
            this.appList.add(0, "tv.fun.orgban");

            this.appList.remove("com.shenma.yuyingtv");
            this.appList.add(0, "com.shenma.yuyingtv");
        }

        if (channelCode.equals("080207") || channelCode.equals("080276")) {
            this.appList.remove("com.letv.leso");
            this.appList.add(0, "com.letv.leso");
        }

        // Unlike the other blocks, this one moves fallbackPackage to the end, making it the least
        // preferred.
        if (channelCode.equals("080118")) {
            this.appList.remove(this.fallbackPackage);
            this.appList.add(this.fallbackPackage);
        }


        if (channelCode.equals("080270")) {
            this.appList.remove("tv.huashi.jetsenx.jetsenfilx.hdtv");
            this.appList.add(0, "tv.huashi.jetsenx.jetsenfilx.hdtv");

            this.appList.remove("tv.ysten.xinba.yiban");
            this.appList.add(0, "tv.ysten.xinba.yiban");
        }

        if (channelCode.equals("080361")) {
            this.appList.remove("com.jhys.www");
            this.appList.add(0, "com.jhys.www");

            this.appList.remove("com.gysj.tv");
            this.appList.add(0, "com.gysj.tv");
        }
    }

    /**
     * Only the single listed code switches the local-port rule off. Any other code leaves
     * ruleEnabled as it was.
     */
    private void applyChannelFlag(String channelCode) {
        if (TextUtils.isEmpty(channelCode)) {
            return;
        }

        String[] channelIDs = new String[]{"080208"};
        if (channelCode.equals(channelIDs[0])) {
            // 不强制规则
            this.ruleEnabled = false;
        }
    }

    /**
     * Copies into the existing list rather than replacing it. A null argument or a non-String
     * element throws inside the try and is only printed, leaving the list cleared or partly
     * filled. initVideoFactory clears this list, so names set before it are lost.
     */
    public void setRawNames(ArrayList names) {
        try {
            this.rawNames.clear();
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                this.rawNames.add(name);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 是否已经注册
     */
    public boolean isRegistered(Context context, String packageName) {
        // Registered means present in appList; a handler may still be absent. Empty names always
        // count as unregistered, which searchByRawName relies on for requests without a package.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (this.appList == null) {
            return false;
        }
        try {
            for (int i = 0; i < this.appList.size(); i++) {
                String name = (String) this.appList.get(i);
                if (!TextUtils.isEmpty(name) && name.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 获取应用列表: 已安装的在前, 其后是有名称的未安装应用
     */
    public ArrayList getAppList() {
        // Builds a new list in two passes over appList. The first pass takes installed packages in
        // list order. The second takes uninstalled ones whose display name is non-empty. Example:
        // [A installed, B missing with "", C missing and named, D installed] gives [A, D, C].
        MyLog.d(TAG, "getAppList");
        ArrayList list = new ArrayList();
        int i = 0;
        while (i < this.appList.size()) {
            String name = (String) this.appList.get(i);
            if (VideoUtils.isPackageInstalled(this.context, name)) {
                list.add(name);
            }

            i++;
        }
        i = 0;
        while (i < this.appList.size()) {
            String name = (String) this.appList.get(i);
            if (!VideoUtils.isPackageInstalled(this.context, name)) {
                String displayName = (String) this.appNameMap.get(name);

                if (!TextUtils.isEmpty(displayName)) {
                    list.add(name);
                }
            }
            i++;
        }
        return list;
    }

    public HashMap getAppListMap() {
        // Returns the live internal map itself, so changes made by the caller alter the registry
        // directly.
        MyLog.d(TAG, "getAppListMap");
        return this.appNameMap;
    }


    /**
     * 注册, 排序
     */
    public void initVideoFactory(Context context, String channelCode) {
        // Rebuilds the whole registry. The order of the registrations below is the preference
        // order used by getInstalledPackage, apart from entries inserted at the front.
        MyLog.d(TAG, "initVideoFactory," + channelCode);

        // Clearing rather than reallocating keeps the singleton's collections. Because rawNames is
        // cleared here, setRawNames has to be called afterwards.
        this.rawNames.clear();
        this.handlerMap.clear();
        this.appList.clear();
        this.pendingList.clear();
        this.appNameMap.clear();


        String channelID;
        // channelID comes from the argument, or from BaseUtils.getChannelID when the argument is
        // empty. It is used only to pick fallbackPackage and to place the Dangbei entry; the flag
        // and ordering steps at the end use the channelCode field instead.
        if (TextUtils.isEmpty(channelCode)) {
            channelID = BaseUtils.getChannelID(this.context);
        } else {
            channelID = channelCode;
        }

        // gitvdemo
        VideoController handlerGitvDemo = new IqiyiVideoFactory().create(this.context);
        // This handler is created whatever the install check says, so getHandler's last-resort
        // mapping always finds a handler for it.
        handlerGitvDemo.setPackageName("com.gitvdemo.video");
        this.handlerMap.put("com.gitvdemo.video", handlerGitvDemo);
        this.appList.add("com.gitvdemo.video");
        this.appNameMap.put("com.gitvdemo.video", "银河奇异果[语音版]");

        // ktcp
        VideoController handlerKtcpBase = new TencentVideoFactory().create(this.context);
        // One handler instance is stored under three keys, so any state set on it is shared by all
        // three packages.
        this.handlerMap.put("com.ktcp.video", handlerKtcpBase);
        this.appList.add("com.ktcp.video");
        this.appNameMap.put("com.ktcp.video", "云视听极光");

        this.handlerMap.put("com.ktcp.tvvideo", handlerKtcpBase);
        this.appList.add("com.ktcp.tvvideo");
        this.appNameMap.put("com.ktcp.tvvideo", "云视听极光TV");

        this.handlerMap.put("com.ktcp.svideo", handlerKtcpBase);
        this.appList.add("com.ktcp.svideo");
        this.appNameMap.put("com.ktcp.svideo", "云视听极光极速版");


        // iqiyi main
        VideoController handlerQiyiPad = null;
        // Pattern repeated below: with the install check on, a handler exists only if the package
        // is installed. The list entry and display name are added in both cases.
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.qiyi.video.pad")) {
                handlerQiyiPad = new IqiyiVideoFactory3().create(this.context);
                this.handlerMap.put("com.qiyi.video.pad", handlerQiyiPad);
            }
        } else {
            handlerQiyiPad = new IqiyiVideoFactory3().create(this.context);
            this.handlerMap.put("com.qiyi.video.pad", handlerQiyiPad);
        }

        this.appList.add("com.qiyi.video.pad");
        this.appNameMap.put("com.qiyi.video.pad", "");

        VideoController handlerQiyi = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.qiyi.video")) {
                handlerQiyi = new IqiyiVideoFactory3().create(this.context);
                handlerQiyi.setPackageName("com.qiyi.video");
                this.handlerMap.put("com.qiyi.video", handlerQiyi);
            }
        } else {
            handlerQiyi = new IqiyiVideoFactory3().create(this.context);
            handlerQiyi.setPackageName("com.qiyi.video");
            this.handlerMap.put("com.qiyi.video", handlerQiyi);
        }

        this.appList.add("com.qiyi.video");
        this.appNameMap.put("com.qiyi.video", "");

        VideoController handlerHuanwang = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.huanwang.activityapi")) {
                handlerHuanwang = new IqiyiVideoFactory().create(this.context);
                handlerHuanwang.setPackageName("com.huanwang.activityapi");
                this.handlerMap.put("com.huanwang.activityapi", handlerHuanwang);
            }
        } else {
            handlerHuanwang = new IqiyiVideoFactory().create(this.context);
            handlerHuanwang.setPackageName("com.huanwang.activityapi");
            this.handlerMap.put("com.huanwang.activityapi", handlerHuanwang);
        }
        this.appList.add("com.huanwang.activityapi");
        this.appNameMap.put("com.huanwang.activityapi", "");

        // iqiyi sibichi
        this.fallbackPackage = "com.gitvvideo.weihaoapk";
        String[] sibichiChannels = new String[]{"080087", "080088"};
        if (channelID.equals(sibichiChannels[0]) || channelID.equals(sibichiChannels[1])) {
            this.fallbackPackage = "com.qiyivideo.sibichi";
        } else if (channelID.equals("080093")) {
            this.fallbackPackage = "com.gitvvideo.iqyzhineng";
        } else if (channelID.equals("080226")) {
            this.fallbackPackage = "com.gitvvideo.shanghaishijiu";
        }

        if (!VideoUtils.isPackageInstalled(this.context, fallbackPackage)) {
            this.fallbackPackage = "com.gitvvideo.weihaoapk";
        }
        // The handler for the alternative package is created unconditionally, so getHandler's
        // fallback lookup can still find it.
        VideoController handlerQiyiBase = new IqiyiVideoFactory2().createVideoApp(this.context);
        handlerQiyiBase.setPackageName(this.fallbackPackage);
        this.handlerMap.put(this.fallbackPackage, handlerQiyiBase);
        this.appList.add(this.fallbackPackage);
        this.appNameMap.put(this.fallbackPackage, "银河奇异果TV");

        // letv
        VideoController handlerLetv = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.letv.leso")) {
                handlerLetv = new LetvVideoHandlerFactory().create(this.context);
                this.handlerMap.put("com.letv.leso", handlerLetv);
            }
        } else {
            handlerLetv = new LetvVideoHandlerFactory().create(this.context);
            this.handlerMap.put("com.letv.leso", handlerLetv);
        }
        this.appList.add("com.letv.leso");
        this.appNameMap.put("com.letv.leso", "乐视频/万象搜索");

        // cibn main
        VideoController handlerCibn = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.cibn.tv")) {
                handlerCibn = new CibnVideoControllerFactory().createController(this.context);
                this.handlerMap.put("com.cibn.tv", handlerCibn);
            }
        } else {
            handlerCibn = new CibnVideoControllerFactory().createController(this.context);
            this.handlerMap.put("com.cibn.tv", handlerCibn);
        }
        this.appList.add("com.cibn.tv");
        this.appNameMap.put("com.cibn.tv", "CIBN酷喵");

        // yst
        VideoController handlerYst = new XiaodianshiVideoFactory().create(this.context);
        this.handlerMap.put("com.xiaodianshi.tv.yst", handlerYst);
        this.appList.add("com.xiaodianshi.tv.yst");
        this.appNameMap.put("com.xiaodianshi.tv.yst", "云视听小电视");


        // vcinema
        VideoController handlerVicinema = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.vcinema.client.tv")) {
                handlerVicinema = new PumpkinVideoFactory().create(this.context);
                this.handlerMap.put("com.vcinema.client.tv", handlerVicinema);
            }
        } else {
            handlerVicinema = new PumpkinVideoFactory().create(this.context);
            this.handlerMap.put("com.vcinema.client.tv", handlerVicinema);
        }

        this.appList.add("com.vcinema.client.tv");
        this.appNameMap.put("com.vcinema.client.tv", "南瓜电影");

        VideoController handlerTaitan = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.youku.taitan.tv")) {
                handlerTaitan = new CibnVideoControllerFactory().createController(this.context);
                handlerTaitan.setPackageName("com.youku.taitan.tv");
                this.handlerMap.put("com.youku.taitan.tv", handlerTaitan);
            }
        } else {
            handlerTaitan = new CibnVideoControllerFactory().createController(this.context);
            handlerTaitan.setPackageName("com.youku.taitan.tv");
            this.handlerMap.put("com.youku.taitan.tv", handlerTaitan);
        }

        this.appList.add("com.youku.taitan.tv");
        this.appNameMap.put("com.youku.taitan.tv", "");

        // sohu
        VideoController handlerSohu = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.sohuott.tv.vod")) {
                handlerSohu = new DefaultVideoControllerFactory().createController(this.context);
                this.handlerMap.put("com.sohuott.tv.vod", handlerSohu);
            }
        } else {
            handlerSohu = new DefaultVideoControllerFactory().createController(this.context);
            this.handlerMap.put("com.sohuott.tv.vod", handlerSohu);
        }

        this.appList.add("com.sohuott.tv.vod");
        this.appNameMap.put("com.sohuott.tv.vod", "云视听悦厅TV");

        VideoController handlerSohuv2 = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.sohuott.tv.lite")) {
                handlerSohuv2 = new DefaultVideoControllerFactory().createController(this.context);
                handlerSohuv2.setPackageName("com.sohuott.tv.lite");
                this.handlerMap.put("com.sohuott.tv.lite", handlerSohuv2);
            }
        } else {
            handlerSohuv2 = new DefaultVideoControllerFactory().createController(this.context);
            handlerSohuv2.setPackageName("com.sohuott.tv.lite");
            this.handlerMap.put("com.sohuott.tv.lite", handlerSohuv2);
        }

        this.appList.add("com.sohuott.tv.lite");
        this.appNameMap.put("com.sohuott.tv.lite", "");

        // ott
        if (VideoUtils.isPackageInstalled(this.context, "com.bestv.ott")) {
            VideoController handlerOtt = new OttVideoHandlerFactory().create(this.context);
            handlerOtt.setPackageName("com.bestv.ott");
            this.handlerMap.put("com.bestv.ott", handlerOtt);
            this.appList.add("com.bestv.ott");
            this.appNameMap.put("com.bestv.ott", "视频");
        }

        // videoss
        VideoController handlerVideoSs = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "tv.fun.orgban")) {
                handlerVideoSs = new OttVideoHandlerFactory().create(this.context);
                handlerVideoSs.setPackageName("tv.fun.orgban");
                this.handlerMap.put("tv.fun.orgban", handlerVideoSs);
            }
        } else {
            handlerVideoSs = new OttVideoHandlerFactory().create(this.context);
            handlerVideoSs.setPackageName("tv.fun.orgban");
            this.handlerMap.put("tv.fun.orgban", handlerVideoSs);
        }
        this.appList.add("tv.fun.orgban");
        this.appNameMap.put("tv.fun.orgban", "橙子瓣瓣");

        VideoController handlerXinba = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(this.context, "tv.ysten.xinba.yiban")) {
                handlerXinba = new YibanVideoFactory().createVideoApp(this.context);
                handlerXinba.setPackageName("tv.ysten.xinba.yiban");
                this.handlerMap.put("tv.ysten.xinba.yiban", handlerXinba);
            }
        } else {
            handlerXinba = new YibanVideoFactory().createVideoApp(this.context);
            handlerXinba.setPackageName("tv.ysten.xinba.yiban");
            this.handlerMap.put("tv.ysten.xinba.yiban", handlerXinba);
        }

        this.appList.add("tv.ysten.xinba.yiban");
        this.appNameMap.put("tv.ysten.xinba.yiban", "怡伴影视");

        // jetsen
        VideoController handlerJetsenHdtv = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(this.context, "tv.huashi.jetsenx.jetsenfilx.hdtv")) {
                handlerJetsenHdtv = new JushitingVideoFactory().create(this.context);
                handlerJetsenHdtv.setPackageName("tv.huashi.jetsenx.jetsenfilx.hdtv");
                this.handlerMap.put("tv.huashi.jetsenx.jetsenfilx.hdtv", handlerJetsenHdtv);
            }
        } else {
            handlerJetsenHdtv = new JushitingVideoFactory().create(this.context);
            handlerJetsenHdtv.setPackageName("tv.huashi.jetsenx.jetsenfilx.hdtv");
            this.handlerMap.put("tv.huashi.jetsenx.jetsenfilx.hdtv", handlerJetsenHdtv);
        }

        this.appList.add("tv.huashi.jetsenx.jetsenfilx.hdtv");
        this.appNameMap.put("tv.huashi.jetsenx.jetsenfilx.hdtv", "橘视听");

        // dangbei
        VideoController handlerDangbei = new DangbeiVideoHandlerFactory().create(this.context);
        // The package name comes from the handler itself. It is placed at the front for three
        // channel IDs or when installed, and appended otherwise. A display name is always set, so
        // it shows in getAppList even when missing.
        this.handlerMap.put(handlerDangbei.getPackageName(), handlerDangbei);
        this.appNameMap.put(handlerDangbei.getPackageName(), "当贝视频");
        if (channelID.equals("080100") || channelID.equals("080103") || channelID.equals("080120")) {
            this.appList.add(0, handlerDangbei.getPackageName());
        } else if (VideoUtils.isPackageInstalled(this.context, handlerDangbei.getPackageName())) {
            this.appList.add(0, handlerDangbei.getPackageName());
        } else {
            this.appList.add(handlerDangbei.getPackageName());
        }

        // controller
        VideoController handlerController = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.tvxm.launcher")) {
                handlerController = new IqiyiVideoFactory().create(this.context);
                handlerController.setPackageName("com.tvxm.launcher");
                this.handlerMap.put("com.tvxm.launcher", handlerController);
            }
        } else {
            handlerController = new IqiyiVideoFactory().create(this.context);
            handlerController.setPackageName("com.tvxm.launcher");
            this.handlerMap.put("com.tvxm.launcher", handlerController);
        }
        this.appList.add("com.tvxm.launcher");
        this.appNameMap.put("com.tvxm.launcher", "");


        // moviennVideo
        VideoController handlerMovienn = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.movienn.video")) {
                handlerMovienn = new YingnnVideoFactory().create(this.context);
                this.handlerMap.put("com.movienn.video", handlerMovienn);
            }
        } else {
            handlerMovienn = new YingnnVideoFactory().create(this.context);
            this.handlerMap.put("com.movienn.video", handlerMovienn);
        }
        this.appList.add("com.movienn.video");
        this.appNameMap.put("com.movienn.video", "影牛牛");

        // ynnmovie
        VideoController handlerYnnmovie = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.haiyin.ynnmovie")) {
                handlerYnnmovie = new YingnnVideoFactory2().create(this.context);
                this.handlerMap.put("com.haiyin.ynnmovie", handlerYnnmovie);
            }
        } else {
            handlerYnnmovie = new YingnnVideoFactory2().create(this.context);
            this.handlerMap.put("com.haiyin.ynnmovie", handlerYnnmovie);
        }
        this.appList.add("com.haiyin.ynnmovie");
        this.appNameMap.put("com.haiyin.ynnmovie", "");

        // bcy
        this.registerSimpleApp("com.bcy.tv");
        this.registerApp("com.bcy.app", null);
        this.registerApp("com.jh2.tv", null);

        // Timed entries are marked active with a 2000 ms delay, which searchByRawName honors
        // before handing over a command.
        this.addTimedApp("com.centent.buou", false, true, 2000L);
        this.addDefaultApp("com.huawei.himovceie");
        this.addTimedApp("com.fanty.anoid.tw", false, true, 2000L);
        this.addTimedApp("com.cupfox.android.tv", false, true, 2000L);
        this.addDefaultApp("com.phoenix.tv");

        this.addTimedApp("com.yingshidaquan.h0", false, true, 2000L);
        this.addTimedApp("com.yingshida.quan", false, true, 2000L);
        this.addTimedApp("com.jhys.www", false, true, 2000L);
        this.addTimedApp("com.gysj.tv", false, true, 2000L);
        this.addTimedApp("wang.qiyue.anbang.tv", false, true, 2000L);
        this.addTimedApp("com.layaboxhmhz.gamehmhz.okys", false, true, 2000L);

        // box - tvbox
        this.addTimedApp("com.fongmi.android.tv", false, true, 2000L);
        this.addDefaultApp("com.ella.tvbox");
        this.addDefaultApp("com.senmang.CatBox");
        this.addDefaultApp("com.senmang.itvbox");

        // box - jiujiutv
        this.addDefaultApp("com.centent.jiujiu");
        this.addDefaultApp("com.mygithub0.tvbox0.osdX");
        this.addDefaultApp("com.keyunsoftware.cc");
        this.addDefaultApp("com.huaxisoftware.cc");
        this.addDefaultApp("android.dazhongys.tvapp");

        this.addDefaultApp("com.zjystv.tv");
        this.addDefaultApp("com.shenma.yuyingtv");
        this.addDefaultApp("com.hsysyy.cn");
        this.addDefaultApp("com.yingku.yibannbdeyx.tw");

        this.addDefaultApp("com.github.tvbox.pro");
        this.addDefaultApp("com.aishang.shengji");
        this.addTimedApp("com.ysnz.v0415", false, true, 2000L);

        this.addDefaultApp("com.okey.tvbox.box");
        this.addDefaultApp("com.jumi.tv");

        // appsj
        VideoController handlerChengchengtv = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.chengchengtv.appsj")) {
                handlerChengchengtv = new ChchVideoFactory().create(this.context);
                this.handlerMap.put("com.chengchengtv.appsj", handlerChengchengtv);
            }
        } else {
            handlerChengchengtv = new ChchVideoFactory().create(this.context);
            this.handlerMap.put("com.chengchengtv.appsj", handlerChengchengtv);
        }
        this.appList.add("com.chengchengtv.appsj");
        this.appNameMap.put("com.chengchengtv.appsj", "");

        VideoController handlerGaoqingyingshi = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.gaoqingyingshitv.appsj")) {
                handlerGaoqingyingshi = new ChchVideoFactory().create(this.context);
                handlerGaoqingyingshi.setPackageName("com.gaoqingyingshitv.appsj");
                this.handlerMap.put("com.gaoqingyingshitv.appsj", handlerGaoqingyingshi);
            }
        } else {
            handlerGaoqingyingshi = new ChchVideoFactory().create(this.context);
            handlerGaoqingyingshi.setPackageName("com.gaoqingyingshitv.appsj");
            this.handlerMap.put("com.gaoqingyingshitv.appsj", handlerGaoqingyingshi);
        }
        this.appList.add("com.gaoqingyingshitv.appsj");
        this.appNameMap.put("com.gaoqingyingshitv.appsj", "");

        VideoController handlerXingxing = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(context, "com.xingxingshipintv.appsj")) {
                handlerXingxing = new ChchVideoFactory().create(this.context);
                handlerXingxing.setPackageName("com.xingxingshipintv.appsj");
                this.handlerMap.put("com.xingxingshipintv.appsj", handlerXingxing);
            }
        } else {
            handlerXingxing = new ChchVideoFactory().create(this.context);
            handlerXingxing.setPackageName("com.xingxingshipintv.appsj");
            this.handlerMap.put("com.xingxingshipintv.appsj", handlerXingxing);
        }
        this.appList.add("com.xingxingshipintv.appsj");
        this.appNameMap.put("com.xingxingshipintv.appsj", "");

        this.registerSimpleApp("com.sytvpro.tv");
        this.registerSimpleApp("com.htyy.tv");
        this.registerSimpleApp("com.yssp.tv");
        this.registerSimpleApp("com.qysj.tv");
        // Discovered packages are registered after the fixed list, so they only ever append. Names
        // that are already present are skipped by registerApp's duplicate check.
        this.registerOpenVideoApps();

        // Type 1 packages are registered before type 2, so a package returned by both keeps the
        // type 1 handler.
        this.registerTypeOneApps();
        this.registerTypeTwoApps();

        // order
        applyChannelFlag(this.channelCode);

        // Ordering runs last so it can move entries that were registered anywhere above. A failure
        // is only logged, leaving the append order in place.
        try {
            applyChannelOrder(this.channelCode);
        } catch (Exception ex) {
            MyLog.d(TAG, ex.getMessage());
        }
    }

    /**
     * Reuses the handler from the last search. If there is none, it resolves the default or first
     * installed package and caches that handler. When nothing resolves it does nothing.
     */
    public void startCurrentHandler() {
        if (this.currentHandler == null) {
            String realPackageName = getDefaultPackage();
            if (TextUtils.isEmpty(realPackageName)) {
                realPackageName = getInstalledPackage();
            }
            if (!TextUtils.isEmpty(realPackageName)) {
                this.currentHandler = (VideoController) this.handlerMap.get(realPackageName);
            }
        }

        if (this.currentHandler != null) {
            this.currentHandler.openVideo();
        }
    }

    /**
     * 注册到容器
     */
    public boolean registerApp(String app, String targetPackage) {
        // Returns true both for a new registration and for a package that is already present; it
        // returns false only for an empty name. The handler also records targetPackage as its
        // source.
        if (TextUtils.isEmpty(app)) {
            return false;
        }

        // Only the last third of the name is logged. Example: a 12-character name gives 12*2/3 =
        // 8, so the last 4 characters are shown.
        String formatName = app.substring(app.length() * 2 / 3);
        MyLog.d(TAG, "register new app: **" + formatName);

        // An existing entry returns true before anything else happens, so the earlier handler and
        // position are kept.
        if (this.appList.size() > 0) {
            for (int i = 0; i < this.appList.size(); i++) {
                String curApp = (String) this.appList.get(i);
                if (curApp.equals(app)) {
                    MyLog.d(TAG, "this package has been registered");
                    return true;
                }
            }
        }

        VideoController handler = null;
        if (this.installCheckEnabled) {
            if (VideoUtils.isPackageInstalled(this.context, app)) {
                handler = new GenericVideoHandlerFactory().create(this.context);
                this.handlerMap.put(app, handler);
                handler.setPackageName(app);
                handler.setSource(targetPackage);
            }
        } else {
            handler = new GenericVideoHandlerFactory().create(this.context);
            this.handlerMap.put(app, handler);
            handler.setPackageName(app);
            handler.setSource(targetPackage);
        }

        // As in addApp, the list entry is added even when the install check prevented a handler
        // from being created.
        this.appList.add(app);
        this.appNameMap.put(app, "");
        return true;
    }

    /**
     * 名称搜索
     */
    public boolean searchByRawName(String packageName, String rawName) {
        // rawName must not be null, because it is lowercased before any check. The method returns
        // true whenever some action was taken: a pending registration, a handler command result,
        // or the install prompt.
        rawName = rawName.toLowerCase();
        MyLog.d(TAG, "searchByRawName:" + rawName);

        // First attempt: a named package that is not yet registered is tried on local ports.
        // Success registers it as pending and ends the request before any handler lookup.
        if (this.ruleEnabled) {
            // 使用规则中的备注为名称搜索
            if (!TextUtils.isEmpty(packageName) && !isRegistered(this.context, packageName)) {
                if (VideoUtils.searchOnLocalPorts(this.context, packageName, rawName)) {
                    // pending
                    addPendingApp(packageName);
                    return true;
                }
            }
        }
        // This overwrites the cached handler, possibly with null, which also affects later
        // startCurrentHandler calls.
        this.currentHandler = getHandler(packageName, rawName);
        if (this.currentHandler != null) {
            // The wait runs only when the package is not registered, which includes an empty
            // package name, and only for active handlers. An empty package sleeps 500 ms.
            // Otherwise the handler delay is used with a floor of 1000: 300 becomes 1000, 2000
            // stays 2000. The sleep blocks the calling thread.
            if (!isRegistered(this.context, packageName)) {
                try {
                    // 等待安装
                    if (this.currentHandler.isActive()) {
                        this.currentHandler.openVideo(false);
                        if (TextUtils.isEmpty(packageName)) {
                            Thread.sleep(500);
                        } else {
                            long sleep = this.currentHandler.getDelay();
                            if (sleep < 1000) {
                                sleep = 1000;
                            }
                            Thread.sleep(sleep);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // 执行handler
            return this.currentHandler.handleCommand(packageName, rawName);
        }
        // Second local-port attempt, made when no handler was found. A pending registration is
        // made only when a package name was given.
        if (this.ruleEnabled) {
            // 使用规则中的备注为名称搜索
            if (VideoUtils.searchOnLocalPorts(this.context, packageName, rawName)) {
                // pending
                if (!TextUtils.isEmpty(packageName)) {
                    addPendingApp(packageName);
                }
                return true;
            }
        }

        // Last resort: speak an apology and start the install service with the update URL. A
        // version code above 14026 uses the overload that also passes a label. Since getUpdateUrl
        // never returns empty, this branch always runs once reached.
        String updateUrl = getUpdateUrl();
        if (!TextUtils.isEmpty(updateUrl)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加电影电视剧语音功能！");
            int versionCode =
                    BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());
            if (versionCode > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, updateUrl, "下载视频软件");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context, updateUrl);
            }
            return true;
        }

        return false;
    }

    /**
     * Takes effect for ordering and the channel flag only at the next initVideoFactory call;
     * getUpdateUrl reads it immediately.
     */
    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    /**
     * 根据包名反注册
     */
    public boolean unregisterApp(String packageName) {

        // Removes the package from all three collections. Removing absent keys is harmless, so any
        // non-empty name returns true. pendingList and currentHandler are left untouched, and
        // other keys sharing the same handler instance keep it.
        MyLog.d(TAG, "unregister app:" + packageName);

        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            this.handlerMap.remove(packageName);
            this.appList.remove(packageName);
            this.appNameMap.remove(packageName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only packages that were added through addPendingApp are unregistered here; fixed
     * registrations are left alone. The name is dropped from pendingList first, so a second call
     * does nothing.
     */
    public void removePendingApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (this.pendingList.contains(packageName)) {
            this.pendingList.remove(packageName);
            unregisterApp(packageName);
        }
    }
}
