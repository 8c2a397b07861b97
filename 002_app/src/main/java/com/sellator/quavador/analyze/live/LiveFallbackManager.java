/*
 * Keeps a registry of live-TV player apps by package name and sends channel requests to the right
 * one. Each registration adds the package to an ordered list and a label map, and stores a
 * LiveHandler when the app is installed or install checks are off. The list order is also the
 * fallback order. openByChannelName picks a handler from the package given, then from the stored
 * default or suggested package, then from the first installed registered app. It launches that app
 * if needed and then asks it to open the channel. initLiveFactoryWithChannel clears every
 * collection and rebuilds them, so it must run before lookups can find anything.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveChannelUtils;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single shared instance, created on first getInstance call, holds all registry state; the
 * Context passed then is kept for every later call.
 */
public class LiveFallbackManager {

    private static LiveFallbackManager instance;
    private Context context;
    private static String TAG = "LiveControllerBase";
    /**
     * Handler chosen by the last openByChannelName or openLive call; openLive reuses it instead of
     * choosing again once it is set.
     */
    private LiveHandler currentLive;
    /**
     * Suggested packages, replaced by updateSuggestedAppList; getDefaultPackage uses the first
     * installed one when no default package is stored.
     */
    private volatile ArrayList preferredPackages;
    /**
     * Maps package name to its LiveHandler. A package can be in registeredApps with no entry here
     * when install checks are on and the app was missing at registration.
     */
    private volatile HashMap liveMap;
    /**
     * Ordered registered package names; getInstalledPackage scans front to back, so index 0 has
     * the highest fallback priority.
     */
    private volatile ArrayList registeredApps;
    /**
     * Packages added only because a direct channel intent worked, so that removeTempApp can
     * unregister them without touching built-in registrations.
     */
    private ArrayList tempPackages;
    /**
     * Package name to display label; entries start as empty strings, and only
     * registerGeneralLiveApps fills in real application names.
     */
    private volatile HashMap appLabelMap;

    private String customerId = null;
    /**
     * When false, handlers are built for every listed package whether or not it is installed; when
     * true, only installed packages get a handler.
     */
    private boolean checkInstalled = false;

    private LiveFallbackManager(Context _context) {
        context = _context;

        currentLive = null;
        preferredPackages = new ArrayList();
        liveMap = new HashMap();
        registeredApps = new ArrayList();
        tempPackages = new ArrayList();
        appLabelMap = new HashMap();

        // The threshold compares this app's own version code, so the same build always takes the
        // same branch.
        int version = BaseUtils.getPackageVersionCode(context, context.getPackageName());
        if (version >= 14306) {
            checkInstalled = true;
        }
    }


    /**
     * Returns the stored default package, or the first installed suggested package when none is
     * stored. The result must also be installed, otherwise null. A stored but uninstalled package
     * gives null without trying the suggested list.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl prefs = new SharedPrefsCtl(
                "com.sellator.quavador.setting");

        String package_name = prefs.load(context, "defaultPackageLive", AppTypeInfo.DEFAULT_PACKAGE_LIVE);
        if (TextUtils.isEmpty(package_name) && preferredPackages != null) {
            for (int i = 0; i < preferredPackages.size(); i++) {
                String next = (String) preferredPackages.get(i);
                if (BaseUtils.checkPackageInstalled(context, next)) {
                    package_name = next;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(package_name)) return null;
        if (!BaseUtils.checkPackageInstalled(context, package_name)) return null;

        return package_name;
    }


    /**
     * Linear scan in registration order; returns null on an empty list or when none of the
     * registered packages is installed.
     */
    private String getInstalledPackage() {
        String installed = null;

        if (registeredApps == null || registeredApps.isEmpty()) return installed;

        for (int i = 0; i < registeredApps.size(); i++) {
            String next = (String) registeredApps.get(i);
            if (BaseUtils.checkPackageInstalled(context, next)) {
                installed = next;
                break;
            }
        }
        MyLog.d(TAG, "got installed:" + installed);
        return installed;
    }

