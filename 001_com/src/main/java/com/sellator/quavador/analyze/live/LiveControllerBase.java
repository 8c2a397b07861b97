/*
 * Keeps one registry of live-TV player apps, keyed by package name, and routes channel commands
 * (open, next, previous, by number or by name) to whichever app is current. initTask posts setup
 * to the main thread. There, initLiveFactory fills three parallel structures: liveAppMap of
 * LiveSource handlers, the ordered appList, and appNameMap of display names. General apps from
 * LiveConfig are appended after that. The order of appList decides fallback: when no default or
 * suggested app is installed, the first installed entry in appList is chosen. Auto-registered
 * packages are also tracked in autoAppList, so unregisterAppAuto removes just packages added that
 * way.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.live.AdFactory;
import com.android.live.AppEventHelper;
import com.android.live.AutoLiveFactory;
import com.android.live.CloudMediaLiveFactory;
import com.android.live.GeneralLiveFactory;
import com.android.live.GoldBirdLiveFactory;
import com.android.live.KkLiveFactory;
import com.android.live.LiveConfig;
import com.android.live.LiveFactory;
import com.android.live.LiveSource;
import com.android.live.LiveUtils;
import com.android.live.MiuiLiveFactory;
import com.android.live.NewAppLiveFactory;
import com.android.live.PanoramaLiveFactory;
import com.android.live.PlayerLiveFactory;
import com.android.live.VstLiveFactory;
import com.android.live.XiaojingLiveFactory;
import com.android.live.ZdLiveFactory;
import com.wellemex.api.LSAPAPI;
import com.sellator.quavador.LiveVersion;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveControllerBase {
    private static String TAG = "LiveControllerBase";
    /**
     * Lazily created by getInstance; the Context from the first call is the one every later call
     * uses.
     */
    private static LiveControllerBase instance;
    /**
     * App that channel commands go to; set by openByChannelName or lazily by openLive, and left
     * null when no app matches.
     */
    private LiveSource currentLiveApp;
    private Context appContext;
    /**
     * Package name to LiveSource handler; each register and unregister path adds to or removes
     * from this, appList and appNameMap together.
     */
    private volatile HashMap liveAppMap;
    /**
     * Ordered package list whose order sets the fallback priority in getFirstInstalledApp and the
     * order getAppList returns.
     */
    private volatile ArrayList appList;
    /**
     * Packages added by registerAutoApp after a successful channel search, so they can later be
     * dropped by unregisterAppAuto.
     */
    private ArrayList autoAppList;
    /**
     * Preferred packages pushed in by updateSuggestedAppList; consulted only when no default
     * package is stored.
     */
    private volatile ArrayList suggestedApps;
    /**
     * Package name to display name; most built-in entries map to an empty string, while
     * registerNewApp and registerGeneralLiveApps store the installed app label or, failing that,
     * the package name.
     */
    private volatile HashMap appNameMap;
    /**
     * Read only when the task posted by initTask runs, so setCustomerID must be called before that
     * task executes to have any effect.
     */
    private String customerId = null;
    private LiveControllerBase(Context context) {
        this.appContext = context;
        this.currentLiveApp = null;
        this.suggestedApps = new ArrayList();
        this.liveAppMap = new HashMap();
        this.appList = new ArrayList();
        this.autoAppList = new ArrayList();
        this.appNameMap = new HashMap();
    }

    /**
     * Resolves a LiveSource in two stages: certain channel-name markers override the package, then
     * the package is looked up in liveAppMap. If that misses and a channel name was given, it
     * falls back to the default package, then the first installed app. With an empty channel name
     * and no match it returns null. Example: package "com.example.tv" with channel "News 1" and no
     * entry for that package returns the default app's source.
     */
    private LiveSource findLiveApp(String packageName, String channelName) {
        LiveSource liveApp;
        if (!TextUtils.isEmpty(channelName) && (channelName.contains("HDP") || channelName.contains("hdp"))) {
            packageName = "com.heibaitv.player";
        } else if (!TextUtils.isEmpty(channelName) && channelName.contains("小薇直播")) {
            packageName = "com.vst.live";
        }

        liveApp = null;

        // Lookup errors are swallowed, so a failed lookup just leaves liveApp null and falls
        // through to the fallback.
        try {
            if (!TextUtils.isEmpty(packageName)) {
                liveApp = (LiveSource) this.liveAppMap.get(packageName);
            }
        } catch (Exception e) {
        }

        if (liveApp != null) {
            return liveApp;
        } else if (TextUtils.isEmpty(channelName)) {
            return null;
        } else {
            // Same fallback order as openLive: stored or suggested default first, then the first
            // installed entry of appList.
            packageName = this.getDefaultLivePackage();
            if (TextUtils.isEmpty(packageName)) {
                packageName = this.getFirstInstalledApp();
            }

            try {
                if (!TextUtils.isEmpty(packageName)) {
                    liveApp = (LiveSource) this.liveAppMap.get(packageName);
                }
            } catch (Exception e) {
            }

            return liveApp;
        }
    }

    public void nextChannel() {
        if (this.currentLiveApp != null) {
            this.currentLiveApp.next();
        }
    }

    public void openByChannelNumber(String num) {
        if (this.currentLiveApp != null) {
            this.currentLiveApp.openByNumber(num);
        }
    }

    /**
     * Opens the current app, choosing one first if none is set; once chosen it stays current for
     * later next, previous and number commands.
     */
    public void openLive() {
        if (this.currentLiveApp == null) {
            String selectedLiveApp = this.getDefaultLivePackage();
            if (TextUtils.isEmpty(selectedLiveApp)) {
                selectedLiveApp = this.getFirstInstalledApp();
            }

            if (!TextUtils.isEmpty(selectedLiveApp)) {
                // May still be null if the package is installed but was never registered in
                // liveAppMap.
                this.currentLiveApp = (LiveSource) this.liveAppMap.get(selectedLiveApp);
            }
        }

        if (this.currentLiveApp != null) {
            this.currentLiveApp.open();
        }

    }

    private void registerLiveApp(String packageName) {
        this.addLiveApp(packageName, false);
    }

    /**
     * Adds a package only if it is neither already auto-registered nor in appList, so repeated
     * successful searches in the same app create a single AutoLiveFactory handler.
     */
    private void registerAutoApp(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            if (!this.autoAppList.contains(packageName)) {
                if (!this.appList.contains(packageName)) {
                    this.autoAppList.add(packageName);
                    this.addLiveApp(packageName, false);
                }
            }
        }
    }

    public void preChannel() {
        if (this.currentLiveApp != null) {
            this.currentLiveApp.previous();
        }
    }

    /**
     * Handles a spoken channel request in three steps. Stop words send the device home. A package
     * that is given but not registered is tried with LiveUtils.searchChannel and becomes an auto
     * app if that succeeds. Otherwise the request goes to the app chosen by findLiveApp. When no
     * app is available it still returns true after sending an audio prompt, so false can only come
     * from openChannel.
     */
    public boolean openByChannelName(String packageName, String name) {
        MyLog.d(TAG, "openByChannelName:" + name);
        // Exit/end/stop words send the device home, and the request ends there.
        if (name.contains("退出") || name.contains("结束") || name.contains("停止")) {
            BaseUtils.baseLaunchHome(this.appContext);
            return true;
        }

        // checkCategory is false for unknown packages, so the search runs only for apps not yet in
        // appList; a failed search falls through to findLiveApp.
        if (!TextUtils.isEmpty(packageName) && !this.checkCategory(packageName)) {
            if (LiveUtils.searchChannel(this.appContext, packageName, name)) {
                this.registerAutoApp(packageName);
                return true;
            }
        }

        this.currentLiveApp = this.findLiveApp(packageName, name);
        if (this.currentLiveApp != null) {
            // The wait step runs only when the package is empty or unregistered, that is, when a
            // fallback app was picked rather than the requested one.
            if (!this.checkCategory(packageName)) {
                try {
                    // Apps that need it are launched first and given time to start before the
                    // channel is sent. The wait is 500 ms with no package, otherwise getDelay
                    // clamped to at least 1000 ms, so 300 becomes 1000 while 2500 stays 2500. The
                    // sleep blocks the calling thread.
                    if (this.currentLiveApp.shouldWait()) {
                        this.currentLiveApp.open();
                        if (TextUtils.isEmpty(packageName)) {
                            Thread.sleep(500L);
                        } else {
                            long delay = this.currentLiveApp.getDelay();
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

            return this.currentLiveApp.openChannel(packageName, name);
        } else {
            // No app could be resolved, so an audio prompt is played instead and the request
            // counts as handled.
            WordsUtils.sendAudioFileToSynthesizerService(this.appContext, "vf_no_live_tv_available_cn.mp3");
            return true;
        }
    }

    /**
     * Opens the first entry of data whose flag value has the 4 bit set. HashMap order is
     * unspecified, so when several channels are flagged, which one wins is not fixed. It falls
     * back to name when data is null or empty or has no flagged entry. Example: {"A":1,"B":5}
     * selects B, since 5 & 4 = 4 while 1 & 4 = 0.
     */
    public boolean openByChannelName(String packageName, HashMap<String, Long> data, String name) {
        if (data != null && !data.isEmpty()) {
            String channelName = "";
            Iterator iterator = data.entrySet().iterator();

            // take the first channel whose flags have bit 4 set
            while (iterator.hasNext()) {
                Object entry = iterator.next();
                String channel = (String) ((Map.Entry) entry).getKey();
                Long cat = (Long) data.get(channel);
                if ((cat & 4L) > 0L) {
                    channelName = channel;
                    break;
                }
            }

            if (!TextUtils.isEmpty(channelName)) {
                return this.openByChannelName(packageName, channelName);
            } else {
                return this.openByChannelName(packageName, name);
            }
        } else {
            return this.openByChannelName(packageName, name);
        }
    }

    /**
     * True only if an app has been chosen as current and that source reports itself available.
     */
    public boolean hasLiveApp(String name) {
        return this.currentLiveApp != null ? this.currentLiveApp.isAvailable() : false;
    }

    /**
     * An unknown package gives a null source, whose refresh throws; that is caught and logged like
     * any other failure.
     */
    public void updateLiveData(String packageName) {
        try {
            LiveSource liveApp = (LiveSource) this.liveAppMap.get(packageName);
            liveApp.refresh(true);
        } catch (Exception e) {
            MyLog.d(TAG, "update live data exception," + packageName);
        }

    }

    /**
     * Rebuilds the registry from scratch: all five collections are cleared, then handlers are
     * added in a fixed order that becomes the appList fallback priority. An empty customerId is
     * replaced by the device channel ID, and a few specific IDs move packages to the front of
     * appList. Until this runs every lookup misses, which is why initTask runs it first.
     */
    public void initLiveFactory(Context context, String customerId) {
        MyLog.d(TAG, "initLiveFactory," + customerId);
        this.suggestedApps.clear();
        this.liveAppMap.clear();
        this.appList.clear();
        this.autoAppList.clear();
        this.appNameMap.clear();
        String cid = BaseUtils.getChannelID(this.appContext);
        if (TextUtils.isEmpty(customerId)) {
            customerId = cid;
        }

        // Built-in handlers are registered directly with their own factory; registerLiveApp
        // entries instead get a generic AutoLiveFactory handler through addLiveApp.
        LiveSource quavador = (new ZdLiveFactory()).create(context);
        this.liveAppMap.put("com.live.zd", quavador);
        this.appList.add("com.live.zd");
        this.appNameMap.put("com.live.zd", "");
        LiveSource vstNew = (new VstLiveFactory()).create(context);
        this.liveAppMap.put("com.vst.live", vstNew);
        this.appList.add("com.vst.live");
        this.appNameMap.put("com.vst.live", "");
        this.registerLiveApp("com.itv.live");
        this.registerLiveApp("com.audiovisual.live");
        this.registerLiveApp("com.premium.acme");
        this.registerLiveApp("com.yuansu.rjys.live");
        this.registerLiveApp("com.qy.file.brower.app");
        LiveSource miui = (new MiuiLiveFactory()).create(context);
        this.liveAppMap.put("com.system.miui.cool.iptv", miui);
        this.appList.add("com.system.miui.cool.iptv");
        this.appNameMap.put("com.system.miui.cool.iptv", "");
        // The same factory type serves two packages, so setPackageName tells each instance which
        // app it drives.
        LiveSource dsj = (new AdFactory()).create(context);
        dsj.setPackageName("com.jerry.live.dszb.dsj");
        this.liveAppMap.put("com.jerry.live.dszb.dsj", dsj);
        this.appList.add("com.jerry.live.dszb.dsj");
        this.appNameMap.put("com.jerry.live.dszb.dsj", "");
        LiveSource live = (new AdFactory()).create(context);
        live.setPackageName("com.jerry.live.pro");
        this.liveAppMap.put("com.jerry.live.pro", live);
        this.appList.add("com.jerry.live.pro");
        this.appNameMap.put("com.jerry.live.pro", "");
        LiveSource heibai = (new PlayerLiveFactory()).create(context);
        this.liveAppMap.put("com.heibaitv.player", heibai);
        this.appList.add("com.heibaitv.player");
        this.appNameMap.put("com.heibaitv.player", "");
        LiveSource dz = (new PlayerLiveFactory()).create(context);
        dz.setPackageName("com.dazzle.tv");
        this.liveAppMap.put("com.dazzle.tv", dz);
        this.appList.add("com.dazzle.tv");
        this.appNameMap.put("com.dazzle.tv", "");
        this.registerLiveApp("com.xiaojie.tv");
        this.registerLiveApp("com.kukantv");
        this.registerLiveApp("com.fengyun.live");
        LiveSource xj = (new XiaojingLiveFactory()).create(context);
        this.liveAppMap.put("com.xiaojing.tv", xj);
        this.appList.add("com.xiaojing.tv");
        this.appNameMap.put("com.xiaojing.tv", "");
        LiveSource qc = (new LiveFactory()).createLive(context);
        this.liveAppMap.put("com.qclive.tv", qc);
        this.appList.add("com.qclive.tv");
        this.appNameMap.put("com.qclive.tv", "");
        // Put in the map before its list position is decided: for two customer IDs it goes to
        // index 0, giving it top fallback priority, otherwise it is appended.
        LiveSource media = (new CloudMediaLiveFactory()).create(context);
        this.liveAppMap.put("com.cloudmedia.videoplayer", media);
        this.appNameMap.put("com.cloudmedia.videoplayer", "");
        if (!customerId.equals("080087") && !customerId.equals("080081")) {
            this.appList.add("com.cloudmedia.videoplayer");
        } else {
            this.appList.add(0, "com.cloudmedia.videoplayer");
        }

        LiveSource kk = (new KkLiveFactory()).create(context);
        this.liveAppMap.put("com.qy.kktv", kk);
        this.appList.add("com.qy.kktv");
        // These two carry non-empty display names, unlike most built-ins.
        this.appNameMap.put("com.qy.kktv", "MiaoKan TV");
        LiveSource sn = (new GoldBirdLiveFactory()).create(context);
        this.liveAppMap.put("com.system.tcl.gold.bird.tv", sn);
        this.appList.add("com.system.tcl.gold.bird.tv");
        this.appNameMap.put("com.system.tcl.gold.bird.tv", "ShenNiao TV");
        // For one customer ID this package goes to the head of appList via first=true; otherwise
        // it is appended like other auto apps.
        if (customerId.equals("080193")) {
            this.addLiveApp("com.kklive.sun", true);
        } else {
            this.registerLiveApp("com.kklive.sun");
        }

        // Registered here only if already installed when this method runs.
        if (BaseUtils.checkPackageInstalled(this.appContext, "com.panora.vision_system")) {
            LiveSource p = (new PanoramaLiveFactory()).create(context);
            this.liveAppMap.put("com.panora.vision_system", p);
            this.appList.add("com.panora.vision_system");
            this.appNameMap.put("com.panora.vision_system", "");
        }

        // Adds packages LiveUtils reports as type 1; those already in appList are skipped by
        // addLiveApp.
        this.registerSystemLiveApps();
    }

    /**
     * Skipped for one customer ID; any exception from event reporting or SDK init is swallowed
     * without logging.
     */
    private void initAd(String customerId) {
        MyLog.d(TAG, "ad init");

        try {
            if (!TextUtils.isEmpty(customerId) && customerId.equals("080220")) {
                MyLog.d(TAG, "ad ignore");
                return;
            }

            AppEventHelper.reportEvent(this.appContext, "YOUR_AD_APP_ID");
            LSAPAPI.InitASCHLone(this.appContext);
        } catch (Exception e) {
        }

    }

    /**
     * Returns the live map itself, not a copy, so callers see later registrations and removals.
     */
    public HashMap<String, String> getAppListMap() {
        MyLog.d(TAG, "getAppListMap");
        return this.appNameMap;
    }

    /**
     * Filters appList down to installed packages, keeping appList order; a new list is built on
     * every call.
     */
    public ArrayList<String> getAppList() {
        MyLog.d(TAG, "getAppList");
        ArrayList apps = new ArrayList();

        for (int i = 0; i < this.appList.size(); ++i) {
            String packname = (String) this.appList.get(i);
            if (BaseUtils.checkPackageInstalled(this.appContext, packname)) {
                apps.add(packname);
            }
        }

        return apps;
    }

    public static LiveControllerBase getInstance(Context context) {
        if (instance == null) {
            instance = new LiveControllerBase(context);
        }

        return instance;
    }

    /**
     * Takes effect only if called before the task posted by initTask runs, since that is where the
     * ID is read.
     */
    public void setCustomerID(String cid) {
        this.customerId = cid;
    }

    /**
     * Setup order matters: the registry is built, LiveConfig is initialized, general apps from its
     * data list are appended after the built-ins, then the ad step runs. The work runs later on
     * the main thread, so the registry stays empty until the posted task executes.
     */
    public void initTask() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    MyLog.d(TAG, "init task");
                    LiveControllerBase.this.initLiveFactory(LiveControllerBase.this.appContext, LiveControllerBase.this.customerId);
                    LiveConfig.getInstance(LiveControllerBase.this.appContext).initialize();
                    LiveControllerBase.this.loadGeneralLiveApps();
                    LiveControllerBase.this.initAd(LiveControllerBase.this.customerId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the list contents with data in order; a null data throws after the clear, leaving
     * the list empty.
     */
    public void updateSuggestedAppList(ArrayList<String> data) {
        try {
            this.suggestedApps.clear();

            for (int i = 0; i < data.size(); ++i) {
                String suggest = (String) data.get(i);
                this.suggestedApps.add(suggest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes each installed package in appList order; a failure for one package does not stop
     * the rest.
     */
    public void updateAllLiveData() {
        for (int i = 0; i < this.appList.size(); ++i) {
            try {
                String packageName = (String) this.appList.get(i);
                if (!TextUtils.isEmpty(packageName) && BaseUtils.checkPackageInstalled(this.appContext, packageName)) {
                    this.updateLiveData(packageName);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks appList in order and returns the first installed package, or null if the list is empty
     * or nothing in it is installed.
     */
    private String getFirstInstalledApp() {
        String app = null;
        if (this.appList != null && !this.appList.isEmpty()) {
            for (int i = 0; i < this.appList.size(); ++i) {
                String packageName = (String) this.appList.get(i);
                if (BaseUtils.checkPackageInstalled(this.appContext, packageName)) {
                    app = packageName;
                    break;
                }
            }

            MyLog.d(TAG, "got installed:" + app);
            return app;
        } else {
            return app;
        }
    }

    /**
     * Errors from the type query or the loop are swallowed, keeping whatever was registered before
     * the error.
     */
    private void registerSystemLiveApps() {
        try {
            List packages = LiveUtils.getAppsByType(this.appContext, 1);
            if (packages == null || packages.isEmpty()) {
                MyLog.d(TAG, "no app :1");
                return;
            }

            for (int i = 0; i < packages.size(); ++i) {
                String packageName = (String) packages.get(i);
                this.registerLiveApp(packageName);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Registers a generic AutoLiveFactory handler unless the package is already in appList, so
     * this call never replaces an existing handler; first=true inserts at index 0 for top fallback
     * priority.
     */
    private void addLiveApp(String packageName, boolean first) {
        if (!this.appList.contains(packageName)) {
            // Logs only the second half of the name: "com.example.tv" has 14 chars, so logging
            // starts at index 7 and shows "mple.tv".
            MyLog.d(TAG, "register app: **" + packageName.substring(packageName.length() / 2));
            LiveSource api = (new AutoLiveFactory()).create(this.appContext);
            api.setPackageName(packageName);
            this.liveAppMap.put(packageName, api);
            if (first) {
                this.appList.add(0, packageName);
            } else {
                this.appList.add(packageName);
            }

            this.appNameMap.put(packageName, "");
        }
    }

    /**
     * Reads the stored default package, using the AppTypeInfo default if unset; if that is empty,
     * it takes the first installed suggested app. The result is returned only if installed, so a
     * stored but uninstalled default yields null and callers fall back to getFirstInstalledApp.
     */
    private String getDefaultLivePackage() {
        SharedPrefsCtl sp = new SharedPrefsCtl("com.sellator.quavador.setting");
        String selectedLiveApp = sp.load(this.appContext, "defaultPackageLive", AppTypeInfo.DEFAULT_PACKAGE_LIVE);
        if (TextUtils.isEmpty(selectedLiveApp) && this.suggestedApps != null) {
            for (int i = 0; i < this.suggestedApps.size(); ++i) {
                String suggestedApp = (String) this.suggestedApps.get(i);
                if (BaseUtils.checkPackageInstalled(this.appContext, suggestedApp)) {
                    selectedLiveApp = suggestedApp;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(selectedLiveApp)) {
            return null;
        } else {
            return !BaseUtils.checkPackageInstalled(this.appContext, selectedLiveApp) ? null : selectedLiveApp;
        }
    }

    /**
     * Removes a package only if registerAutoApp added it; built-in and other entries are left
     * alone.
     */
    public void unregisterAppAuto(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            if (this.autoAppList.contains(packageName)) {
                this.autoAppList.remove(packageName);
                this.unregisterApp(packageName);
            }
        }
    }

    /**
     * Removes the package from the map, list and name map together, and returns true even when it
     * was not registered.
     */
    public boolean unregisterApp(String app) {
        MyLog.d(TAG, "unregister app:" + app);
        if (TextUtils.isEmpty(app)) {
            return false;
        } else {
            try {
                this.liveAppMap.remove(app);
                this.appList.remove(app);
                this.appNameMap.remove(app);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns false for an empty or uninstalled package, and true without changes if it is already
     * in appList. Otherwise it appends a NewAppLiveFactory handler, labelled with the installed
     * app name or the package name when none is found, and stores info on it.
     */
    public boolean registerNewApp(String packageName, String info) {
        MyLog.d(TAG, "register new app live:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else if (!BaseUtils.checkPackageInstalled(this.appContext, packageName)) {
            return false;
        } else {
            for (int i = 0; i < this.appList.size(); ++i) {
                String pkg = (String) this.appList.get(i);
                if (pkg.equals(packageName)) {
                    MyLog.d(TAG, "this package has been registered, " + packageName);
                    return true;
                }
            }

            String name = BaseUtils.getApplicationNameByPackageName(this.appContext, packageName);
            if (TextUtils.isEmpty(name)) {
                name = packageName;
            }

            LiveSource newApp = (new NewAppLiveFactory()).create(this.appContext);
            this.liveAppMap.put(packageName, newApp);
            this.appList.add(packageName);
            this.appNameMap.put(packageName, name);
            newApp.setPackageName(packageName);
            newApp.setInfo(info);
            MyLog.d(TAG, "register new app, **" + packageName.substring(packageName.length() / 2));
            return true;
        }
    }

    /**
     * Called by initTask right after LiveConfig.initialize(), so the data list is read from an
     * initialized config.
     */
    private void loadGeneralLiveApps() {
        LiveConfig liveConfig = LiveConfig.getInstance(this.appContext);
        this.registerGeneralLiveApps(liveConfig.getLiveDataList());
    }

    /**
     * Appends a GeneralLiveFactory handler for each item whose package is non-empty and not yet in
     * appList. A failing item is skipped without stopping the loop, and null or empty input only
     * logs.
     */
    public void registerGeneralLiveApps(ArrayList<LiveDataInfo> items) {
        if (items != null && items.size() != 0) {
            for (int i = 0; i < items.size(); ++i) {
                try {
                    LiveDataInfo info = (LiveDataInfo) items.get(i);
                    String packageName = info.packageName;
                    if (!TextUtils.isEmpty(packageName) && !this.appList.contains(packageName)) {
                        String name = BaseUtils.getApplicationNameByPackageName(this.appContext, packageName);
                        if (TextUtils.isEmpty(name)) {
                            name = packageName;
                        }

                        LiveSource newApp = (new GeneralLiveFactory()).create(this.appContext);
                        this.liveAppMap.put(packageName, newApp);
                        this.appList.add(packageName);
                        this.appNameMap.put(packageName, name);
                        newApp.setPackageName(packageName);
                        newApp.setLiveDataInfo(info);
                        MyLog.d(TAG, "register general app, **" + packageName.substring(packageName.length() / 2));
                    }
                } catch (Exception e) {
                }
            }
        } else {
            MyLog.d(TAG, "no general live");
        }

    }

    /**
     * True only when category exactly equals a package in appList; openByChannelName uses this to
     * tell registered packages from unknown ones.
     */
    public boolean checkCategory(String category) {
        if (!TextUtils.isEmpty(category) && this.appList != null) {
            try {
                for (int i = 0; i < this.appList.size(); ++i) {
                    String app = (String) this.appList.get(i);
                    if (!TextUtils.isEmpty(app) && app.equals(category)) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Both getters return the constants from LiveVersion.
     */
    public int getMinAISdk() {
        return LiveVersion.MIN_AI_SDK;
    }

    public int getVersion() {
        return LiveVersion.VERSION;
    }
}
