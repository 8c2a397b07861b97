/*
 * Keeps a registry that maps video app package names to controller objects and routes voice-driven
 * video commands (open, search, next, previous, open by actor) to the controller for the chosen
 * app. initVideoFactory builds three parallel structures: the controller map, an ordered package
 * list and a label map. Lookups such as findController, findInstalledApp and openVideo then read
 * those structures together with a stored default-app preference and a suggested-app list.
 * currentVideo is set by searchByRawName or openVideo, and the playback methods act only on it. A
 * single instance is shared through getInstance, so all callers see the same registry.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.video.ChengchengControllerFactory;
import com.android.video.CibnControllerFactory;
import com.android.video.DangbeiControllerFactory;
import com.android.video.DefaultAppControllerFactory;
import com.android.video.GenericAppControllerFactory;
import com.android.video.IqiyiControllerFactory;
import com.android.video.LesoControllerFactory;
import com.android.video.PackageControllerFactory;
import com.android.video.VcinemaControllerFactory;
import com.android.video.VideoAppBase;
import com.android.video.VideoControlFactory;
import com.android.video.VideoControllerFactory;
import com.android.video.VideoUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoControllerBase {

    private Context context;
    private static VideoControllerBase instance;
    private static String logTag = "VideoControllerBase";

    /**
     * Maps package name to display label. Apps added through registerAppAtPosition or
     * registerDefaultAppAtPosition get an empty label, which getAppList treats as having no label.
     */
    private HashMap appLabels;
    /**
     * Packages that searchByRawName added on its own. unregisterAppAuto removes only packages
     * listed here, so apps registered at init or through registerNewApp are not removed by it.
     */
    private ArrayList autoRegisteredPackages;
    /**
     * Package name to controller. One controller instance can appear under several keys, as the
     * three packages registered first in initVideoFactory share one.
     */
    private HashMap controllersByPackage;
    /**
     * Controller chosen by the last searchByRawName or openVideo. It may be null, in which case
     * nextVideo, preVideo and openByActorName do nothing.
     */
    private VideoAppBase currentVideo;
    /**
     * Resolved in initVideoFactory from the channel ID. If the resolved package is not installed
     * it is replaced by the fallback package, so it is never null after init.
     */
    private String defaultPackage = null;
    /**
     * Order matters: findInstalledApp returns the first installed entry, so an add(0, ...) call in
     * initVideoFactory gives that package priority.
     */
    private ArrayList registeredPackages;
    /**
     * Cleared only by disableRawSearchOnChannel. When false, searchByRawName skips the generic
     * open-and-search attempts and relies on a registered controller.
     */
    private boolean searchEnabled;
    private volatile ArrayList suggestedApps;
    private String customerId = null;

    private VideoControllerBase(Context context) {
        this.searchEnabled = true;
        this.context = context;
        this.currentVideo = null;
        this.suggestedApps = new ArrayList();
        this.controllersByPackage = new HashMap();
        this.registeredPackages = new ArrayList();
        this.autoRegisteredPackages = new ArrayList();
        this.appLabels = new HashMap();
    }

    /**
     * Returns true only when category equals one of the registered package names. Any exception
     * during the scan is printed and the method returns false.
     */
    public boolean checkCategory(Context context, String category) {
        if (!TextUtils.isEmpty(category) && this.registeredPackages != null) {
            try {
                for (int i = 0; i < this.registeredPackages.size(); i++) {
                    String pkgName = (String) this.registeredPackages.get(i);
                    if (!TextUtils.isEmpty(pkgName) && pkgName.equals(category)) {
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
     * Turns raw search off for one hard-coded channel ID. For any other ID, or for an empty one,
     * the flag is left as it is.
     */
    private void disableRawSearchOnChannel(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (id.equals("080208")) {
            this.searchEnabled = false;
        }
    }

    /**
     * Picks a controller in three steps. First, an app name found in the keyword overrides
     * packageName. Second, the controller registered under that package is looked up. Third, if
     * there is none and the keyword is non-empty, it falls back to the default app or else to the
     * first installed registered package. An empty keyword with an unknown package yields null.
     */
    private VideoAppBase findController(String packageName, String keyword) {
        VideoAppBase controller = null;
        if (!TextUtils.isEmpty(keyword)) {
            // Lower-casing happens before the matching below, so every contains check compares
            // against a lower-case keyword. The returned controller's search gets this same
            // lower-cased text through searchByRawName.
            keyword = keyword.toLowerCase();
            // an app name spoken in the keyword selects that app's package
            if (keyword.contains("腾讯视频") || keyword.contains("云视听极光")) {
                packageName = "com.ktcp.video";
            } else if (keyword.contains("爱奇艺") || keyword.contains("银河奇异果")) {
                // This keyword maps to whatever package initVideoFactory chose as defaultPackage,
                // not to a fixed name. That package is registered under that key, so the lookup
                // below finds its controller.
                packageName = this.defaultPackage;
            } else if (keyword.contains("优酷") || keyword.contains("cibn") || keyword.contains("CIBN") || keyword.contains("酷喵影视")) {
                packageName = "com.cibn.tv";
            } else if (keyword.contains("南瓜电影")) {
                packageName = "com.vcinema.client.tv";
            } else if (keyword.contains("b站") || keyword.contains("云视听小电视")) {
                packageName = "com.xiaodianshi.tv.yst";
            }
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                controller = (VideoAppBase) this.controllersByPackage.get(packageName);
            }
        } catch (Exception e) {
        }
        if (controller != null) {
            return controller;
        }
        // With no keyword to go on, the method does not fall back to a default app. This lets a
        // caller that passes an unknown package and an empty keyword get null.
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        String defaultPackage = findDefaultApp();
        if (TextUtils.isEmpty(defaultPackage)) {
            defaultPackage = findInstalledApp();
        }
        try {
            if (!TextUtils.isEmpty(defaultPackage)) {
                controller = (VideoAppBase) this.controllersByPackage.get(defaultPackage);
            }
        } catch (Exception e2) {
        }
        return controller;
    }

    /**
     * Returns the first entry of registeredPackages that is installed, or null. Because of this,
     * the position each package gets in initVideoFactory decides which app wins when no default is
     * set.
     */
    private String findInstalledApp() {
        String packageName = null;
        if (this.registeredPackages == null || this.registeredPackages.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String candidate = (String) this.registeredPackages.get(i);
            if (BaseUtils.checkPackageInstalled(this.context, candidate)) {
                packageName = candidate;
                break;
            }
        }
        MyLog.d(logTag, "got installed:" + packageName);
        return packageName;
    }

    /**
     * Lazily creates the single instance with the first context passed. Later calls return that
     * instance and ignore their context argument.
     */
    public static VideoControllerBase getInstance(Context context) {
        if (instance == null) {
            instance = new VideoControllerBase(context);
        }
        return instance;
    }

    /**
     * Lists registered packages that are installed or that carry a non-empty label. For example,
     * an uninstalled package added by registerApp has an empty label and is left out, while an
     * uninstalled built-in entry with a label is kept. Order follows registeredPackages.
     */
    public ArrayList<String> getAppList() {
        MyLog.d(logTag, "getAppList");
        ArrayList<String> appPkgNames = new ArrayList<String>();
        for (int i = 0; i < this.registeredPackages.size(); ++i) {
            String pkg = (String) this.registeredPackages.get(i);
            if (BaseUtils.checkPackageInstalled(context, pkg) || !TextUtils.isEmpty((CharSequence) this.appLabels.get(pkg))) {
                appPkgNames.add(pkg);
            }
        }
        return appPkgNames;
    }

    /**
     * Returns the live label map itself, so changes made by the caller or by later register and
     * unregister calls are shared.
     */
    public HashMap<String, String> getAppListMap() {
        MyLog.d(logTag, "getAppListMap");
        return this.appLabels;
    }

    public int getMinAISdk() {
        return 14021;
    }

    public int getVersion() {
        return 136;
    }

    /**
     * The result depends only on whether a current controller exists and reports itself available.
     */
    public boolean hasVideoApp(String category) {
        if (this.currentVideo != null) {
            return this.currentVideo.isAvailable();
        }
        return false;
    }

    /**
     * Posts initVideoFactory to the main looper using the stored customerId. setCustomerID must be
     * called before this for that ID to be used; otherwise an empty ID makes init read the channel
     * ID.
     */
    public void initTask() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    MyLog.d(VideoControllerBase.logTag, "init task");
                    initVideoFactory(
                            VideoControllerBase.this.context,
                            VideoControllerBase.this.customerId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole registry from scratch. Every collection is cleared first, so calling it
     * again does not duplicate entries. The order of the add and add(0, ...) calls sets each
     * package's priority.
     */
    public void initVideoFactory(Context context, String customerID) {

        MyLog.d(logTag, "initVideoFactory," + customerID);
        this.suggestedApps.clear();
        this.controllersByPackage.clear();
        this.registeredPackages.clear();
        this.autoRegisteredPackages.clear();
        this.appLabels.clear();
        // An empty argument falls back to the device channel ID. Every branch below compares
        // against this resolved value.
        if (TextUtils.isEmpty(customerID)) {
            customerID = BaseUtils.getChannelID(this.context);
        }
        if (customerID.equals("080087")) {
            this.defaultPackage = "com.qiyivideo.sibichi";
        } else if (customerID.equals("080088")) {
            this.defaultPackage = "com.qiyivideo.sibichi";
        } else if (customerID.equals("080093")) {
            this.defaultPackage = "com.gitvvideo.iqyzhineng";
        } else if (customerID.equals("080118")) {
            this.defaultPackage = "com.gitvdemo.video";
        } else {
            this.defaultPackage = "com.gitvvideo.weihaoapk";
        }

        // If the package chosen for the channel is not installed, the fixed fallback package is
        // used, so the controller below is always registered under an installed-or-fallback name.
        if (!BaseUtils.checkPackageInstalled(this.context, this.defaultPackage)) {
            this.defaultPackage = "com.gitvvideo.weihaoapk";
        }
        // One controller instance is registered under three package keys, so state set on it
        // applies to all three.
        VideoAppBase videoController = new VideoControlFactory().createController(this.context);
        this.controllersByPackage.put("com.ktcp.video", videoController);
        // For this channel, both packages go to index 0. The second insert lands in front of the
        // first, so the order ends up as com.ktcp.tvvideo, then com.ktcp.video, ahead of
        // everything else.
        if (customerID.equals("080142")) {
            this.registeredPackages.add(0, "com.ktcp.video");
        } else {
            this.registeredPackages.add("com.ktcp.video");
        }

        this.appLabels.put("com.ktcp.video", "云视听极光");
        this.controllersByPackage.put("com.ktcp.tvvideo", videoController);
        if (customerID.equals("080142")) {
            this.registeredPackages.add(0, "com.ktcp.tvvideo");
        } else {
            this.registeredPackages.add("com.ktcp.tvvideo");
        }

        this.appLabels.put("com.ktcp.tvvideo", "云视听极光TV");
        this.controllersByPackage.put("com.ktcp.svideo", videoController);
        this.registeredPackages.add("com.ktcp.svideo");
        this.appLabels.put("com.ktcp.svideo", "云视听极光极速版");
        VideoAppBase iqiyiController = new IqiyiControllerFactory().createController(this.context);
        // The same controller type serves whichever package defaultPackage resolved to, so its
        // package name is set explicitly.
        iqiyiController.setPackageName(this.defaultPackage);
        this.controllersByPackage.put(this.defaultPackage, iqiyiController);
        this.registeredPackages.add(this.defaultPackage);
        this.appLabels.put(this.defaultPackage, "银河奇异果");
        videoController = new LesoControllerFactory().createController(this.context);
        this.controllersByPackage.put("com.letv.leso", videoController);
        if (customerID.equals("080207")) {
            this.registeredPackages.add(0, "com.letv.leso");
        } else {
            this.registeredPackages.add("com.letv.leso");
        }

        this.appLabels.put("com.letv.leso", "乐视频/万象搜索");

        videoController = new CibnControllerFactory().createController(this.context);
        this.controllersByPackage.put("com.cibn.tv", videoController);
        this.registeredPackages.add("com.cibn.tv");
        this.appLabels.put("com.cibn.tv", "CIBN酷喵");
        videoController = new VideoControllerFactory().createController(this.context);
        this.controllersByPackage.put("com.xiaodianshi.tv.yst", videoController);
        this.registeredPackages.add("com.xiaodianshi.tv.yst");
        this.appLabels.put("com.xiaodianshi.tv.yst", "云视听小电视");
        videoController = new VcinemaControllerFactory().createController(this.context);
        this.controllersByPackage.put("com.vcinema.client.tv", videoController);
        this.registeredPackages.add("com.vcinema.client.tv");
        this.appLabels.put("com.vcinema.client.tv", "南瓜电影");

        // This controller supplies its own package name, which is used as the key, the label key
        // and the list entry.
        videoController = new DangbeiControllerFactory().createController(this.context);
        this.controllersByPackage.put(videoController.getPackageName(), videoController);
        this.appLabels.put(videoController.getPackageName(), "当贝视频");
        // For these three channel IDs the package goes first regardless of install state. For
        // other channels it goes first only when installed, and otherwise goes to the end.
        if (customerID.equals("080100") || customerID.equals("080103") || customerID.equals("080120")) {
            this.registeredPackages.add(0, videoController.getPackageName());
        } else {
            if (BaseUtils.checkPackageInstalled(this.context, videoController.getPackageName())) {
                this.registeredPackages.add(0, videoController.getPackageName());
            } else {
                this.registeredPackages.add(videoController.getPackageName());
            }
        }
        // For this channel, defaultPackage is moved from its earlier position to the end of the
        // list, lowering its priority in findInstalledApp.
        if (customerID.equals("080118")) {
            this.registeredPackages.remove(this.defaultPackage);
            this.registeredPackages.add(this.defaultPackage);
        }
        // From here on, registrations go through helpers that skip packages already listed and
        // store an empty label.
        registerDefaultApp("com.bcy.tv");
        registerApp("com.ella.tvbox");
        registerApp("com.senmang.CatBox");
        registerApp("com.senmang.itvbox");
        registerApp("com.mygithub0.tvbox0.osdX");
        if (customerID.equals("080204")) {
            registerAppAtPosition("com.keyunsoftware.cc", true);
        } else {
            registerApp("com.keyunsoftware.cc");
        }
        registerApp("com.huaxisoftware.cc");
        registerApp("android.dazhongys.tvapp");
        // Each of these three packages gets its own controller instance. For the second and third,
        // setPackageName retargets the new instance, and the keys and list entries use the same
        // names.
        VideoAppBase pkgCtl = new ChengchengControllerFactory().createController(this.context);
        this.controllersByPackage.put("com.chengchengtv.appsj", pkgCtl);
        if (customerID.equals("080193")) {
            this.registeredPackages.add(0, "com.chengchengtv.appsj");
        } else {
            this.registeredPackages.add("com.chengchengtv.appsj");
        }

        this.appLabels.put("com.chengchengtv.appsj", "");
        pkgCtl = new ChengchengControllerFactory().createController(this.context);
        pkgCtl.setPackageName("com.gaoqingyingshitv.appsj");
        this.controllersByPackage.put("com.gaoqingyingshitv.appsj", pkgCtl);
        if (customerID.equals("080193")) {
            this.registeredPackages.add(0, "com.gaoqingyingshitv.appsj");
        } else {
            this.registeredPackages.add("com.gaoqingyingshitv.appsj");
        }

        this.appLabels.put("com.gaoqingyingshitv.appsj", "");
        pkgCtl = new ChengchengControllerFactory().createController(this.context);
        pkgCtl.setPackageName("com.xingxingshipintv.appsj");
        this.controllersByPackage.put("com.xingxingshipintv.appsj", pkgCtl);
        if (customerID.equals("080193")) {
            this.registeredPackages.add(0, "com.xingxingshipintv.appsj");
        } else {
            this.registeredPackages.add("com.xingxingshipintv.appsj");
        }

        this.appLabels.put("com.xingxingshipintv.appsj", "");
        registerDefaultApp("com.sytvpro.tv");
        registerDefaultApp("com.htyy.tv");
        registerDefaultApp("com.yssp.tv");
        registerDefaultApp("com.qysj.tv");
        // Packages reported for value 1 get plain package controllers, and those for value 2 get
        // default-app controllers. Both run after the fixed list, so they are appended after it
        // and never replace a fixed entry.
        registerPrimaryApps();
        //第二优先级应用
        registerSecondaryApps();
        // Uses the stored customerId field, not the resolved customerID local, to decide whether
        // raw search stays on.
        disableRawSearchOnChannel(this.customerId);
    }

    public void nextVideo() {
        if (this.currentVideo != null) {
            this.currentVideo.next();
        }
    }

    public boolean openByActorName(String name) {
        MyLog.d(logTag, "openByActorName:" + name);
        if (this.currentVideo != null) {
            return this.currentVideo.openByActorName(name);
        }
        return false;
    }

    /**
     * When nothing is selected yet, the app to open is taken from the default preference, or else
     * from the first installed registered package. If neither resolves to a registered controller,
     * nothing is opened.
     */
    public void openVideo() {
        if (this.currentVideo == null) {
            String packageName = findDefaultApp();
            if (TextUtils.isEmpty(packageName)) {
                packageName = findInstalledApp();
            }
            if (!TextUtils.isEmpty(packageName)) {
                this.currentVideo = (VideoAppBase) this.controllersByPackage.get(packageName);
            }
        }
        if (this.currentVideo != null) {
            this.currentVideo.open();
        }
    }

    public void preVideo() {
        if (this.currentVideo != null) {
            this.currentVideo.previous();
        }
    }


    /**
     * Registers an installed package with a generic controller that launches it with the given
     * action. An already-registered package returns true without changing anything. An empty or
     * uninstalled package returns false. The label falls back to the package name when the system
     * gives no app name.
     */
    public boolean registerNewApp(String packageName, String action) {
        MyLog.d(logTag, "register new app video:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            if (((String) this.registeredPackages.get(i)).equals(packageName)) {
                MyLog.d(logTag, "this package has been registered, " + packageName);
                return true;
            }
        }
        String appName = BaseUtils.getApplicationNameByPackageName(context, packageName);
        if (TextUtils.isEmpty(appName)) {
            appName = packageName;
        }
        VideoAppBase videoController = new GenericAppControllerFactory().createController(context);
        this.controllersByPackage.put(packageName, videoController);
        this.registeredPackages.add(packageName);
        this.appLabels.put(packageName, appName);
        videoController.setPackageName(packageName);
        videoController.setAction(action);
        MyLog.d(logTag, "register new app, " + packageName + ", " + appName);
        return true;
    }

    /**
     * keyword must not be null, since it is lower-cased first. An unregistered, non-empty package
     * is tried first with the generic open-and-search, which auto-registers it on success.
     * Otherwise a controller is resolved and made current, even when that controller is null.
     */
    public boolean searchByRawName(String packageName, String keyword) {
        VideoAppBase controller;
        String rawName = keyword.toLowerCase();
        MyLog.d(logTag, "searchByRawName:" + rawName);
        if (this.searchEnabled && !TextUtils.isEmpty(packageName) && !checkCategory(this.context, packageName) && VideoUtils.tryOpenAndSearch(this.context, packageName, rawName)) {
            registerAppAutomatically(packageName);
            return true;
        }

            controller = findController(packageName, rawName);
            this.currentVideo = controller;
            if (controller != null) {
                // Launch waits apply only when packageName is not a registered package. When the
                // controller needs a launch, the flag is cleared so the wait happens once. Then
                // the calling thread sleeps 500 ms if no package was given, or else the
                // controller's launch delay raised to at least 1000 ms; for example, a delay of
                // 300 becomes 1000.
                if (!checkCategory(this.context, packageName)) {
                    try {
                        if (this.currentVideo.needsLaunch()) {
                            this.currentVideo.setNeedsLaunch(false);
                            if (TextUtils.isEmpty(packageName)) {
                                Thread.sleep(500);
                            } else {
                                long delayVal = this.currentVideo.getLaunchDelay();
                                if (delayVal < 1000) {
                                    delayVal = 1000;
                                }
                                Thread.sleep(delayVal);
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                return this.currentVideo.search(packageName, rawName);
            }
        // With no controller found, the generic open-and-search is tried again, this time also for
        // registered or empty packages. Success auto-registers only a non-empty package.
        if (this.searchEnabled && VideoUtils.tryOpenAndSearch(this.context, packageName, rawName)) {
            if (!TextUtils.isEmpty(packageName)) {
                registerAppAutomatically(packageName);
            }
            return true;
        } else if (TextUtils.isEmpty("https://ad.data.vendor.example/apks/preinstall/default/video/update.xml")) {
            return false;
        } else {
            // When nothing can handle the search, the user hears a spoken notice and an install
            // service is started. The extra label argument is passed only when this app's own
            // version code is above 14026. This branch returns true even though no search ran.
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加电影电视剧语音功能！");
            if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, "https://ad.data.vendor.example/apks/preinstall/default/video/update.xml", "下载视频软件");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context, "https://ad.data.vendor.example/apks/preinstall/default/video/update.xml");
            }
            return true;
        }
    }


    public void setCustomerID(String customerID) {
        this.customerId = customerID;
    }

    /**
     * Removes the package from all three registry structures. It returns true even when the
     * package was not registered, and returns false only for an empty name or an exception.
     */
    public boolean unregisterApp(String pkgName) {
        MyLog.d(logTag, "unregister app:" + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            this.controllersByPackage.remove(pkgName);
            this.registeredPackages.remove(pkgName);
            this.appLabels.remove(pkgName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unregisters only packages that registerAppAutomatically added, so apps registered at init or
     * by registerNewApp survive this call.
     */
    public void unregisterAppAuto(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        if (this.autoRegisteredPackages.contains(pkgName)) {
            this.autoRegisteredPackages.remove(pkgName);
            unregisterApp(pkgName);
        }
    }

    /**
     * Replaces the suggested list in place with a copy of appList. A null appList throws inside
     * the try block, which leaves the list empty.
     */
    public void updateSuggestedAppList(ArrayList<String> appList) {
        try {
            this.suggestedApps.clear();
            for (int i = 0; i < appList.size(); i++) {
                String packageName = (String) appList.get(i);
                this.suggestedApps.add(packageName);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void registerApp(String packageName) {
        registerAppAtPosition(packageName, false);
    }

    /**
     * A package is recorded as auto-registered only when it is in neither list. This keeps
     * unregisterAppAuto from removing an app that was registered some other way.
     */
    private void registerAppAutomatically(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (!this.autoRegisteredPackages.contains(packageName)) {
            if (!this.registeredPackages.contains(packageName)) {
                this.autoRegisteredPackages.add(packageName);
                registerAppAtPosition(packageName, false);
            }
        }
    }

    /**
     * Duplicate registrations are ignored. addFirst puts the package at the head of the priority
     * order. The log shows only the second half of the name; a 14-character name prints from index
     * 7.
     */
    private void registerAppAtPosition(String packageName, boolean addFirst) {
        if (this.registeredPackages.contains(packageName)) {
            return;
        }
        MyLog.d(logTag, "register app: **" + packageName.substring(packageName.length() / 2));
        VideoAppBase videoController = new PackageControllerFactory().createController(this.context);
        videoController.setPackageName(packageName);
        this.controllersByPackage.put(packageName, videoController);
        if (addFirst) {
            this.registeredPackages.add(0, packageName);
        } else {
            this.registeredPackages.add(packageName);
        }
        this.appLabels.put(packageName, "");
    }

    private void registerDefaultApp(String packageName) {
        registerDefaultAppAtPosition(packageName, false);
    }

    /**
     * Same flow as registerAppAtPosition, but with a default-app controller instead of a package
     * controller.
     */
    private void registerDefaultAppAtPosition(String packageName, boolean addFirst) {
        if (this.registeredPackages.contains(packageName)) {
            return;
        }
        MyLog.d(logTag, "register app: **" + packageName.substring(packageName.length() / 2));
        VideoAppBase videoController = new DefaultAppControllerFactory().createController(this.context);
        videoController.setPackageName(packageName);
        this.controllersByPackage.put(packageName, videoController);
        if (addFirst) {
            this.registeredPackages.add(0, packageName);
        } else {
            this.registeredPackages.add(packageName);
        }
        this.appLabels.put(packageName, "");
    }

    private void registerPrimaryApps() {
        List<String> myApps = VideoUtils.getPackagesByValue(this.context, 1);
        if (myApps == null || myApps.isEmpty()) {
            MyLog.d(logTag, "no app :1");
            return;
        }
        for (int i = 0; i < myApps.size(); i++) {
            registerApp((String) myApps.get(i));
        }
    }

    private void registerSecondaryApps() {
        List<String> myApps = VideoUtils.getPackagesByValue(this.context, 2);
        if (myApps == null || myApps.isEmpty()) {
            MyLog.d(logTag, "no app :2");
            return;
        }
        for (int i = 0; i < myApps.size(); i++) {
            registerDefaultApp((String) myApps.get(i));
        }
    }

    /**
     * Reads the saved default video package. If it is empty, the first installed suggested app is
     * used instead. The result is returned only when installed, so a saved but uninstalled package
     * yields null even if a suggested app is installed.
     */
    private String findDefaultApp() {
        String defaultPackage = new SharedPrefsCtl("com.sellator.quavador.setting").load(this.context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        MyLog.d(logTag, "default:" + defaultPackage);
        if (TextUtils.isEmpty(defaultPackage) && this.suggestedApps != null) {
            for (int i = 0; i < this.suggestedApps.size(); i++) {
                String packageName = (String) this.suggestedApps.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, packageName)) {
                    defaultPackage = packageName;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(defaultPackage)) {
            return null;
        }
        if (BaseUtils.checkPackageInstalled(this.context, defaultPackage)) {
            MyLog.d(logTag, "default:" + defaultPackage);
            return defaultPackage;
        }
        return null;
    }


}