    /**
     * Not synchronized, so two first calls racing from different threads could each build an
     * instance.
     */
    public static LiveFallbackManager getInstance(Context _context) {
        if (instance == null) {
            instance = new LiveFallbackManager(_context);
        }
        return instance;
    }

    /**
     * Lookup order: exact package match in liveMap, then, only if a channel name is given, the
     * default package, then the first installed registered app. Exceptions from the map lookups
     * are swallowed and count as no match.
     */
    private LiveHandler findLive(String package_name, String channel) {
        LiveHandler live = null;
        try {
            if (!TextUtils.isEmpty(package_name)) {
                live = (LiveHandler) liveMap.get(package_name);
            }
        } catch (Exception exception) {
        }

        // An empty channel name ends the search here, so an unknown package with no channel never
        // falls back to a default app.
        if (live != null) return live;
        if (TextUtils.isEmpty(channel)) return null;

        String package_name_default = getDefaultPackage();
        if (TextUtils.isEmpty(package_name_default)) {
            package_name_default = getInstalledPackage();
        }

        try {
            if (!TextUtils.isEmpty(package_name_default)) {
                live = (LiveHandler) liveMap.get(package_name_default);
            }
        } catch (Exception exception) {
        }

        return live;
    }

    /**
     * Registers every package that LiveChannelUtils returns for type 1. The try block wraps the
     * whole loop, so an exception on one entry skips all later entries.
     */
    private void registerAppsFromList() {
        try {
            List list = LiveChannelUtils.getLiveAppsByType(context, 1);
            if (list == null || list.isEmpty()) {
                MyLog.d(TAG, "no app :1");
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                String next = (String) list.get(i);
                registerApp(next);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Appends a package with a DefaultLiveAppFactory handler that also carries a channel name. A
     * package already registered returns true and is left as it is, so repeat calls do nothing.
     */
    private boolean registerNewApp(String package_name, String channel_name, boolean card) {
        MyLog.d(TAG, "register new app: **" + package_name.substring(package_name.length() * 2 / 3));

        if (TextUtils.isEmpty(package_name)) return false;

        for (int i = 0; i < registeredApps.size(); i++) {
            String next = (String) registeredApps.get(i);
            if (next.equals(package_name)) {
                MyLog.d(TAG, "this package has been registered");
                return true;
            }
        }

        LiveHandler live;

        if (!checkInstalled || BaseUtils.checkPackageInstalled(context, package_name)) {
            live = new DefaultLiveAppFactory().create(context);
            liveMap.put(package_name, live);

            live.setPackageName(package_name);
            live.setChannelName(channel_name);
        }

        registeredApps.add(package_name);
        appLabelMap.put(package_name, "");
        return true;
    }

    private void registerApp(String package_name) {
        addApp(package_name, false);
    }

    /**
     * Shared path for generic registrations: skips duplicates, builds a GenericLiveAppFactory
     * handler when allowed, and either puts the package first, making it the top fallback, or
     * appends it.
     */
    private void addApp(String package_name, boolean first) {
        if (registeredApps.contains(package_name)) return;

        LiveHandler live = null;

        if (!checkInstalled || BaseUtils.checkPackageInstalled(context, package_name)) {
            live = new GenericLiveAppFactory().create(context);
            live.setPackageName(package_name);
            liveMap.put(package_name, live);
        }

        if (first)
            registeredApps.add(0, package_name);
        else
            registeredApps.add(package_name);

        appLabelMap.put(package_name, "");
    }

    /**
     * Ignores packages that are already temporary or already registered, so removeTempApp can
     * never unregister a package that was registered normally.
     */
    private void addTempApp(String package_name) {
        if (TextUtils.isEmpty(package_name)) return;
        if (tempPackages.contains(package_name)) return;
        if (registeredApps.contains(package_name)) return;

        tempPackages.add(package_name);
        addApp(package_name, false);
    }

    /**
     * Exact string comparison, skipping empty entries; an empty name always gives false, which
     * openByChannelName uses to treat a missing package as not registered.
     */
    public boolean isRegistered(String package_name) {
        if (!TextUtils.isEmpty(package_name) && !(registeredApps == null)) {
            try {
                for (int i = 0; i < registeredApps.size(); i++) {
                    String app = (String) registeredApps.get(i);
                    if (!TextUtils.isEmpty(app)) {
                        if (app.equals(package_name)) {
                            return true;
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds a new list each call, keeping registration order but leaving out packages that are
     * not installed now.
     */
    public ArrayList getAppList() {
        MyLog.d(TAG, "getAppList");

        ArrayList appList = new ArrayList();
        for (int i = 0; i < registeredApps.size(); i++) {
            String app = (String) registeredApps.get(i);
            if (BaseUtils.checkPackageInstalled(context, app)) {
                appList.add(app);
            }
        }

        return appList;
    }


    /**
     * Returns the live internal map, not a copy, so later registrations and removals show up in
     * what callers hold.
     */
    public HashMap getAppListMap() {
        MyLog.d(TAG, "getAppListMap");

        return appLabelMap;
    }

    public void initLiveFactory(Context _context, String _customerId) {
        initLiveFactoryWithChannel(_context, _customerId, null);
    }

    /**
     * Clears all five collections first, so calling this again rebuilds the registry from scratch
     * instead of adding duplicates.
     */
    public void initLiveFactoryWithChannel(Context _context, String _customerId, String channelId) {
        MyLog.d(TAG, "initLiveFactory," + _customerId);
        preferredPackages.clear();
        liveMap.clear();
        registeredApps.clear();
        tempPackages.clear();
        appLabelMap.clear();

        String myChannelId = BaseUtils.getChannelID(context);
        // A customer id that is null or empty falls back to the device channel ID; the customer id
        // then controls where some packages go in the list.
        if (TextUtils.isEmpty(_customerId)) _customerId = myChannelId;

        LiveHandler live;

        int version = BaseUtils.getPackageVersionCode(context, context.getPackageName());
        if (version >= 14130) {
            // This package and the panora one below are added to registeredApps only when
            // installed; most others are listed even when they have no handler.
            if (BaseUtils.checkPackageInstalled(_context, "tv.huan.broadbandbox")) {
                live = new BroadbandBoxLiveFactory().create(_context);
                liveMap.put("tv.huan.broadbandbox", live);
                registeredApps.add("tv.huan.broadbandbox");
                appLabelMap.put("tv.huan.broadbandbox", "");
            }
        }

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.cm.live")) {
            live = new CmLiveAppFactory().create(_context);
            live.setPackageName("com.cm.live");
            liveMap.put("com.cm.live", live);
        }
        registeredApps.add("com.cm.live");
        appLabelMap.put("com.cm.live", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.jd.live")) {
            live = new CmLiveAppFactory().create(_context);
            live.setPackageName("com.jd.live");
            liveMap.put("com.jd.live", live);
        }
        registeredApps.add("com.jd.live");
        appLabelMap.put("com.jd.live", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.live.zd")) {
            live = new CmLiveAppFactory().create(_context);
            live.setPackageName("com.live.zd");
            liveMap.put("com.live.zd", live);
        }
        registeredApps.add("com.live.zd");
        appLabelMap.put("com.live.zd", "");


        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.vst.live")) {
            live = new CmLiveAppFactory().create(_context);
            live.setPackageName("com.vst.live");
            liveMap.put("com.vst.live", live);
        }
        registeredApps.add("com.vst.live");
        appLabelMap.put("com.vst.live", "");

        // Some factories here get no setPackageName call, unlike their neighbours; each handler's
        // own code decides how it finds its package.
        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.system.miui.cool.iptv")) {
            live = new MiuiCoolIptvLiveAppFactory().create(_context);
            liveMap.put("com.system.miui.cool.iptv", live);
        }
        registeredApps.add("com.system.miui.cool.iptv");
        appLabelMap.put("com.system.miui.cool.iptv", "");


        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.jerry.live.dszb.dsj")) {
            live = new JerryLiveAppFactory().create(_context);
            live.setPackageName("com.jerry.live.dszb.dsj");
            liveMap.put("com.jerry.live.dszb.dsj", live);
        }
        registeredApps.add("com.jerry.live.dszb.dsj");
        appLabelMap.put("com.jerry.live.dszb.dsj", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.jerry.live.pro")) {
            live = new JerryLiveAppFactory().create(_context);
            live.setPackageName("com.jerry.live.pro");
            liveMap.put("com.jerry.live.pro", live);
        }
        registeredApps.add("com.jerry.live.pro");
        appLabelMap.put("com.jerry.live.pro", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "bukatv.com")) {
            live = new BukaLiveAppFactory().create(_context);
            live.setPackageName("bukatv.com");
            liveMap.put("bukatv.com", live);
        }
        registeredApps.add("bukatv.com");
        appLabelMap.put("bukatv.com", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.heibaitv.player")) {
            live = new BukaLiveAppFactory().create(_context);
            liveMap.put("com.heibaitv.player", live);
        }
        registeredApps.add("com.heibaitv.player");
        appLabelMap.put("com.heibaitv.player", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.dazzle.tv")) {
            live = new BukaLiveAppFactory().create(_context);
            live.setPackageName("com.dazzle.tv");
            liveMap.put("com.dazzle.tv", live);
        }
        registeredApps.add("com.dazzle.tv");
        appLabelMap.put("com.dazzle.tv", "");

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.tv.qx")) {
            live = new QxLiveAppFactory().create(_context);
            liveMap.put("com.tv.qx", live);
        }
        registeredApps.add("com.tv.qx");
        appLabelMap.put("com.tv.qx", "");

        String package_name_qclive = "com.qclive.tv";
        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, package_name_qclive)) {
            live = new QcLiveAppFactory().create(_context);
            liveMap.put(package_name_qclive, live);
        }
        registeredApps.add(package_name_qclive);
        appLabelMap.put(package_name_qclive, "");

        String package_name_cloud_media = "com.cloudmedia.videoplayer";
        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, package_name_cloud_media)) {
            live = new CloudMediaLiveAppFactory().create(_context);
            liveMap.put(package_name_cloud_media, live);
        }

