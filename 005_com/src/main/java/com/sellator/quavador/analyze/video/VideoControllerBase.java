/*
 * Keeps a registry of video app handlers keyed by package name and routes spoken video requests to
 * one of them. initVideoFactory, run directly or posted to the main thread by initTask, clears and
 * refills three shared structures: videoMap from package to VideoController, registeredApps as the
 * ordered priority list, and appNames as display labels. searchByRawName picks a handler through
 * findVideoHandler, stores it in currentVideo, may launch that app and wait, and then hands it the
 * request text. nextVideo, preVideo, openByActorName and hasVideoApp act on that stored handler.
 * When no handler is found, the request can go to a local-port search or lead to an install from
 * an update address.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.video.ChengchengVideo;
import com.android.video.CibnVideoFactory;
import com.android.video.EllaVideoControl;
import com.android.video.IqiyiControllerFactory;
import com.android.video.IqiyiVideoFactory;
import com.android.video.MovieNnControllerFactory;
import com.android.video.OpenVideoController;
import com.android.video.OrangeVideo;
import com.android.video.PumpkinVideoFactory;
import com.android.video.ShenmaVideoFactory;
import com.android.video.SohuVideoFactory;
import com.android.video.TencentVideoController;
import com.android.video.VideoController;
import com.android.video.VideoControllerFactory;
import com.android.video.VideoUtils;
import app.device.AppListUtil;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoControllerBase {
    private static String TAG = "VideoControllerBase";
    private Context context;
    /**
     * Raw map from package name to its VideoController. Several keys may share one controller, as
     * the three ktcp packages do.
     */
    private HashMap videoMap;
    /**
     * Order is priority: getFirstInstalledApp returns the first installed entry, so insertion
     * order and reorderApps decide the fallback handler.
     */
    private ArrayList registeredApps;
    /**
     * Packages that searchByRawName registered after a successful local-port search. Only these
     * are removed by unregisterAppAuto.
     */
    private ArrayList autoRegisteredApps;
    /**
     * An empty label keeps an uninstalled package out of getAppList. Installed packages are listed
     * whatever their label.
     */
    private HashMap appNames;
    /**
     * Refilled in place by updateSuggestedAppList. getDefaultPackage reads it when no default
     * package is stored.
     */
    private volatile ArrayList suggestedApps;
    /**
     * Handler chosen by the last searchByRawName or openVideo call; null until then.
     */
    private VideoController currentVideo;
    /**
     * Set by initVideoFactory to the channel's TV edition package, or to the base package when
     * that one is not installed. findVideoHandler and reorderApps read it.
     */
    private String fallbackPackage = null;
    /**
     * Cleared only for one channel in disableRawSearchForChannel. While false, searchByRawName
     * never tries the local-port search.
     */
    private boolean rawSearchEnabled = true;
    /**
     * Set by setCustomerID. initTask passes it to initVideoFactory, and getUpdateUrl reads it
     * directly.
     */
    private String customerId = null;
    private static VideoControllerBase instance = null;

    private VideoControllerBase(Context context) {
        this.context = context;
        this.currentVideo = null;
        this.suggestedApps = new ArrayList();
        this.videoMap = new HashMap();
        this.registeredApps = new ArrayList();
        this.autoRegisteredApps = new ArrayList();
        this.appNames = new HashMap();
    }

    /**
     * Resolves a handler in three steps. An app name found in the request overrides packageName,
     * then videoMap is looked up by that package. Only when that lookup fails and the request is
     * not empty does it fall back to the stored or suggested default, and then to the first
     * installed registered app. Example: a request matching the second name group, with neither
     * com.gitvdemo.video nor fallbackPackage installed but com.tvxm.launcher installed, resolves
     * to the com.tvxm.launcher handler. Returns null when no step reaches a registered package.
     */
    private VideoController findVideoHandler(String packageName, String movieName) {
        VideoController videoAppBase = null;
        // An app name spoken in the request selects its package
        if (!TextUtils.isEmpty(movieName)) {
            movieName = movieName.toLowerCase();
            if (movieName.contains("腾讯视频") || movieName.contains("云视听极光")) {
                packageName = "com.ktcp.video";
            } else if (movieName.contains("爱奇艺") || movieName.contains("银河奇异果")) {
                // Prefers the voice edition, then the channel's TV edition, then the launcher
                // package. If none is installed it still picks the voice edition, whose handler
                // initVideoFactory always registers.
                if (BaseUtils.checkPackageInstalled(context, "com.gitvdemo.video")) {
                    packageName = "com.gitvdemo.video";
                } else if (BaseUtils.checkPackageInstalled(context, fallbackPackage)) {
                    packageName = fallbackPackage;
                } else if (BaseUtils.checkPackageInstalled(context, "com.tvxm.launcher")) {
                    packageName = "com.tvxm.launcher";
                } else {
                    packageName = "com.gitvdemo.video";
                }
            } else if (movieName.contains("优酷") || movieName.contains("cibn") || movieName.contains("CIBN") || movieName.contains("酷喵影视")) {
                packageName = "com.cibn.tv";
            } else if (movieName.contains("南瓜电影")) {
                packageName = "com.vcinema.client.tv";
            } else if (movieName.contains("b站") || movieName.contains("云视听小电视")) {
                packageName = "com.xiaodianshi.tv.yst";
            }
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // A package missing from the map, including one removed by unregisterApp, gives
                // null here and falls through to the checks below.
                videoAppBase = (VideoController) this.videoMap.get(packageName);
            }
        } catch (Exception ignored) {
        }
        if (videoAppBase != null) {
            return videoAppBase;
        }
        // With no request text there is nothing to route to a default app, so an unknown package
        // ends here with null.
        if (TextUtils.isEmpty(movieName)) {
            return null;
        }
        // The requested package is replaced here: the default comes from settings or suggestions,
        // otherwise from the first installed entry in priority order.
        if (TextUtils.isEmpty(packageName = getDefaultPackage())) {
            packageName = getFirstInstalledApp();
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                videoAppBase = (VideoController) this.videoMap.get(packageName);
            }
        } catch (Exception ignored) { }
        return videoAppBase;
    }

    private void registerApp(String packageName) {
        // Appends an EllaVideoControl handler. Nothing happens when the package is already
        // registered.
        this.registerAppInternal(packageName, false);
    }

    /**
     * Records the package in both lists so that unregisterAppAuto can later remove it. A package
     * already present in either list is left alone.
     */
    private void registerAutoApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (!this.autoRegisteredApps.contains(packageName) && !this.registeredApps.contains(packageName)) {
            this.autoRegisteredApps.add(packageName);
            this.registerAppInternal(packageName, false);
        }
    }

    /**
     * Passes each package that AppListUtil reports for the value 8 to registerNewApp, with no
     * service package. That call skips uninstalled and already registered packages. A failure for
     * one package is swallowed so the rest still register.
     */
    private void registerOpenVideoApps() {
        MyLog.d(TAG, "register all open video");
        try {
            List<String> videoApps = AppListUtil.findPackagesWithValue(this.context, 8L);
            if (videoApps == null || videoApps.isEmpty()) {
                MyLog.d(TAG, "no app :" + 8L);
                return;
            }
            for (int index = 0; index < videoApps.size(); ++index) {
                try {
                    String packageName = videoApps.get(index);
                    this.registerNewApp(packageName, null);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Packages of type 1 from VideoUtils get the EllaVideoControl handler through registerApp.
     * They are appended after those already listed, and duplicates are skipped.
     */
    private void registerPrimaryApps() {
        List<String> primaryVideoApps = VideoUtils.getPackagesByType(this.context, 1);
        if (primaryVideoApps == null || primaryVideoApps.isEmpty()) {
            MyLog.d(TAG, "no app :1");
            return;
        }
        for (int index = 0; index < primaryVideoApps.size(); ++index) {
            String pkg = primaryVideoApps.get(index);
            this.registerApp(pkg);
        }
    }

    /**
     * Creates the single instance on first use. The first caller's context is kept, and later
     * context arguments are ignored.
     */
    public static VideoControllerBase getInstance(Context context) {
        if (instance == null) {
            instance = new VideoControllerBase(context);
        }
        return instance;
    }

    /**
     * Ignores the context argument. It returns true when packageName equals a registered package
     * name.
     */
    public boolean checkCategory(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName) && this.registeredApps != null) {
            try {
                for (int i = 0; i < this.registeredApps.size(); ++i) {
                    String item = (String) this.registeredApps.get(i);
                    // Compares by exact string equality, so letter case and surrounding spaces
                    // must match the registered name.
                    if (!TextUtils.isEmpty(item) && item.equals(packageName)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds a new list: installed registered packages first, in priority order, then uninstalled
     * ones with a non-empty label. For example, registeredApps [A uninstalled and labelled, B
     * installed, C uninstalled and unlabelled] gives [B, A].
     */
    public ArrayList<String> getAppList() {
        MyLog.d(TAG, "getAppList");
        ArrayList<String> visibleApps = new ArrayList<>();
        for (int i = 0; i < this.registeredApps.size(); ++i) {
            String pkg = (String) this.registeredApps.get(i);
            if (BaseUtils.checkPackageInstalled(this.context, pkg)) {
                visibleApps.add(pkg);
            }
        }
        // Apps not installed are listed only when they have a display name
        for (int i = 0; i < this.registeredApps.size(); ++i) {
            String pkg = (String) this.registeredApps.get(i);
            if (!BaseUtils.checkPackageInstalled(this.context, pkg)) {
                String name = (String) this.appNames.get(pkg);
                if (!TextUtils.isEmpty(name)) {
                    visibleApps.add(pkg);
                }
            }
        }
        return visibleApps;
    }

    public HashMap<String, String> getAppListMap() {
        MyLog.d(TAG, "getAppListMap");
        // Returns the registry's own map, so later registrations show up in it and a caller's
        // changes alter the labels this class uses.
        return this.appNames;
    }

    public int getMinAISdk() {
        return 14021;
    }

    public int getVersion() {
        return 171;
    }

    /**
     * Ignores movieName. It only asks the handler picked by the last search or openVideo, and
     * returns false before any handler was picked.
     */
    public boolean hasVideoApp(String movieName) {
        return this.currentVideo != null ? this.currentVideo.isAppInstalled() : false;
    }

    /**
     * Posts initVideoFactory to the main looper, so the rebuild runs on the main thread after the
     * current message. It reads the customerId field when it runs, so setCustomerID must be called
     * before the posted task executes to take effect.
     */
    public void initTask() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "init task");
                    VideoControllerBase.this.initVideoFactory(VideoControllerBase.this.context, VideoControllerBase.this.customerId);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears every registry and rebuilds it, so handlers added by registerNewApp or
     * registerAutoApp are lost unless found again. Order matters: hard-coded packages come first,
     * then fallback, open, type-1 and type-2 apps, and each step skips anything already listed.
     * reorderApps then moves channel-specific entries. The context argument is not used;
     * this.context is.
     */
    public void initVideoFactory(Context context, String customerId) {
        MyLog.d(TAG, "initVideoFactory," + customerId);
        this.suggestedApps.clear();
        this.videoMap.clear();
        this.registeredApps.clear();
        this.autoRegisteredApps.clear();
        this.appNames.clear();
        if (TextUtils.isEmpty(customerId)) {
            // This local value drives the fallbackPackage and position choices below.
            // disableRawSearchForChannel and reorderApps read the customerId field instead.
            customerId = BaseUtils.getChannelID(this.context);
        }
        
        VideoController galaxyVideo = new IqiyiVideoFactory().createHandler(this.context);
        galaxyVideo.setPackageName("com.gitvdemo.video");
        this.videoMap.put("com.gitvdemo.video", galaxyVideo);
        this.registeredApps.add("com.gitvdemo.video");
        this.appNames.put("com.gitvdemo.video", "银河奇异果[语音版]");
        
        // One controller instance serves all three ktcp packages, so any state held inside it is
        // shared among them.
        VideoController ktcpNormal = new TencentVideoController(this.context);
        this.videoMap.put("com.ktcp.video", ktcpNormal);
        this.registeredApps.add("com.ktcp.video");
        this.appNames.put("com.ktcp.video", "云视听极光");
        
        this.videoMap.put("com.ktcp.tvvideo", ktcpNormal);
        this.registeredApps.add("com.ktcp.tvvideo");
        this.appNames.put("com.ktcp.tvvideo", "云视听极光TV");
        
        this.videoMap.put("com.ktcp.svideo", ktcpNormal);
        this.registeredApps.add("com.ktcp.svideo");
        this.appNames.put("com.ktcp.svideo", "云视听极光极速版");
        
        VideoController qiyiPad = new IqiyiControllerFactory().createController(this.context);
        this.videoMap.put("com.qiyi.video.pad", qiyiPad);
        this.registeredApps.add("com.qiyi.video.pad");
        // An empty label keeps this package out of getAppList unless it is installed.
        this.appNames.put("com.qiyi.video.pad", "");
        
        VideoController qiyiStd = new IqiyiControllerFactory().createController(this.context);
        qiyiStd.setPackageName("com.qiyi.video");
        this.videoMap.put("com.qiyi.video", qiyiStd);
        this.registeredApps.add("com.qiyi.video");
        this.appNames.put("com.qiyi.video", "");
        
        VideoController huanwangVideo = new IqiyiVideoFactory().createHandler(this.context);
        huanwangVideo.setPackageName("com.huanwang.activityapi");
        this.videoMap.put("com.huanwang.activityapi", huanwangVideo);
        this.registeredApps.add("com.huanwang.activityapi");
        this.appNames.put("com.huanwang.activityapi", "");
        
        // Channel-specific package of the TV edition, if installed
        this.fallbackPackage = "com.gitvvideo.weihaoapk";
        if (customerId.equals("080087")) {
            this.fallbackPackage = "com.qiyivideo.sibichi";
        } else if (customerId.equals("080088")) {
            this.fallbackPackage = "com.qiyivideo.sibichi";
        } else if (customerId.equals("080093")) {
            this.fallbackPackage = "com.gitvvideo.iqyzhineng";
        } else if (customerId.equals("080226")) {
            this.fallbackPackage = "com.gitvvideo.shanghaishijiu";
        }
        if (!BaseUtils.checkPackageInstalled(this.context, this.fallbackPackage)) {
            this.fallbackPackage = "com.gitvvideo.weihaoapk";
        }
        
        VideoController weihaoVideo = new IqiyiVideoFactory().createHandler(this.context);
        weihaoVideo.setPackageName(this.fallbackPackage);
        // Keyed by the resolved package, so only one of the candidate TV edition packages is
        // registered per rebuild.
        this.videoMap.put(this.fallbackPackage, weihaoVideo);
        this.registeredApps.add(this.fallbackPackage);
        this.appNames.put(this.fallbackPackage, "银河奇异果TV");
        
        VideoController letvVideo = new LetvVideoFactory().createVideo(this.context);
        this.videoMap.put("com.letv.leso", letvVideo);
        this.registeredApps.add("com.letv.leso");
        this.appNames.put("com.letv.leso", "乐视频/万象搜索");
        
        VideoController cibnVideo = new CibnVideoFactory().createController(this.context);
        this.videoMap.put("com.cibn.tv", cibnVideo);
        this.registeredApps.add("com.cibn.tv");
        this.appNames.put("com.cibn.tv", "CIBN酷喵");
        
        VideoController ystVideo = new VideoControllerFactory().createController(this.context);
        this.videoMap.put("com.xiaodianshi.tv.yst", ystVideo);
        this.registeredApps.add("com.xiaodianshi.tv.yst");
        this.appNames.put("com.xiaodianshi.tv.yst", "云视听小电视");
        
        VideoController vcinemaVideo = new PumpkinVideoFactory().createController(this.context);
        this.videoMap.put("com.vcinema.client.tv", vcinemaVideo);
        this.registeredApps.add("com.vcinema.client.tv");
        this.appNames.put("com.vcinema.client.tv", "南瓜电影");
        
        VideoController taitanVideo = new CibnVideoFactory().createController(this.context);
        taitanVideo.setPackageName("com.youku.taitan.tv");
        this.videoMap.put("com.youku.taitan.tv", taitanVideo);
        this.registeredApps.add("com.youku.taitan.tv");
        this.appNames.put("com.youku.taitan.tv", "");
        
        VideoController sohuVideo = new SohuVideoFactory().createController(this.context);
        this.videoMap.put("com.sohuott.tv.vod", sohuVideo);
        this.registeredApps.add("com.sohuott.tv.vod");
        this.appNames.put("com.sohuott.tv.vod", "云视听悦厅TV");
        
        VideoController sohuLiteVideo = new SohuVideoFactory().createController(this.context);
        sohuLiteVideo.setPackageName("com.sohuott.tv.lite");
        this.videoMap.put("com.sohuott.tv.lite", sohuLiteVideo);
        this.registeredApps.add("com.sohuott.tv.lite");
        this.appNames.put("com.sohuott.tv.lite", "");
        
        // Unlike most entries here, this one is registered only when installed.
        if (BaseUtils.checkPackageInstalled(this.context, "com.bestv.ott")) {
            VideoController bestvVideo = new OrangeVideo(this.context);
            bestvVideo.setPackageName("com.bestv.ott");
            this.videoMap.put("com.bestv.ott", bestvVideo);
            this.registeredApps.add("com.bestv.ott");
            this.appNames.put("com.bestv.ott", "视频");
        }
        
        VideoController orangeVideo = new OrangeVideo(this.context);
        orangeVideo.setPackageName("tv.fun.orgban");
        this.videoMap.put("tv.fun.orgban", orangeVideo);
        this.registeredApps.add("tv.fun.orgban");
        this.appNames.put("tv.fun.orgban", "橙子瓣瓣");
        
        VideoController dangbeiVideo = new DangbeiVideoFactory().createVideo(this.context);
        // Keyed by whatever package the factory-made handler reports, since no setPackageName call
        // comes before this.
        this.videoMap.put(dangbeiVideo.getPackageName(), dangbeiVideo);
        this.appNames.put(dangbeiVideo.getPackageName(), "当贝视频");
        
        // Three channels, or any device where the package is installed, put it first in the
        // priority list. Otherwise it is appended.
        if (customerId.equals("080100") || customerId.equals("080103") || customerId.equals("080120")) {
            this.registeredApps.add(0, dangbeiVideo.getPackageName());
        } else if (BaseUtils.checkPackageInstalled(this.context, dangbeiVideo.getPackageName())) {
            this.registeredApps.add(0, dangbeiVideo.getPackageName());
        } else {
            this.registeredApps.add(dangbeiVideo.getPackageName());
        }
        
        VideoController launcherVideo = new IqiyiVideoFactory().createHandler(this.context);
        launcherVideo.setPackageName("com.tvxm.launcher");
        this.videoMap.put("com.tvxm.launcher", launcherVideo);
        this.registeredApps.add("com.tvxm.launcher");
        this.appNames.put("com.tvxm.launcher", "");
        
        VideoController haiyinVideo = new MovieNnControllerFactory().createController(this.context);
        this.videoMap.put("com.haiyin.ynnmovie", haiyinVideo);
        this.registeredApps.add("com.haiyin.ynnmovie");
        this.appNames.put("com.haiyin.ynnmovie", "");

        // Registered through registerFallbackApp without an install check. com.bcy.app goes
        // through registerNewApp, and only when it is installed.
        this.registerFallbackApp("com.bcy.tv");
        if (BaseUtils.checkPackageInstalled(this.context, "com.bcy.app")) {
            this.registerNewApp("com.bcy.app", null);
        }

        // Each package gets an EllaVideoControl handler and an empty label. Packages already
        // registered are skipped.
        this.registerApp("com.ella.tvbox");
        this.registerApp("com.senmang.CatBox");
        this.registerApp("com.senmang.itvbox");
        this.registerApp("com.centent.jiujiu");
        this.registerApp("com.mygithub0.tvbox0.osdX");
        this.registerApp("com.keyunsoftware.cc");
        this.registerApp("com.huaxisoftware.cc");
        this.registerApp("android.dazhongys.tvapp");
        this.registerApp("com.zjystv.tv");
        this.registerApp("com.shenma.yuyingtv");

        // Three packages each get their own ChengchengVideo instance. The first keeps the
        // handler's own package, and the other two set theirs.
        VideoController chengchengVideo = new ChengchengVideo(this.context);
        this.videoMap.put("com.chengchengtv.appsj", chengchengVideo);
        this.registeredApps.add("com.chengchengtv.appsj");
        this.appNames.put("com.chengchengtv.appsj", "");
        
        VideoController gaoqingVideo = new ChengchengVideo(this.context);
        gaoqingVideo.setPackageName("com.gaoqingyingshitv.appsj");
        this.videoMap.put("com.gaoqingyingshitv.appsj", gaoqingVideo);
        this.registeredApps.add("com.gaoqingyingshitv.appsj");
        this.appNames.put("com.gaoqingyingshitv.appsj", "");
        
        VideoController xingxingVideo = new ChengchengVideo(this.context);
        xingxingVideo.setPackageName("com.xingxingshipintv.appsj");
        this.videoMap.put("com.xingxingshipintv.appsj", xingxingVideo);
        this.registeredApps.add("com.xingxingshipintv.appsj");
        this.appNames.put("com.xingxingshipintv.appsj", "");

        this.registerFallbackApp("com.sytvpro.tv");
        this.registerFallbackApp("com.htyy.tv");
        this.registerFallbackApp("com.yssp.tv");
        this.registerFallbackApp("com.qysj.tv");
        // These discovery steps run after the hard-coded entries, so a package already listed
        // keeps its specific handler instead of a generic one.
        this.registerOpenVideoApps();
        this.registerPrimaryApps();
        this.registerSecondaryApps();
        this.disableRawSearchForChannel(this.customerId);

        // A failure while reordering is only logged, and the list stays as built.
        try {
            this.reorderApps(this.customerId);
        } catch (Exception ex) {
            MyLog.d(TAG, ex.getMessage());
        }
    }

    /**
     * Does nothing until a handler has been picked; preVideo follows the same rule.
     */
    public void nextVideo() {
        if (this.currentVideo != null) {
            this.currentVideo.playNext();
        }
    }

    /**
     * Despite its parameter name, the string goes to the current handler's handleCommand. Returns
     * false when no handler is picked.
     */
    public boolean openByActorName(String packageName) {
        MyLog.d(TAG, "openByActorName:" + packageName);
        return this.currentVideo != null ? this.currentVideo.handleCommand(packageName) : false;
    }

    /**
     * Keeps an existing handler. Otherwise it picks one the same way as findVideoHandler's last
     * step: the default package, else the first installed entry. Does nothing when neither
     * resolves to a registered package.
     */
    public void openVideo() {
        if (this.currentVideo == null) {
            String defaultPackage = this.getDefaultPackage();
            if (TextUtils.isEmpty(defaultPackage)) {
                defaultPackage = this.getFirstInstalledApp();
            }
            if (!TextUtils.isEmpty(defaultPackage)) {
                this.currentVideo = (VideoController) this.videoMap.get(defaultPackage);
            }
        }
        if (this.currentVideo != null) {
            this.currentVideo.openVideo();
        }
    }

    public void preVideo() {
        if (this.currentVideo != null) {
            this.currentVideo.playPrevious();
        }
    }

    /**
     * Returns true without changes when the package is already registered, so its existing handler
     * and service package stay. It returns false for an empty or uninstalled package.
     */
    public boolean registerNewApp(String packageName, String servicePackage) {
        MyLog.d(TAG, "register new app video:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (!BaseUtils.checkPackageInstalled(this.context, packageName)) {
            return false;
        }
        for (int i = 0; i < this.registeredApps.size(); ++i) {
            String existing = (String) this.registeredApps.get(i);
            if (existing.equals(packageName)) {
                MyLog.d(TAG, "this package has been registered, " + packageName);
                return true;
            }
        }
        // Falls back to the package name, so the label is never empty and the app always shows in
        // getAppList.
        String displayName = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
        if (TextUtils.isEmpty(displayName)) {
            displayName = packageName;
        }
        
        VideoController dynamicVideo = new OpenVideoController(this.context);
        this.videoMap.put(packageName, dynamicVideo);
        this.registeredApps.add(packageName);
        this.appNames.put(packageName, displayName);
        // The handler is stored before its package and service package are set. Both are set
        // before the method returns.
        dynamicVideo.setPackageName(packageName);
        dynamicVideo.setServicePackage(servicePackage);
        MyLog.d(TAG, "register new app, " + packageName + ", " + displayName);
        return true;
    }

    /**
     * Routes a spoken request; movieName must not be null, since it is lower-cased first. For a
     * package that is not registered it tries a local-port search first and auto-registers on
     * success. Otherwise it resolves a handler, launches the app and waits when needed, and passes
     * the handler the text. With no handler it retries the port search, and failing that speaks an
     * apology and starts an install. Returns true whenever one of these routes took the request.
     */
    public boolean searchByRawName(String packageName, String movieName) {
        String name = movieName.toLowerCase();
        MyLog.d(TAG, "searchByRawName:" + name);
        // A registered package skips this step so that its own handler is used.
        if (this.rawSearchEnabled && !TextUtils.isEmpty(packageName) && !this.checkCategory(this.context, packageName)) {
            if (VideoUtils.searchPackageOnLocalPorts(this.context, packageName, name)) {
                this.registerAutoApp(packageName);
                return true;
            }
        }
        // currentVideo is replaced even when the result is null, so nextVideo and the related
        // calls follow this result.
        this.currentVideo = this.findVideoHandler(packageName, name);
        if (this.currentVideo != null) {
            // The app is launched here only when the requested package is empty or not registered,
            // that is, when the handler came from the app-name or default lookup.
            if (!this.checkCategory(this.context, packageName)) {
                try {
                    // Give the app time to start before searching
                    if (this.currentVideo.needsLaunch()) {
                        this.currentVideo.launchVideo(false);
                        if (TextUtils.isEmpty(packageName)) {
                            Thread.sleep(500L);
                        } else {
                            // Thread.sleep blocks the caller for at least one second here. A
                            // handler delay of 300 ms becomes 1000 ms, and 2500 ms is used as is.
                            // An empty packageName waits a fixed 500 ms instead.
                            long delay = this.currentVideo.getDelay();
                            if (delay < 1000L) {
                                delay = 1000L;
                            }
                            Thread.sleep(delay);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return this.currentVideo.handleCommandText(packageName, name);
        } else if (this.rawSearchEnabled && VideoUtils.searchPackageOnLocalPorts(this.context, packageName, name)) {
            if (!TextUtils.isEmpty(packageName)) {
                this.registerAutoApp(packageName);
            }
            return true;
        } else {
            String downloadUrl = this.getUpdateUrl();
            if (!TextUtils.isEmpty(downloadUrl)) {
                // Speaks a fixed apology through the synthesizer service, then starts an install
                // from the update address.
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加电影电视剧语音功能！");
                // Hosts whose own version code is above 14026 use the overload that takes an extra
                // label argument.
                if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
                    BaseUtils.startAppInstallServiceForce(this.context, downloadUrl, "下载视频软件");
                } else {
                    BaseUtils.startAppInstallServiceForce(this.context, downloadUrl);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Affects initVideoFactory only when it runs through initTask. getUpdateUrl uses the value
     * right away.
     */
    public void setCustomerID(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Removes the package from the three registries; other packages that share its controller keep
     * it. ArrayList.remove(Object) drops only the first occurrence. autoRegisteredApps is not
     * touched, so a later registerAutoApp call for this package still sees it as present and does
     * nothing.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(TAG, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            this.videoMap.remove(packageName);
            this.registeredApps.remove(packageName);
            this.appNames.remove(packageName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Only removes packages that registerAutoApp added, so hard-coded and discovered entries stay
     * registered.
     */
    public void unregisterAppAuto(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (this.autoRegisteredApps.contains(packageName)) {
            this.autoRegisteredApps.remove(packageName);
            this.unregisterApp(packageName);
        }
    }

    /**
     * Copies entries into the existing list instead of replacing it. A null argument fails after
     * the clear, so the list is left empty.
     */
    public void updateSuggestedAppList(ArrayList<String> suggestedApps) {
        try {
            this.suggestedApps.clear();
            for (int i = 0; i < suggestedApps.size(); ++i) {
                String pkg = (String) suggestedApps.get(i);
                this.suggestedApps.add(pkg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an EllaVideoControl for the package and prepends or appends it. Nothing happens when
     * the package is already listed, so the first handler registered for a package is kept.
     * packageName must not be null, and the log shows only the second half of it.
     */
    private void registerAppInternal(String packageName, boolean insertFirst) {
        if (this.registeredApps.contains(packageName)) {
            return;
        }
        MyLog.d(TAG, "register app: **" + packageName.substring(packageName.length() / 2));
        VideoController provider = new EllaVideoControl(this.context);
        provider.setPackageName(packageName);
        this.videoMap.put(packageName, provider);
        if (insertFirst) {
            this.registeredApps.add(0, packageName);
        } else {
            this.registeredApps.add(packageName);
        }
        this.appNames.put(packageName, "");
    }

    /**
     * Type-2 packages get the ShenmaVideoFactory handler through registerFallbackApp and are
     * appended after everything else.
     */
    private void registerSecondaryApps() {
        List<String> secondaryVideoApps = VideoUtils.getPackagesByType(this.context, 2);
        if (secondaryVideoApps == null || secondaryVideoApps.isEmpty()) {
            MyLog.d(TAG, "no app :2");
            return;
        }
        for (int index = 0; index < secondaryVideoApps.size(); ++index) {
            String pkg = secondaryVideoApps.get(index);
            this.registerFallbackApp(pkg);
        }
    }

    /**
     * Scans registeredApps in priority order and returns the first installed package. Returns null
     * when none is installed or the list is empty.
     */
    private String getFirstInstalledApp() {
        String firstInstalled = null;
        if (this.registeredApps != null && !this.registeredApps.isEmpty()) {
            for (int i = 0; i < this.registeredApps.size(); ++i) {
                String pkg = (String) this.registeredApps.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, pkg)) {
                    firstInstalled = pkg;
                    break;
                }
            }
            MyLog.d(TAG, "got installed:" + firstInstalled);
            return firstInstalled;
        }
        return firstInstalled;
    }

    /**
     * Reads the saved default, using AppTypeInfo's default when none is stored. If that is empty,
     * it takes the first installed suggested app. The result is null unless it is non-empty and
     * installed, so a saved default that is no longer installed gives null without trying the
     * suggestions.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String defaultPackage = sharedPrefsCtl.load(this.context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        MyLog.d(TAG, "default:" + defaultPackage);
        if (TextUtils.isEmpty(defaultPackage) && this.suggestedApps != null) {
            for (int i = 0; i < this.suggestedApps.size(); ++i) {
                String pkg = (String) this.suggestedApps.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, pkg)) {
                    defaultPackage = pkg;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(defaultPackage)) {
            return null;
        }
        if (!BaseUtils.checkPackageInstalled(this.context, defaultPackage)) {
            return null;
        }
        MyLog.d(TAG, "default:" + defaultPackage);
        return defaultPackage;
    }

    // Moves packages to the front (or back) of the list for specific channels
    private void reorderApps(String customerId) {
        // Each move removes a package, then reinserts it at index 0, so the package moved last
        // ends up first. For channel 080142 the list then begins with com.ktcp.video, then
        // com.ktcp.tvvideo.
        if (TextUtils.isEmpty(customerId)) {
            return;
        }
        if (customerId.equals("080142")) {
            this.registeredApps.remove("com.ktcp.tvvideo");
            this.registeredApps.add(0, "com.ktcp.tvvideo");
            this.registeredApps.remove("com.ktcp.video");
            this.registeredApps.add(0, "com.ktcp.video");
        }
        if (customerId.equals("080204")) {
            this.registeredApps.remove("com.keyunsoftware.cc");
            this.registeredApps.add(0, "com.keyunsoftware.cc");
        }
        // After this block the list begins com.sohuott.tv.lite, com.vcinema.client.tv,
        // com.ktcp.video.
        if (customerId.equals("080221") || customerId.equals("080279") || customerId.equals("080281") || customerId.equals("080267")) {
            this.registeredApps.remove("com.sohuott.tv.lite");
            this.registeredApps.remove("com.vcinema.client.tv");
            this.registeredApps.remove("com.ktcp.video");
            this.registeredApps.add(0, "com.ktcp.video");
            this.registeredApps.add(0, "com.vcinema.client.tv");
            this.registeredApps.add(0, "com.sohuott.tv.lite");
        }
        if (customerId.equals("080193")) {
            this.registeredApps.remove("com.cibn.tv");
            this.registeredApps.add(0, "com.cibn.tv");
            this.registeredApps.remove("com.ktcp.svideo");
            this.registeredApps.add(0, "com.ktcp.svideo");
            this.registeredApps.remove("com.vcinema.client.tv");
            this.registeredApps.add(0, "com.vcinema.client.tv");
            this.registeredApps.remove("tv.fun.orgban");
            this.registeredApps.add(0, "tv.fun.orgban");
            this.registeredApps.remove("com.shenma.yuyingtv");
            this.registeredApps.add(0, "com.shenma.yuyingtv");
        }
        if (customerId.equals("080207") || customerId.equals("080276")) {
            this.registeredApps.remove("com.letv.leso");
            this.registeredApps.add(0, "com.letv.leso");
        }
        // Here the TV edition package moves to the end of the list, giving it the lowest priority.
        if (customerId.equals("080118")) {
            this.registeredApps.remove(this.fallbackPackage);
            this.registeredApps.add(this.fallbackPackage);
        }
    }

    private void registerFallbackApp(String packageName) {
        this.registerFallbackApp(packageName, false);
    }

    /**
     * Same rule as registerAppInternal, but with the ShenmaVideoFactory handler. packageName must
     * not be null.
     */
    private void registerFallbackApp(String packageName, boolean insertFirst) {
        if (this.registeredApps.contains(packageName)) {
            return;
        }
        MyLog.d(TAG, "register app: **" + packageName.substring(packageName.length() / 2));
        VideoController fallbackVideo = new ShenmaVideoFactory().createController(this.context);
        fallbackVideo.setPackageName(packageName);
        this.videoMap.put(packageName, fallbackVideo);
        if (insertFirst) {
            this.registeredApps.add(0, packageName);
        } else {
            this.registeredApps.add(packageName);
        }
        this.appNames.put(packageName, "");
    }

    /**
     * Only one channel ID switches raw search off. initVideoFactory never sets the flag back, so
     * once off it stays off for this instance.
     */
    private void disableRawSearchForChannel(String customerId) {
        if (TextUtils.isEmpty(customerId)) {
            return;
        }
        if (customerId.equals("080208")) {
            this.rawSearchEnabled = false;
        }
    }

    // Uses the customer's own update list when it is reachable
    private String getUpdateUrl() {
        String updateUrl = "https://ad.data.vendor.example/apks/preinstall/default/video/";
        // Probes the channel-specific update.xml, passing 200 to isUrlReachable. When customerId
        // is unset or the probe fails, the shared update.xml under the same base is returned.
        if (!TextUtils.isEmpty(this.customerId) && VideoUtils.isUrlReachable(updateUrl + this.customerId + "/update.xml", 200)) {
            updateUrl += this.customerId + "/update.xml";
            return updateUrl;
        } else {
            updateUrl += "update.xml";
            return updateUrl;
        }
    }
}
