/*
 * Keeps one shared registry of live-TV player packages and the LiveChannelHandler that drives
 * each, and routes channel-open requests to one of them. initLiveFactory or
 * initLiveFactoryByChannel must run first: it clears every collection, then fills
 * registeredPackages in priority order, appMap with handlers and appListMap with display names.
 * Later calls add entries (registerNewApp, registerGeneralApps, the pending packages from
 * openByChannelName) or remove them (unregisterApp, cancelPendingApp). openByChannelName resolves
 * a handler through findApp, which falls back to the configured or suggested default package and
 * then to the first installed registered package, and keeps it in currentApp for openLive.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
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

public class LiveAppRegistry {
    private static LiveAppRegistry instance;
    private static String tag = "LiveControllerBase";

    private Context context;
    /**
     * Last handler chosen by openByChannelName or openLive; openLive only looks up a new one while
     * this is null.
     */
    private LiveChannelHandler currentApp;

    /**
     * Ordered fallback list that getDefaultPackage reads only when no default package is
     * configured; its contents are replaced by updateSuggestedAppList.
     */
    private volatile ArrayList suggestedPackages;

    /**
     * Package name to LiveChannelHandler. A registered package can have no entry here when newSdk
     * is true and the package was not installed when it was registered.
     */
    private volatile HashMap appMap;
    /**
     * Package name to display name; the value is an empty string except where registerGeneralApps
     * resolved an application name. Its keys follow registeredPackages.
     */
    private volatile HashMap appListMap;
    /**
     * Ordered package names; index 0 has the highest priority when getInstalledPackage picks a
     * fallback.
     */
    private volatile ArrayList registeredPackages;

    /**
     * Packages that LiveUtils.openChannel opened before they were registered; only these can be
     * dropped again by cancelPendingApp.
     */
    private ArrayList pendingPackages;
    private String customerId = null;
    private boolean newSdk = false;

    private LiveAppRegistry(Context context) {
        this.context = context;
        currentApp = null;
        suggestedPackages = new ArrayList();
        appMap = new HashMap();
        registeredPackages = new ArrayList();
        pendingPackages = new ArrayList();
        appListMap = new HashMap();

        // When this app's own version code reaches the threshold, newSdk turns on install checks:
        // handlers are then created only for packages installed at registration time, although the
        // package names are still registered.
        int version = BaseUtils.getPackageVersionCode(this.context,
                this.context.getPackageName());

        if (version >= 14306) {
            newSdk = true;
        }
    }

    /**
     * Lazily created singleton; the context from the first call is kept and contexts passed later
     * are ignored.
     */
    public static LiveAppRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new LiveAppRegistry(context);
        }
        return instance;
    }

    /**
     * Returns the configured default live package, or, if none is configured, the first installed
     * entry of suggestedPackages; null when nothing qualifies.
     */
    private String getDefaultPackage() {
        String pkg = null;
        SharedPrefsCtl prefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String strCfgPkg = prefsCtl.load(context,
                "defaultPackageLive", AppTypeInfo.DEFAULT_PACKAGE_LIVE);
        if (TextUtils.isEmpty(strCfgPkg) && suggestedPackages != null) {
            for (int i = 0; i < suggestedPackages.size(); ++i) {
                String strPkg = (String) suggestedPackages.get(i);
                if (LiveUtils.isAppInstalled(this.context, strPkg)) {
                    pkg = strPkg;
                    break;
                }
            }
        } else {
            pkg = strCfgPkg;
        }

        if (TextUtils.isEmpty(pkg)) {
            return null;
        }

        // The install check also covers a configured value, so a configured but uninstalled
        // package gives null and callers fall back to getInstalledPackage.
        if (!LiveUtils.isAppInstalled(this.context, pkg)) {
            return null;
        } else {
            return pkg;
        }
    }

    /**
     * Scans registeredPackages in priority order and returns the first installed one, or null for
     * an empty list or when none is installed.
     */
    private String getInstalledPackage() {
        String pkg = null;
        if (this.registeredPackages == null || this.registeredPackages.isEmpty()) {
            return pkg;
        }

        for (int i = 0; i < this.registeredPackages.size(); ++i) {
            String strPkg = (String) this.registeredPackages.get(i);
            if (LiveUtils.isAppInstalled(this.context, strPkg)) {
                pkg = strPkg;
                break;
            }
        }

        MyLog.d(tag, "got installed:" + pkg);
        return pkg;
    }

    /**
     * Looks up pkg in appMap first. Only when that misses and channel text is present does it fall
     * back to the default package, then to the first installed registered package, returning that
     * package's handler or null.
     */
    private LiveChannelHandler findApp(String pkg, String ch) {
        LiveChannelHandler handler = null;
        try {
            if (!TextUtils.isEmpty(pkg)) {
                handler = (LiveChannelHandler) this.appMap.get(pkg);
            }
        } catch (Exception e) {
            handler = null;
        }

        if (null != handler) {
            return handler;
        }

        // Without channel text there is no fallback, so an unknown or empty pkg gives null.
        if (TextUtils.isEmpty(ch)) {
            return null;
        }

        //find default app
        String strDefaultPackageName = getDefaultPackage();
        if (TextUtils.isEmpty(strDefaultPackageName)) {
            //get first installed valid app
            strDefaultPackageName = getInstalledPackage();
        }

        try {
            if (!TextUtils.isEmpty(strDefaultPackageName)) {
                handler = (LiveChannelHandler) this.appMap.get(strDefaultPackageName);
            }
        } catch (Exception e) {
            ;
        }

        return handler;
    }

    /**
     * Registers pkg once; a repeat call changes nothing. isDefault inserts at index 0, so after
     * adding "a" and "b" normally and then "c" as default the order is c, a, b, and "c" wins the
     * getInstalledPackage fallback.
     */
    private void addApp(String pkg, boolean isDefault) {
        if (!this.registeredPackages.contains(pkg)) {
            if (!this.newSdk || LiveUtils.isAppInstalled(this.context, pkg)) {
                BaseLiveApp baseLiveApp = new BaseLiveApp();
                LiveChannelHandler handler = baseLiveApp.create(this.context);
                handler.setPackageName(pkg);
                appMap.put(pkg, handler);
            }

            if (isDefault) {
                this.registeredPackages.add(0, pkg);
            } else {
                this.registeredPackages.add(pkg);
            }

            this.appListMap.put(pkg, "");
        }
    }

    /**
     * Records pkg as pending and registers it, skipping empty, already pending or already
     * registered names so cancelPendingApp never removes a package that was registered another
     * way.
     */
    private void addPendingPackage(String pkg) {
        if (!TextUtils.isEmpty(pkg) && !this.pendingPackages.contains(pkg) && !this.registeredPackages.contains(pkg)) {
            this.pendingPackages.add(pkg);
            addApp(pkg, false);
        }
    }

    private void addPackage(String strPackageName) {
        addApp(strPackageName, false);
    }

    /**
     * Appends every package returned by LiveUtils.getPackageList (called with argument 1) through
     * addPackage, so names already registered keep their earlier position; any exception stops the
     * scan silently.
     */
    private void registerInstalledApps() {
        try {
            List packageList = LiveUtils.getPackageList(this.context, 1);
            if (packageList != null && !packageList.isEmpty()) {
                for (int i = 0; i < packageList.size(); i++) {
                    String packageName = (String) packageList.get(i);
                    addPackage(packageName);
                }
                return;
            } else {
                MyLog.d(tag, "no app :" + 1);
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A package already present returns true without change. Otherwise it appends pkg, and creates
     * a DefaultLiveApp handler carrying the given application name when the newSdk install rule
     * allows it.
     */
    private boolean registerApp(String pkg, String name, boolean isDefault) {
        // Only the last third of the name is logged: a 12-character name gives substring(8), its
        // last 4 characters.
        MyLog.d(tag, "register new app: **" + pkg.substring(pkg.length() * 2 / 3));
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String strRegisteredPkg = (String) this.registeredPackages.get(i);
            if (strRegisteredPkg.equals(pkg)) {
                MyLog.d(tag, "this package has been registered");
                return true;
            }
        }

        if (!this.newSdk || LiveUtils.isAppInstalled(this.context, pkg)) {
            DefaultLiveApp defaultLiveApp = new DefaultLiveApp();
            LiveChannelHandler handler = defaultLiveApp.create(this.context);
            this.appMap.put(pkg, handler);
            handler.setPackageName(pkg);
            handler.setApplicationName(name);
        }

        this.registeredPackages.add(pkg);
        this.appListMap.put(pkg, "");
        return true;
    }

    /**
     * Linear scan of registeredPackages; an empty pkg or any exception during the scan gives
     * false.
     */
    public boolean isRegistered(String pkg) {
        if (!TextUtils.isEmpty(pkg) && this.registeredPackages != null) {
            try {
                for (int i = 0; i < this.registeredPackages.size(); i++) {
                    String packageName = (String) this.registeredPackages.get(i);
                    if (!TextUtils.isEmpty(packageName) && packageName.equals(pkg)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns a new list of the registered packages that are installed at call time, kept in
     * priority order.
     */
    public ArrayList getAppList() {
        MyLog.d(tag, "getAppList");
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String packageName = (String) this.registeredPackages.get(i);
            if (LiveUtils.isAppInstalled(this.context, packageName)) {
                arrayList.add(packageName);
            }
        }
        return arrayList;
    }

    /**
     * Returns the registry's own map, so callers see later changes and their edits change the
     * registry.
     */
    public HashMap getAppListMap() {
        MyLog.d(tag, "getAppListMap");
        return this.appListMap;
    }

    /**
     * Same as initLiveFactoryByChannel with no default app.
     */
    public void initLiveFactory(Context context, String cid) {
        initLiveFactoryByChannel(context, cid, null);
    }

    /**
     * Rebuilds the registry from scratch. Insertion order here is the fallback priority, and a few
     * channel IDs move one package to the front.
     */
    public void initLiveFactoryByChannel(Context context, String cid, String defapp) {
        MyLog.d(tag, "initLiveFactory," + cid);
        // Clearing first means packages added earlier through registerNewApp, registerGeneralApps
        // or pending opens are dropped by every re-initialisation.
        this.suggestedPackages.clear();
        this.appMap.clear();
        this.registeredPackages.clear();
        this.pendingPackages.clear();
        this.appListMap.clear();

        String mcid = BaseUtils.getChannelID(this.context);
        // An empty cid is replaced by the device channel ID before the channel-specific ordering
        // checks below.
        if (TextUtils.isEmpty(cid)) {
            cid = mcid;
        }

        String freebox = "tv.huan.broadbandbox";
        int tvboxsdk = 14130;
        int version = BaseUtils.getPackageVersionCode(this.context,
                this.context.getPackageName());
        // This first package is gated on a separate version threshold and on being installed;
        // unlike most below, it is not registered at all otherwise.
        if (version >= tvboxsdk && LiveUtils.isAppInstalled(context, freebox)) {
            BroadbandBoxLiveApp tvBoxshuma = new BroadbandBoxLiveApp();
            LiveChannelHandler handler = tvBoxshuma.create(context);
            appMap.put(freebox, handler);
            this.registeredPackages.add(freebox);
            appListMap.put(freebox, "");
        }

        // Repeated pattern: the handler is created only under the newSdk install rule, but the
        // name is always registered, so findApp can return null for a registered but uninstalled
        // package.
        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.cm.live")) {
            GenericLiveApp cmLiveApp = new GenericLiveApp();
            LiveChannelHandler handler = cmLiveApp.create(context);
            handler.setPackageName("com.cm.live");
            appMap.put("com.cm.live", handler);
        }
        // These direct adds do not check for duplicates, unlike addApp and registerApp.
        this.registeredPackages.add("com.cm.live");
        this.appListMap.put("com.cm.live", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.jd.live")) {
            LiveHandlerFactory2 inStance2 = new LiveHandlerFactory2();
            LiveChannelHandler handler = inStance2.createHandler(context);
            handler.setPackageName("com.jd.live");
            appMap.put("com.jd.live", handler);
        }
        this.registeredPackages.add("com.jd.live");
        this.appListMap.put("com.jd.live", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.live.zd")) {
            GenericLiveApp stvlivepkg = new GenericLiveApp();
            LiveChannelHandler handler = stvlivepkg.create(context);
            handler.setPackageName("com.live.zd");
            appMap.put("com.live.zd", handler);
        }
        this.registeredPackages.add("com.live.zd");
        this.appListMap.put("com.live.zd", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.vst.live")) {
            GenericLiveApp vstLiveApp = new GenericLiveApp();
            LiveChannelHandler handler = vstLiveApp.create(context);
            handler.setPackageName("com.vst.live");
            appMap.put("com.vst.live", handler);
        }
        this.registeredPackages.add("com.vst.live");
        this.appListMap.put("com.vst.live", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.system.miui.cool.iptv")) {
            LiveHandlerFactory siFactory = new LiveHandlerFactory();
            LiveChannelHandler handler = siFactory.createLiveHandler(context);
            appMap.put("com.system.miui.cool.iptv", handler);
        }
        this.registeredPackages.add("com.system.miui.cool.iptv");
        this.appListMap.put("com.system.miui.cool.iptv", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.jerry.live.dszb.dsj")) {
            JerryLiveApp jerryLiveApp = new JerryLiveApp();
            LiveChannelHandler handler = jerryLiveApp.create(context);
            handler.setPackageName("com.jerry.live.dszb.dsj");
            appMap.put("com.jerry.live.dszb.dsj", handler);
        }
        this.registeredPackages.add("com.jerry.live.dszb.dsj");
        this.appListMap.put("com.jerry.live.dszb.dsj", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.jerry.live.pro")) {
            JerryLiveApp jerryLiveApp = new JerryLiveApp();
            LiveChannelHandler handler = jerryLiveApp.create(context);
            handler.setPackageName("com.jerry.live.pro");
            appMap.put("com.jerry.live.pro", handler);
        }
        this.registeredPackages.add("com.jerry.live.pro");
        this.appListMap.put("com.jerry.live.pro", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "bukatv.com")) {
            BukaLiveApp buka01LiveApp = new BukaLiveApp();
            LiveChannelHandler handler = buka01LiveApp.create(context);
            handler.setPackageName("bukatv.com");
            appMap.put("bukatv.com", handler);
        }
        this.registeredPackages.add("bukatv.com");
        this.appListMap.put("bukatv.com", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.heibaitv.player")) {
            BukaLiveApp buka02LiveApp = new BukaLiveApp();
            LiveChannelHandler handler = buka02LiveApp.create(context);
            appMap.put("com.heibaitv.player", handler);
        }
        this.registeredPackages.add("com.heibaitv.player");
        this.appListMap.put("com.heibaitv.player", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.dazzle.tv")) {
            BukaLiveApp buka03LiveApp = new BukaLiveApp();
            LiveChannelHandler handler = buka03LiveApp.create(context);
            handler.setPackageName("com.dazzle.tv");
            appMap.put("com.dazzle.tv", handler);
        }
        this.registeredPackages.add("com.dazzle.tv");
        this.appListMap.put("com.dazzle.tv", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.tv.qx")) {
            QxLiveApp qxLiveApp = new QxLiveApp();
            LiveChannelHandler handler = qxLiveApp.create(context);
            appMap.put("com.tv.qx", handler);
        }
        this.registeredPackages.add("com.tv.qx");
        this.appListMap.put("com.tv.qx", "");

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.qclive.tv")) {
            QclLiveApp qclLiveApp = new QclLiveApp();
            LiveChannelHandler handler = qclLiveApp.create(context);
            appMap.put("com.qclive.tv", handler);
        }
        this.registeredPackages.add("com.qclive.tv");
        this.appListMap.put("com.qclive.tv", "");

        // put first for some channels, otherwise append
        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.cloudmedia.videoplayer")) {
            CloudMediaLiveApp cloudMediaLiveApp = new CloudMediaLiveApp();
            LiveChannelHandler handler = cloudMediaLiveApp.create(context);
            appMap.put("com.cloudmedia.videoplayer", handler);
        }
        this.appListMap.put("com.cloudmedia.videoplayer", "");
        // For these two channel IDs the package goes to index 0, ahead of everything registered
        // above; otherwise it is appended.
        if (cid.equals("080087") || cid.equals("080081")) {
            this.registeredPackages.add(0, "com.cloudmedia.videoplayer");
        }
        else {
            this.registeredPackages.add("com.cloudmedia.videoplayer");
        }

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.system.tcl.gold.bird.tv")) {
            TclGoldBirdLiveApp hisenseLiveApp = new TclGoldBirdLiveApp();
            LiveChannelHandler handler = hisenseLiveApp.create(context);
            appMap.put("com.system.tcl.gold.bird.tv", handler);
        }
        this.registeredPackages.add("com.system.tcl.gold.bird.tv");
        this.appListMap.put("com.system.tcl.gold.bird.tv", "");

        // For this channel ID addApp inserts the package at index 0, ahead even of the package
        // that may have been moved to the front above.
        if (cid.equals("080193")) {
            addApp("com.kklive.sun", true);
        } else {
            addApp("com.kklive.sun", false);
        }

        // Registered only when installed, whatever newSdk is.
        if (LiveUtils.isAppInstalled(this.context, "com.panora.vision_system")) {
            CgvsLiveApp cgvsLiveApp = new CgvsLiveApp();
            LiveChannelHandler handler = cgvsLiveApp.create(context);
            appMap.put("com.panora.vision_system", handler);
            registeredPackages.add("com.panora.vision_system");
            appListMap.put("com.panora.vision_system", "");
        }

        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.qy.kktv")) {
            KktvLiveApp kkanliveLiveApp = new KktvLiveApp();
            LiveChannelHandler handler = kkanliveLiveApp.create(context);
            appMap.put("com.qy.kktv", handler);
        }
        this.registeredPackages.add("com.qy.kktv");
        this.appListMap.put("com.qy.kktv", "");

        // Goes through registerApp, so the handler is a DefaultLiveApp with a null application
        // name.
        registerNewApp("com.chenfengtv.tvbox", null);

        // Each addApp call skips names already registered and appends otherwise.
        addApp("com.itv.live", false);

        addApp("com.audiovisual.live", false);

        addApp("com.premium.acme", false);

        addApp("com.yuansu.rjys.live", false);

        addApp("com.qy.file.brower.app", false);

        addApp("com.xiaojie.tv", false);

        addApp("com.kukantv", false);

        addApp("com.fengyun.live", false);

        //register all installed apps as last choice
        registerInstalledApps();

        // Appended after the installed-app scan, so it sits last in priority order.
        if (!this.newSdk || LiveUtils.isAppInstalled(context, "com.newtv.cboxtv")) {
            CboxLiveApp derLiveAppUtil = new CboxLiveApp();
            LiveChannelHandler handler = derLiveAppUtil.create(context);
            appMap.put("com.newtv.cboxtv", handler);
        }
        this.registeredPackages.add("com.newtv.cboxtv");
        this.appListMap.put("com.newtv.cboxtv", "");
    }

    /**
     * Opens a channel by name and normally returns true; only a handler's open result can give
     * false.
     */
    public boolean openByChannelName(String pkg, String channel) {
        MyLog.d(tag, "openByChannelName:" + channel);
        // Channel text containing any of the three quit words sends the device to the home screen
        // instead of opening anything.
        if (channel.contains("退出") || channel.contains("结束") || channel.contains("停止")) {
            BaseUtils.baseLaunchHome(this.context);
            return true;
        }

        // An unregistered pkg is first tried directly; if LiveUtils.openChannel succeeds it is
        // remembered as pending so cancelPendingApp can drop it later.
        if (!TextUtils.isEmpty(pkg) && !this.isRegistered(pkg) && LiveUtils.openChannel(this.context, pkg, channel)) {
            this.addPendingPackage(pkg);
            return true;
        } else {
            currentApp = this.findApp(pkg, channel);
            if (null != currentApp) {
                try {
                    // The prepare-and-wait step runs only for an unregistered or empty pkg whose
                    // handler reports ready. The wait is 500 ms for an empty pkg, otherwise
                    // getDelay with a 1000 ms floor: a delay of 300 waits 1000, a delay of 2500
                    // waits 2500.
                    if (!this.isRegistered(pkg) && currentApp.isReady()) {
                        currentApp.prepare();
                        if (TextUtils.isEmpty(pkg)) {
                            Thread.sleep(500L);
                        } else {
                            long wt = currentApp.getDelay();
                            if (wt < 1000L) {
                                wt = 1000L;
                            }
                            Thread.sleep(wt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The handler still opens the channel after an exception in the preparation step,
                // because the catch only logs it.
                return currentApp.open(pkg, channel);
            }

            // No handler was found, so an audio prompt is sent to the synthesizer service and the
            // call still returns true.
            WordsUtils.sendAudioFileToSynthesizerService(this.context, "vf_no_live_tv_available_cn.mp3");
        }
        return true;
    }

    /**
     * Picks a channel name from the map's keys, whose values are Long state flags, and falls back
     * to the given text when no key qualifies or the map is null or empty.
     */
    public boolean openByChannelMap(String packageName, HashMap liveChannelCFGMap, String text) {
        String maxVerName = "";
        if (liveChannelCFGMap != null && !liveChannelCFGMap.isEmpty()) {
            Iterator iter = liveChannelCFGMap.entrySet().iterator();

            // use the first key whose state has bit 4 set
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String verName = (String) entry.getKey();
                Long state = (Long) liveChannelCFGMap.get(verName);
                // A state of 6 gives 6 & 4 = 4 and is chosen; a state of 3 gives 0 and is skipped.
                // HashMap iteration order is unspecified, so with several matching keys the chosen
                // one depends on the map.
                if ((state & 4L) > 0L) {
                    maxVerName = verName;
                    break;
                }
            }

            if (TextUtils.isEmpty(maxVerName)) {
                return this.openByChannelName(packageName, text);
            } else {
                return this.openByChannelName(packageName, maxVerName);
            }
        }

        return this.openByChannelName(packageName, text);
    }

    /**
     * Picks a handler as findApp's fallback does when none is current, then calls prepare on it;
     * with nothing found it does nothing.
     */
    public void openLive() {
        if (this.currentApp == null) {
            String packageName = getDefaultPackage();
            if (TextUtils.isEmpty(packageName)) {
                packageName = getInstalledPackage();
            }

            if (!TextUtils.isEmpty(packageName)) {
                this.currentApp = (LiveChannelHandler) this.appMap.get(packageName);
            }
        }

        if (this.currentApp != null) {
            this.currentApp.prepare();
        }
    }

    /**
     * Registers each LiveDataInfo package not yet present, appending it to the priority order.
     * Under the newSdk install rule it also creates a GeneralLiveApp handler holding the info and
     * stores the application name, or the package name if none is found, as the display name.
     */
    public void registerGeneralApps(ArrayList liveList) {
        if (liveList == null || liveList.size() == 0) {
            MyLog.d(tag, "no general live");
            return;
        }

        for (int i = 0; i < liveList.size(); ++i) {
            try {
                LiveDataInfo info = (LiveDataInfo) liveList.get(i);
                final String pkg = info.packageName;
                if (!TextUtils.isEmpty(pkg)) {
                    if (!this.registeredPackages.contains(pkg)) {
                        this.registeredPackages.add(pkg);
                        this.appListMap.put(pkg, "");

                        // The package is already in registeredPackages and appListMap before this
                        // check, so an uninstalled package under newSdk stays registered with an
                        // empty display name and no handler.
                        if (!this.newSdk || LiveUtils.isAppInstalled(this.context, pkg)) {
                            String applicationName = BaseUtils.getApplicationNameByPackageName(this.context, pkg);

                            if (TextUtils.isEmpty(applicationName)) {
                                applicationName = pkg;
                            }

                            GeneralLiveApp handler = new GeneralLiveApp();
                            LiveChannelHandler chandler = handler.create(this.context);

                            appMap.put(pkg, chandler);
                            this.appListMap.put(pkg, applicationName);

                            chandler.setPackageName(pkg);
                            chandler.setLiveDataInfo(info);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends pkg at normal priority; returns true also when it was already registered.
     */
    public boolean registerNewApp(String pkg, String name) {
        return this.registerApp(pkg, name, false);
    }

    public void setCustomerId(String id) {
        this.customerId = id;
    }

    /**
     * Removes pkg from all three collections and returns true even when it was absent; currentApp
     * is left as it is.
     */
    public boolean unregisterApp(String pkg) {
        MyLog.d(tag, "unregister app:" + pkg);
        if (TextUtils.isEmpty(pkg)) {
            return false;
        } else {
            try {
                this.appMap.remove(pkg);
                this.registeredPackages.remove(pkg);
                this.appListMap.remove(pkg);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Unregisters pkg only if it was added as pending by openByChannelName.
     */
    public void cancelPendingApp(String pkg) {
        if (!TextUtils.isEmpty(pkg) && this.pendingPackages.contains(pkg)) {
            this.pendingPackages.remove(pkg);
            this.unregisterApp(pkg);
        }
    }

    /**
     * Refreshes live data for every registered package that is installed; a failure for one
     * package does not stop the rest.
     */
    public void updateAllLiveData() {
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            try {
                String pkg = (String) this.registeredPackages.get(i);
                if (!TextUtils.isEmpty(pkg)) {
                    if (LiveUtils.isAppInstalled(this.context, pkg)) {
                        this.updateLiveData(pkg);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A package with no handler makes the lookup return null; the call then throws, the exception
     * is caught and only logged.
     */
    public void updateLiveData(String pkg) {
        try {
            LiveChannelHandler handler = (LiveChannelHandler) this.appMap.get(pkg);
            handler.updateLiveData(true);
        } catch (Exception e) {
            MyLog.d(tag, "update live data exception," + pkg);
        }

    }

    /**
     * The old suggestions are cleared before copying, so a null argument throws after the clear
     * and leaves the list empty.
     */
    public void updateSuggestedAppList(ArrayList suggestedAppList) {
        try {
            suggestedPackages.clear();
            for (int i = 0; i < suggestedAppList.size(); i++) {
                String pkg = (String) suggestedAppList.get(i);
                suggestedPackages.add(pkg);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