        // The label is added before the branch so that both orderings leave the same map contents;
        // only the list position differs.
        appLabelMap.put(package_name_cloud_media, "");

        // For the two listed customer ids this package moves to index 0, so it becomes the first
        // fallback ahead of every built-in app registered earlier.
        if (_customerId.equals("080087") || _customerId.equals("080081")) {
            registeredApps.add(0, package_name_cloud_media);
        } else {
            registeredApps.add(package_name_cloud_media);
        }

        String package_name_tcl_gold_bird = "com.system.tcl.gold.bird.tv";
        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, package_name_tcl_gold_bird)) {
            live = new TclGoldBirdLiveAppFactory().create(_context);
            liveMap.put(package_name_tcl_gold_bird, live);
        }
        registeredApps.add(package_name_tcl_gold_bird);
        appLabelMap.put(package_name_tcl_gold_bird, "");

        // addApp with first set puts this package at the front even ahead of a front-placed cloud
        // media entry; otherwise it is appended through registerApp.
        if (_customerId.equals("080193")) {
            addApp("com.kklive.sun", true);
        } else {
            registerApp("com.kklive.sun");
        }

        /* panoavision*/
        if (BaseUtils.checkPackageInstalled(context, "com.panora.vision_system")) {
            live = new PanoraLiveAppFactory().create(_context);
            liveMap.put("com.panora.vision_system", live);
            registeredApps.add("com.panora.vision_system");
            appLabelMap.put("com.panora.vision_system", "");
        }

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.qy.kktv")) {
            live = new QyKktvLiveAppFactory().create(_context);
            liveMap.put("com.qy.kktv", live);
        }
        registeredApps.add("com.qy.kktv");
        appLabelMap.put("com.qy.kktv", "");

        registerApp("com.itv.live");
        registerApp("com.audiovisual.live");
        registerApp("com.premium.acme");
        registerApp("com.yuansu.rjys.live");
        registerApp("com.qy.file.brower.app");
        registerApp("com.xiaojie.tv");
        registerApp("com.kukantv");
        registerApp("com.fengyun.live");

        // Server or config supplied packages go after the built-in ones, and any already
        // registered are skipped by addApp.
        registerAppsFromList();

        if (!checkInstalled || BaseUtils.checkPackageInstalled(_context, "com.newtv.cboxtv")) {
            live = new CboxLiveAppFactory().create(_context);
            liveMap.put("com.newtv.cboxtv", live);
        }
        registeredApps.add("com.newtv.cboxtv");
        appLabelMap.put("com.newtv.cboxtv", "");
    }


    /**
     * Order matters: stop words end the request, then a direct intent is tried for an unknown
     * package, then the handler lookup runs. When no handler is found a voice prompt file is
     * played and true is still returned, so callers cannot tell that case from success.
     */
    public boolean openByChannelName(String package_name, String channel_name) {
        MyLog.d(TAG, "openByChannelName:" + channel_name);

        // A channel name containing any of the three listed words sends the device to the home
        // screen instead of opening a channel.
        if (channel_name.contains("退出") || channel_name.contains("结束")
                || channel_name.contains("停止")) {
            BaseUtils.baseLaunchHome(context);
            return true;
        }

        // For a package not in the registry, a channel-change intent is sent straight to it. If
        // that works the package becomes a temporary registration, so later calls go through the
        // handler path.
        if (!TextUtils.isEmpty(package_name) && !isRegistered(package_name)) {
            boolean rlt = LiveChannelUtils.sendChangeChannelIntent(context, package_name, channel_name);
            if (rlt) {
                addTempApp(package_name);
                return true;
            }
        }

        currentLive = findLive(package_name, channel_name);

        if (currentLive != null) {
            // Launching happens only when the requested package is not registered, which includes
            // an empty package name. A registered package is assumed to be able to open the
            // channel without launching first.
            if (!isRegistered(package_name)) {
                try {
                    if (currentLive.needLaunch()) {
                        currentLive.launch();
                        if (TextUtils.isEmpty(package_name)) {
                            // These sleeps block the calling thread. With no package the wait is a
                            // fixed 500 ms; otherwise it is the handler's delay raised to at least
                            // 1000 ms, so a reported delay of 300 gives 1000 and 2500 stays 2500.
                            Thread.sleep(500);
                        } else {
                            long delay = currentLive.getLaunchDelay();
                            if (delay < 1000) delay = 1000;
                            Thread.sleep(delay);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return currentLive.openChannel(package_name, channel_name);
        }
        WordsUtils.sendAudioFileToSynthesizerService(context, "vf_no_live_tv_available_cn.mp3");
        return true;
    }

    /**
     * Values in appinfos are read as Long, and a value of another type makes the cast throw. A
     * null or empty map goes straight to the plain channel path.
     */
    public boolean openWithPriority(String package_name, HashMap appinfos, String channel_name) {
        if (appinfos == null || appinfos.isEmpty())
            return openByChannelName(package_name, channel_name);

        // Bit 0x04 of an entry's value marks the preferred entry.
        String defaultPriorityPkg = "";
        Set<Map.Entry<String, Long>> liveMapSet = appinfos.entrySet();
        for (Map.Entry<String, Long> liveMapEntry : liveMapSet) {
            String pkg = liveMapEntry.getKey();
            long priority = (long) appinfos.get(pkg);
            // Example: value 5 (binary 101) has the bit and is chosen, value 3 (binary 011) does
            // not. HashMap iteration order is unspecified, so with several marked entries any one
            // of them may win.
            if ((priority & 0x04) > 0) {
                defaultPriorityPkg = pkg;
                break;
            }
        }

        if (!TextUtils.isEmpty(defaultPriorityPkg)) {
            // The marked key is passed to openByChannelName in the position of the channel name.
            return openByChannelName(package_name, defaultPriorityPkg);
        }
        return openByChannelName(package_name, channel_name);
    }

    /**
     * Picks a handler only if none has been chosen yet, using the same default-then-installed
     * order as findLive. It does nothing when no handler is found.
     */
    public void openLive() {
        if (currentLive == null) {
            String package_name = getDefaultPackage();
            if (TextUtils.isEmpty(package_name)) {
                package_name = getInstalledPackage();
            }

            if (!TextUtils.isEmpty(package_name)) {
                currentLive = (LiveHandler) liveMap.get(package_name);
            }
        }

        if (currentLive != null) {
            currentLive.launch();
        }
    }

    /**
     * Each entry is registered and labelled even when it is not installed, but it only gets a
     * GeneralLiveAppFactory handler and a real label when installed or when install checks are
     * off. Per-entry exceptions skip just that entry.
     */
    public void registerGeneralLiveApps(ArrayList arrayList) {
        if (arrayList == null || arrayList.size() == 0) {
            MyLog.d(TAG, "no general live");
            return;
        }

        for (int i = 0; i < arrayList.size(); i++) {
            try {
                LiveDataInfo info = (LiveDataInfo) arrayList.get(i);

                String next = info.packageName;
                if (TextUtils.isEmpty(next)) continue;
                if (registeredApps.contains(next)) continue;

                registeredApps.add(next);
                appLabelMap.put(next, "");

                if (checkInstalled && !BaseUtils.checkPackageInstalled(context, next)) continue;

                String name = BaseUtils.getApplicationNameByPackageName(context, next);
                // Falls back to the package name when the system gives no application name, so the
                // label is never left empty for a handler-backed entry.
                if (TextUtils.isEmpty(name)) name = next;

                LiveHandler factory = new GeneralLiveAppFactory().create(context);
                liveMap.put(next, factory);
                appLabelMap.put(next, name);
                factory.setPackageName(next);
                factory.setLiveDataInfo(info);
            } catch (Exception exception) {
            }

        }
    }

    public boolean registerNewAppPublic(String package_name, String channel_name) {
        return registerNewApp(package_name, channel_name, false);
    }

    public void setCustomerId(String _customerId) {
        customerId = _customerId;
    }

    /**
     * Removes the package from all three collections but leaves currentLive untouched, so openLive
     * can still use a handler that has been unregistered. ArrayList.remove(Object) drops only the
     * first matching entry.
     */
    public boolean unregisterApp(String package_name) {
        MyLog.d(TAG, "unregister app:" + package_name);
        if (TextUtils.isEmpty(package_name)) {
            return false;
        }

        try {
            liveMap.remove(package_name);
            registeredApps.remove(package_name);
            appLabelMap.remove(package_name);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Only packages recorded by addTempApp are removed, so built-in registrations can't be dropped
     * through this path.
     */
    public void removeTempApp(String package_name) {
        if (TextUtils.isEmpty(package_name)) return;
        if (!tempPackages.contains(package_name)) return;

        tempPackages.remove(package_name);
        unregisterApp(package_name);
    }

    /**
     * Refreshes data only for packages that are installed now; errors for one package are ignored
     * so the loop goes on to the rest.
     */
    public void updateAllLiveData() {
        for (int i = 0; i < registeredApps.size(); i++) {
            try {
                String app = (String) registeredApps.get(i);
                if (!TextUtils.isEmpty(app) && BaseUtils.checkPackageInstalled(context, app)) {
                    updateLiveData(app);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A registered package with no handler gives a null lookup; the exception from calling it is
     * caught and only logged.
     */
    public void updateLiveData(String package_name) {
        try {
            LiveHandler factory = (LiveHandler) liveMap.get(package_name);
            factory.updateLiveData(true);
        } catch (Exception ex) {
            MyLog.d(TAG, "update live data exception," + package_name);
        }
    }

    /**
     * The old list is cleared before copying. A null argument leaves it empty, and a non-String
     * element stops the copy part way.
     */
    public void updateSuggestedAppList(ArrayList arrayList) {
        try {
            preferredPackages.clear();
            for (int i = 0; i < arrayList.size(); i++) {
                String next = (String) arrayList.get(i);
                preferredPackages.add(next);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
