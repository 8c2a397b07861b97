/*
 * Keeps a registry of live-TV apps, each paired with a LiveController, and sends channel commands
 * to whichever controller is currently selected. initLiveFactory clears and rebuilds the registry
 * from built-in entries, the app list from LiveAppUtils and one forced new-app entry. initTask
 * runs that rebuild on the main thread and then appends general live apps. The order of
 * registeredApps sets fallback priority. openByChannelName and openLive choose currentController
 * by package, then by the preferred default, then by the first installed registered package; the
 * navigation methods act on that controller.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.live.BroadbandBoxLiveFactory;
import com.android.live.BukaLiveFactory;
import com.android.live.CloudMediaLiveFactory;
import com.android.live.CmLiveFactory;
import com.android.live.CommonLiveFactory;
import com.android.live.CoolIptvLiveFactory;
import com.android.live.DszbLiveFactory;
import com.android.live.GeneralLiveFactory;
import com.android.live.GeneralLiveManager;
import com.android.live.GoldBirdLiveFactory;
import com.android.live.KkTvLiveFactory;
import com.android.live.LiveAppUtils;
import com.android.live.LiveController;
import com.android.live.NewAppLiveFactory;
import com.android.live.PanoraLiveFactory;
import com.android.live.QcLiveFactory;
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
    private static String TAG = LiveControllerBase.class.getSimpleName();

    /**
     * Stored on first getInstance call; channel ID, version code and installed checks use this
     * field, not initLiveFactory's parameter.
     */
    private Context context;
    /**
     * Set only by openByChannelName and openLive; nextChannel, preChannel, openByChannelNumber and
     * hasLiveApp do nothing useful until one of them has selected a controller.
     */
    private LiveController currentController;
    /**
     * Fallback candidates read by getDefaultPackage when no default package is stored; replaced
     * wholesale by updateSuggestedAppList.
     */
    private volatile ArrayList suggestedAppList;
    /**
     * Package name to controller; kept in step with registeredApps and appNameMap by every
     * register and unregister path.
     */
    private volatile HashMap controllerMap;
    /**
     * Ordered package list; getInstalledPackage takes the first installed entry, so inserting at
     * index 0 raises an app to top fallback priority.
     */
    private volatile ArrayList registeredApps;
    /**
     * Packages added at runtime by registerAutoApp; only these can be removed through
     * unregisterAppAuto.
     */
    private ArrayList autoApps;
    /**
     * Display names per package; "" when none is known at registration.
     */
    private volatile HashMap appNameMap;

    private String customerId = null;

    private static LiveControllerBase instance;

    private LiveControllerBase(Context ctx) {
        context = ctx;
        currentController = null;
        suggestedAppList = new ArrayList();
        controllerMap = new HashMap();
        registeredApps = new ArrayList();
        autoApps = new ArrayList();
        appNameMap = new HashMap();
    }

    /**
     * Tries an exact registered-package match first. Falls back to the default or first installed
     * package only when a channel is given, so an unknown package with an empty channel yields
     * null.
     */
    private LiveController findController(String packageName, String liveChannel) {
        LiveController controller = null;
        try {
            if (!TextUtils.isEmpty(packageName)) {
                controller = (LiveController) controllerMap.get(packageName);
            }
        }
        catch (Exception ex) {}

        if (controller == null) {
            if (!TextUtils.isEmpty(liveChannel)) {
                String pkgName = getDefaultPackage();
                if (TextUtils.isEmpty(pkgName)) {
                    pkgName = getInstalledPackage();
                }

                try {
                    if (!TextUtils.isEmpty(pkgName)) {
                        controller = (LiveController) controllerMap.get(pkgName);
                    }
                }
                catch (Exception ex) { }
            }
        }

        return controller;
    }

    /**
     * Registers a package that opened successfully without a controller, appending it with a
     * common controller and tracking it in autoApps; repeat calls and already-registered packages
     * are ignored.
     */
    private void registerAutoApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (!autoApps.contains(packageName)) {
            if (!registeredApps.contains(packageName)) {
                autoApps.add(packageName);
                registerLiveAppPlaced(packageName, false);
            }
        }
    }

    /**
     * The exception catch surrounds the whole loop, so one failing registration skips every later
     * listed app.
     */
    private void registerListedApps() {
        try {
            List<String> listedApps = LiveAppUtils.getAppList(context, 1);
            if (listedApps == null || listedApps.isEmpty()) {
                MyLog.d(TAG, "no app :" + 1);
                return;
            }

            for (int i = 0; i < listedApps.size(); i++) {
                registerLiveApp(listedApps.get(i));
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Only packages not yet registered get a general controller, so built-in controllers from
     * initLiveFactory take precedence.
     */
    private void loadGeneralLiveApps() {
        GeneralLiveManager clsGeneralLives = GeneralLiveManager.getInstance(context);

        ArrayList<LiveDataInfo> appList = clsGeneralLives.getLiveDataList();
        registerGeneralLiveApps(appList);
    }

    /**
     * Lazily creates the single shared instance; later calls return it and ignore their context
     * argument.
     */
    public static LiveControllerBase getInstance(Context ctx) {
        if (instance == null) {
            instance = new LiveControllerBase(ctx);
        }
        return instance;
    }

    /**
     * Returns true only when the string equals a registered package; callers use it as an "is this
     * package registered" test.
     */
    public boolean checkCategory(String category) {
        if (TextUtils.isEmpty(category) || registeredApps == null) {
            return false;
        }

        try {
            for (int i = 0; i < registeredApps.size(); i++) {
                String tempPkg = (String) registeredApps.get(i);
                if (!TextUtils.isEmpty(tempPkg) && tempPkg.equals(category)) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Keeps registration order and drops packages not installed on the device.
     */
    public ArrayList<String> getAppList() {
        MyLog.d(TAG, "getAppList");
        ArrayList<String> appList = new ArrayList<String>();

        for (int i = 0; i < registeredApps.size(); i++) {
            String packageName = (String) registeredApps.get(i);
            if (BaseUtils.checkPackageInstalled(context, packageName)) {
                appList.add(packageName);
            }
        }

        return appList;
    }

    /**
     * Returns the live map that register and unregister calls keep changing, not a snapshot.
     */
    public HashMap<String, String> getAppListMap() {
        MyLog.d(TAG, "getAppListMap");
        return appNameMap;
    }

    public boolean hasLiveApp(String pkgName) {
        if (currentController != null) {
            return currentController.hasLiveApp();
        }
        return false;
    }

    /**
     * Same as the three-argument form with no directory path.
     */
    public void initLiveFactory(Context context, String customerId) {
        initLiveFactory(context, customerId, null);
    }

    /**
     * The posted task reads customerId when it runs, so setCustomerID must have been called before
     * then to take effect.
     */
    public void initTask() {
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                public void run() {
                    MyLog.d(TAG, "init task");

                    // Rebuild first: initLiveFactory clears every collection, so general apps
                    // loaded afterwards are appended behind the built-ins rather than wiped.
                    initLiveFactory(context, customerId);
                    GeneralLiveManager.getInstance(context).update();
                    loadGeneralLiveApps();
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Records the module version in preferences on a background thread, writing only when it
        // differs from the stored value (0 if absent).
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPrefsCtl prefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
                        int oldVersion = prefsCtl.load(context, "jar_live_version", 0);
                        int newVersion = getVersion();
                        if (newVersion != oldVersion) {
                            prefsCtl.save(context, "jar_live_version", newVersion);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void nextChannel() {
        if (currentController != null) {
            currentController.nextChannel();
        }
    }

    /**
     * Exit words send the user home and end the call. A named but unregistered
     * package is tried directly and, on success, recorded as an auto app. Otherwise a controller
     * is resolved, launched if needed, and asked to open the channel. Returns true even when no
     * controller exists, after playing the no-live-TV prompt.
     */
    public boolean openByChannelName(String pkgName, String liveChannel) {
        MyLog.d(TAG, "openByChannelName:" + liveChannel);
        // liveChannel must be non-null, since contains is called on it before any check.
        if (liveChannel.contains("退出") || liveChannel.contains("结束") || liveChannel.contains("停止")) {
            BaseUtils.baseLaunchHome(context);
            return true;
        }

        // A named package with no registered controller is tried directly; if that fails, control
        // falls through and findController resolves the default or first installed app instead.
        if (!TextUtils.isEmpty(pkgName)
                && !checkCategory(pkgName)) {
            if (LiveAppUtils.openChannel(context, pkgName, liveChannel)) {
                registerAutoApp(pkgName);
                return true;
            }
        }

        currentController = findController(pkgName, liveChannel);
        if (currentController == null) {
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "vf_no_live_tv_available_cn.mp3");
            return true;
        }

        // Launching and waiting happen only when the package is empty or unregistered; a
        // registered package goes straight to its controller.
        if (!checkCategory(pkgName)) {
            try {
                if (currentController.needLaunch()) {
                    currentController.openLive();
                    if (TextUtils.isEmpty(pkgName)) {
                        // With no package named, the wait is a fixed 500 ms.
                        Thread.sleep(500L);
                    }
                    else {
                        // Wait at least one second: a launch delay of 300 ms sleeps 1000 ms, while
                        // 2500 ms sleeps 2500 ms.
                        long sleepTime = currentController.getLaunchDelay();
                        Thread.sleep(sleepTime < 1000L ? 1000 : sleepTime);
                    }
                }
            }
            catch (Exception ex) {
                // A failed launch or interrupted sleep is only printed; the channel request below
                // is still made.
                ex.printStackTrace();
            }
        }

        return currentController.openByChannelName(pkgName, liveChannel);
    }

    public void openByChannelNumber(String channelName) {
        if (currentController != null) {
            currentController.openByChannelNumber(channelName);
        }
    }

    /**
     * Same default-then-installed fallback as findController, but it runs regardless of channel
     * and only when no controller is selected yet; the result stays selected.
     */
    public void openLive() {
        if (currentController == null) {
            String pkgName = getDefaultPackage();
            if (TextUtils.isEmpty(pkgName)) {
                pkgName = getInstalledPackage();
            }

            if (!TextUtils.isEmpty(pkgName)) {
                currentController = (LiveController) controllerMap.get(pkgName);
            }
        }

        if (currentController != null) {
            currentController.openLive();
        }
    }

    public void preChannel() {
        if (currentController != null) {
            currentController.preChannel();
        }
    }

    /**
     * Display name falls back to the package name when the system has no label. Each entry has its
     * own try, so a bad entry is skipped without stopping the rest.
     */
    public void registerGeneralLiveApps(ArrayList<LiveDataInfo> appList) {
        if (appList == null || appList.size() == 0) {
            MyLog.d(TAG, "no general live");
            return;
        }

        for (int i = 0; i < appList.size(); i++) {
            try {
                LiveDataInfo liveInfo = appList.get(i);

                String pkgName = liveInfo.packageName;

                if (!TextUtils.isEmpty(pkgName)) {
                    if (!registeredApps.contains(pkgName)) {
                        String appName = BaseUtils.getApplicationNameByPackageName(context, pkgName);

                        String displayName = TextUtils.isEmpty(appName) ? pkgName : appName;

                        LiveController controller = new GeneralLiveFactory().create(context);
                        controllerMap.put(pkgName, controller);
                        registeredApps.add(pkgName);
                        appNameMap.put(pkgName, displayName);

                        controller.setPackageName(pkgName);
                        controller.setLiveDataInfo(liveInfo);

                        // Logs only the second half of the name: "com.cm.live" (length 11) logs
                        // "**m.live".
                        MyLog.d(TAG, "register general app, **" + pkgName.substring(pkgName.length() / 2));
                    }
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Requires the package to be installed; returns true also when it is already registered.
     */
    public boolean registerNewApp(String pkgName, String newAppConf) {
        return addNewApp(pkgName, newAppConf, false);
    }

    private void registerLiveApp(String packageName) {
        registerLiveAppPlaced(packageName, false);
    }

    /**
     * Duplicates are ignored, so the first registration of a package keeps its controller and
     * position.
     */
    private void registerLiveAppPlaced(String packageName, boolean isFirstPlace) {
        if (registeredApps.contains(packageName)) {
            return;
        }

        MyLog.d(TAG, "register app: **"
                + packageName.substring(packageName.length() / 2));
        LiveController controller = new CommonLiveFactory().create(context);
        controller.setPackageName(packageName);
        controllerMap.put(packageName, controller);
        if (isFirstPlace) {
            registeredApps.add(0, packageName);
        }
        else {
            registeredApps.add(packageName);
        }
        // An empty display name marks that no label was looked up.
        appNameMap.put(packageName, "");
    }

    /**
     * Picks the first candidate whose value has bit 0x04 set. With {"a":5, "b":2}, 5 & 4 = 4
     * selects "a", while 2 & 4 = 0 skips "b". HashMap order decides between several flagged
     * entries.
     */
    public boolean openByChannelName(String category, HashMap<String, Long> candidateAppMap, String liveChannel) {
        String dstAppName = "";
        if (candidateAppMap != null && !candidateAppMap.isEmpty()) {
            Iterator<Map.Entry<String, Long>> iterator = candidateAppMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> next = iterator.next();
                String entryKey = next.getKey();
                if ((candidateAppMap.get(entryKey) & 0x04) > 0) {
                    dstAppName = entryKey;
                    break;
                }
            }

            if (!TextUtils.isEmpty(dstAppName)) {
                // The selected key is passed in the channel position.
                return openByChannelName(category, dstAppName);
            }

            return openByChannelName(category, liveChannel);
        }

        return openByChannelName(category, liveChannel);
    }

    public void setCustomerID(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Removes the package from the controller map, order list and name map but not from autoApps;
     * returns true even if it was never registered.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(TAG, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            controllerMap.remove(packageName);
            registeredApps.remove(packageName);
            appNameMap.remove(packageName);

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only runtime-added packages are removed; built-in and listed registrations are left
     * untouched.
     */
    public void unregisterAppAuto(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (autoApps.contains(packageName)) {
            autoApps.remove(packageName);
            unregisterApp(packageName);
        }
    }

    /**
     * Skips packages that are not installed; an exception on one entry does not stop the loop.
     */
    public void updateAllLiveData() {
        for (int i = 0; i < registeredApps.size(); i++) {
            try {
                String packageName = (String) registeredApps.get(i);
                if (!TextUtils.isEmpty(packageName)) {
                    if (BaseUtils.checkPackageInstalled(context, packageName)) {
                        updateLiveData(packageName);
                    }
                }
            } catch (Exception ex) { }
        }
    }

    /**
     * An unregistered package gives a null controller; the resulting exception is caught and
     * logged.
     */
    public void updateLiveData(String packageName) {
        try {
            LiveController controller = (LiveController) controllerMap.get(packageName);
            controller.updateLiveData(true);
        }
        catch (Exception ex) {
            MyLog.d(TAG, "update live data exception," + packageName);
        }
    }

    /**
     * Clears before copying, so a null or failing list leaves the suggestions empty rather than
     * unchanged.
     */
    public void updateSuggestedAppList(ArrayList<String> appList) {
        try {
            suggestedAppList.clear();

            for (int i = 0; i < appList.size(); i++) {
                String pkgName = appList.get(i);

                suggestedAppList.add(pkgName);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the stored default (or AppTypeInfo.DEFAULT_PACKAGE_LIVE), else the first installed
     * suggestion; returns null unless the chosen package is installed.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl prefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String pkgName = prefsCtl.load(context, "defaultPackageLive",
                AppTypeInfo.DEFAULT_PACKAGE_LIVE);
        if (TextUtils.isEmpty(pkgName)) {
            if (suggestedAppList == null) {
                return null;
            }

            for (int i = 0; i < suggestedAppList.size(); i++) {
                String tempPkg = (String) suggestedAppList.get(i);
                if (BaseUtils.checkPackageInstalled(context, tempPkg)) {
                    pkgName = tempPkg;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        if (!BaseUtils.checkPackageInstalled(context, pkgName)) {
            return null;
        }

        return pkgName;
    }

    /**
     * Returns the first installed package in registration order, or null when none is installed.
     */
    private String getInstalledPackage() {
        String pkgName = null;

        if (registeredApps == null || registeredApps.isEmpty()) {
            return pkgName;
        }

        for (int i = 0; i < registeredApps.size(); i++) {
            String tempPkg = (String) registeredApps.get(i);
            if (BaseUtils.checkPackageInstalled(context, tempPkg)) {
                pkgName = tempPkg;
                break;
            }
        }

        MyLog.d(TAG, "got installed:" + pkgName);

        return pkgName;
    }

    /**
     * Clears all five collections first, so repeated calls rebuild from scratch and drop any
     * auto-registered apps.
     */
    public void initLiveFactory(Context context, String customerId, String liveAppInfoDirPath) {
        MyLog.d(TAG, "initLiveFactory," + customerId);

        suggestedAppList.clear();
        controllerMap.clear();
        registeredApps.clear();
        autoApps.clear();
        appNameMap.clear();

        String strChannelCode = BaseUtils.getChannelID(this.context);

        // An empty customerId falls back to the channel ID, which then drives the ordering choices
        // below.
        customerId = TextUtils.isEmpty(customerId) ? strChannelCode : customerId;

        // This app's own version code, not the target app's, gates the first registration.
        int curSDKVersion = BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());

        if (curSDKVersion >= 14130) {
            LiveController convertedController = new BroadbandBoxLiveFactory().create(context);
            controllerMap.put("tv.huan.broadbandbox", convertedController);
            registeredApps.add("tv.huan.broadbandbox");
            appNameMap.put("tv.huan.broadbandbox", "");
        }

        LiveController nightController = new CmLiveFactory().create(context);
        nightController.setPackageName("com.cm.live");
        controllerMap.put("com.cm.live", nightController);
        registeredApps.add("com.cm.live");
        appNameMap.put("com.cm.live", "");

        LiveController convertedController = new CmLiveFactory().create(context);
        convertedController.setPackageName("com.live.zd");
        controllerMap.put("com.live.zd", convertedController);
        registeredApps.add("com.live.zd");
        appNameMap.put("com.live.zd", "");

        LiveController vstController = new CmLiveFactory().create(context);
        vstController.setPackageName("com.vst.live");
        controllerMap.put("com.vst.live", vstController);
        registeredApps.add("com.vst.live");
        appNameMap.put("com.vst.live", "");

        LiveController controller = new CoolIptvLiveFactory().create(context);
        controllerMap.put("com.system.miui.cool.iptv", controller);
        registeredApps.add("com.system.miui.cool.iptv");
        appNameMap.put("com.system.miui.cool.iptv", "");

        LiveController convertedController2 = new DszbLiveFactory().create(context);
        convertedController2.setPackageName("com.jerry.live.dszb.dsj");
        controllerMap.put("com.jerry.live.dszb.dsj", convertedController2);
        registeredApps.add("com.jerry.live.dszb.dsj");
        appNameMap.put("com.jerry.live.dszb.dsj", "");

        LiveController convertedController3 = new DszbLiveFactory().create(context);
        convertedController3.setPackageName("com.jerry.live.pro");
        controllerMap.put("com.jerry.live.pro", convertedController3);
        registeredApps.add("com.jerry.live.pro");
        appNameMap.put("com.jerry.live.pro", "");

        LiveController convertedController4 = new BukaLiveFactory().create(context);
        convertedController4.setPackageName("bukatv.com");
        controllerMap.put("bukatv.com", convertedController4);
        registeredApps.add("bukatv.com");
        appNameMap.put("bukatv.com", "");

        LiveController convertedController5 = new BukaLiveFactory().create(context);
        controllerMap.put("com.heibaitv.player", convertedController5);
        registeredApps.add("com.heibaitv.player");
        appNameMap.put("com.heibaitv.player", "");

        LiveController convertedController6 = new BukaLiveFactory().create(context);
        convertedController6.setPackageName("com.dazzle.tv");
        controllerMap.put("com.dazzle.tv", convertedController6);
        registeredApps.add("com.dazzle.tv");
        appNameMap.put("com.dazzle.tv", "");

        LiveController convertedController7 = new QcLiveFactory().create(context);
        controllerMap.put("com.qclive.tv", convertedController7);
        registeredApps.add("com.qclive.tv");
        appNameMap.put("com.qclive.tv", "");

        LiveController convertedController8 = new CloudMediaLiveFactory().create(context);
        controllerMap.put("com.cloudmedia.videoplayer", convertedController8);
        appNameMap.put("com.cloudmedia.videoplayer", "");
        // For these two customer IDs the package goes to index 0 and becomes the first fallback
        // choice.
        if (customerId.equals("080087") || customerId.equals("080081")) {
            registeredApps.add(0, "com.cloudmedia.videoplayer");
        }
        else {
            registeredApps.add("com.cloudmedia.videoplayer");
        }

        LiveController convertedController9 = new GoldBirdLiveFactory().create(context);
        controllerMap.put("com.system.tcl.gold.bird.tv", convertedController9);
        registeredApps.add("com.system.tcl.gold.bird.tv");
        appNameMap.put("com.system.tcl.gold.bird.tv", "ShenNiao TV");

        // Same priority boost through registerLiveAppPlaced for this customer ID.
        if (customerId.equals("080193")) {
            registerLiveAppPlaced("com.kklive.sun", true);
        }
        else {
            registerLiveApp("com.kklive.sun");
        }

        // Registered only when already installed at init time, unlike the unconditional entries
        // around it.
        if (BaseUtils.checkPackageInstalled(this.context, "com.panora.vision_system")) {
            LiveController convertedController10 = new PanoraLiveFactory().create(context);
            controllerMap.put("com.panora.vision_system", convertedController10);
            registeredApps.add("com.panora.vision_system");
            appNameMap.put("com.panora.vision_system", "");
        }

        LiveController convertedController11 = new KkTvLiveFactory().create(context);
        controllerMap.put("com.qy.kktv", convertedController11);
        registeredApps.add("com.qy.kktv");
        appNameMap.put("com.qy.kktv", "MiaoKan TV");

        registerLiveApp("com.itv.live");
        registerLiveApp("com.audiovisual.live");
        registerLiveApp("com.premium.acme");
        registerLiveApp("com.yuansu.rjys.live");
        registerLiveApp("com.qy.file.brower.app");
        registerLiveApp("com.xiaojie.tv");
        registerLiveApp("com.kukantv");
        registerLiveApp("com.fengyun.live");

        // Listed apps come after every built-in, and duplicates of built-ins are skipped by
        // registerLiveAppPlaced.
        registerListedApps();

        // ignoreInstalled is true, so this package is registered even when it is not installed.
        addNewApp("com.newtv.cboxtv", null, true);
    }

    /**
     * Rejects an empty name and, unless ignoreInstalled, uninstalled packages; returns true
     * without changes when the package is already registered.
     */
    private boolean addNewApp(String pkgName, String newAppConf, boolean ignoreInstalled) {
        MyLog.d(TAG, "register new app live:" + pkgName);

        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        if (!BaseUtils.checkPackageInstalled(context, pkgName) && !ignoreInstalled) {
            return false;
        }

        for (int i = 0; i < registeredApps.size(); i++) {
            String packName = (String) registeredApps.get(i);
            if (packName.equals(pkgName)) {
                MyLog.d(TAG, "this package has been registered, " + pkgName);
                return true;
            }
        }

        String pkgDispName = BaseUtils.getApplicationNameByPackageName(context, pkgName);

        pkgDispName = TextUtils.isEmpty(pkgDispName) ? "" : pkgDispName;

        LiveController controller = new NewAppLiveFactory().create(context);
        controllerMap.put(pkgName, controller);
        registeredApps.add(pkgName);
        appNameMap.put(pkgName, pkgDispName);

        controller.setPackageName(pkgName);
        controller.setAppConfig(newAppConf);

        MyLog.d(TAG, "register new app, **"
                + pkgName.substring(pkgName.length() / 2));

        return true;
    }

    public int getMinAISdk() {
        return LiveVersion.MIN_AI_SDK;
    }

    public int getVersion() {
        return LiveVersion.VERSION;
    }
}
