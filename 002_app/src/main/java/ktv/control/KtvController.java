/*
 * Keeps a registry of karaoke apps keyed by package name and routes a spoken or typed request to
 * one of them. initApps rebuilds three parallel collections: an ordered package list, a
 * package-to-handler map and a package-to-display-name map. registerApp and unregisterApp edit the
 * same three collections later. openByRawName picks a handler from keywords in the request,
 * falling back to a stored default, then the preferred list, then the first installed package in
 * list order; if nothing resolves, it announces a message and starts an install from an update
 * URL. setChannelId should be called before initApps, because the reorder step at the end of
 * initApps reads the stored channel id.
 */
package ktv.control;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

import network.UrlChecker;

public class KtvController {
    private static String logTag = "KtvControllerBase";

    private String channelId = null;
    private static KtvController instance;
    private KtvApp currentApp;
    // when set, handlers are only created for apps that are installed
    private boolean newVersion = false;

    /**
     * Reset to false by initApps, then loaded from preferences when the key exists, and forced
     * true when a specific package is installed or a specific channel id is given; this class only
     * exposes it and never reads it itself.
     */
    private boolean ktvFirst;
    /**
     * Ordered package list whose order decides which installed app wins in getInstalledPackage and
     * getInstalledAppList; when newVersion is true it can hold packages that have no handler.
     */
    private ArrayList appPackages;
    /**
     * Display name per package; an empty string counts as no name, which keeps an uninstalled
     * package out of the second pass of getInstalledAppList.
     */
    private HashMap appNames;

    public boolean isKtvFirst() {
        return ktvFirst;
    }

    /**
     * Replaced by initApps and filled by setPreferredPackages; consulted only when the stored
     * default package is empty.
     */
    private volatile ArrayList preferredPackages;

    /**
     * Reads the stored default package from preferences, with AppTypeInfo's default as the
     * fallback; if that is empty, takes the first installed entry of the preferred list. Returns
     * null when the result is empty or not installed, so a stored but uninstalled package is never
     * returned. Example: stored value empty, preferred list [a, b] with only b installed, returns
     * b.
     */
    private String getDefaultPackage() {
        String packageName = null;
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        packageName = sharedPrefsCtl.load(context, "defaultPackageKtv", AppTypeInfo.DEFAULT_PACKAGE_KTV);
        if (TextUtils.isEmpty(packageName) && preferredPackages != null) {
            for (int i = 0; i < preferredPackages.size(); i++) {
                String packageName2 = (String) preferredPackages.get(i);
                if (AppInstallUtils.isInstalled(context, packageName2)) {
                    packageName = packageName2;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(packageName)) {
            return null;
        } else if (!AppInstallUtils.isInstalled(context, packageName)) {
            return null;
        }

        return packageName;
    }

    /**
     * Tries the channel-specific path with a 200 ms reachability check and otherwise returns the
     * shared path without checking it, so it never returns null; openByRawName checks the result
     * again with a 1000 ms timeout.
     */
    private String getUpdateUrl() {
        String url = "http://ad.data.speechvendor.example/apks/preinstall/default/karaok/" + channelId + "/update.xml";
        boolean reachable = UrlChecker.isReachable(url, 200);
        if (reachable) {
            return url;
        }
        url = "http://ad.data.speechvendor.example/apks/preinstall/default/karaok/update.xml";
        return url;
    }

    /**
     * Returns the first installed package in appPackages order, or null when the list is null,
     * empty or holds nothing installed.
     */
    private String getInstalledPackage() {
        String packageName = null;
        if (appPackages == null || appPackages.isEmpty()) {
            return packageName;
        }
        for (int i = 0; i < appPackages.size(); i++) {
            String packageName2 = (String) appPackages.get(i);
            if (AppInstallUtils.isInstalled(context, packageName2)) {
                packageName = packageName2;
                break;
            }
        }
        MyLog.d(logTag, "got installed:" + packageName);
        return packageName;
    }

    /**
     * Can lack entries for packages in appPackages when newVersion is true and the app is not
     * installed, so lookups here may yield null.
     */
    private HashMap appsByPackage;
    private Context context;

    /**
     * Lazily created singleton; only the context from the first call is kept, and later arguments
     * are ignored.
     */
    public static KtvController getInstance(Context context) {
        if (null == instance) {
            instance = new KtvController(context);
        }
        return instance;
    }

    /**
     * Keyword matches in rawName override the packageName argument with a fixed package. If the
     * chosen package has no handler, the argument is dropped and the lookup falls back to the
     * default package, then to the first installed package. Returns null for an empty rawName, or
     * when no fallback has a handler.
     */
    private KtvApp resolveApp(String packageName, String rawName) {
        if (TextUtils.isEmpty(rawName)) return null;
        if (rawName.contains("咪咕爱唱")) {
            packageName = "com.iflytek.aichang.tv";
        } else if (rawName.contains("全民K歌") || rawName.contains("全民k歌")) {
            packageName = "com.tencent.karaoketv";
        }
        else if (rawName.contains("金麦客") || rawName.equalsIgnoreCase("雷石K歌")) {
            // The ott package is chosen only when it already has a handler; otherwise the box
            // package is used, and if that also has none the general fallback below applies.
            if (this.appsByPackage.get("cn.jmake.karaoke.box.ott") == null) {
                packageName = "cn.jmake.karaoke.box";
            } else {
                packageName = "cn.jmake.karaoke.box.ott";
            }
        }
        else if (rawName.contains("想唱就唱")) {
            packageName = "com.origjoy.local.ktv";
        } else if ((rawName.contains("唱") || rawName.contains("K歌") || rawName.contains("k歌"))
                && (!rawName.contains("我要"))
                && (!rawName.contains("我想"))) {
        }

        KtvApp app = null;
        try {
            // Any exception from the lookup or cast leaves app null, so the fallback path runs
            // instead of failing.
            app = TextUtils.isEmpty(packageName) ? null : (KtvApp) appsByPackage.get(packageName);
        } catch (Exception e) {
        }
        if (null != app) {
            return app;
        }

        if (TextUtils.isEmpty(rawName)) {
            return null;
        }

        // Fallback order: stored or preferred default first, then the first installed package in
        // list order; either may still lack a handler when newVersion is true, giving null.
        packageName = this.getDefaultPackage();
        if (TextUtils.isEmpty(packageName)) {
            packageName = getInstalledPackage();
        }
        try {
            app = TextUtils.isEmpty(packageName) ? null : (KtvApp) appsByPackage.get(packageName);
        } catch (Exception e) {

        }
        return app;
    }

    /**
     * For the listed channel ids, moves fixed packages to the front by remove followed by add(0).
     * remove drops the first occurrence, so nothing is duplicated, and an absent package is simply
     * inserted. Each move goes to index 0, so the last package moved ends up first. For the first
     * channel pair, the second package ends at index 0 and the first at index 1.
     */
    private void prioritizeForChannel(String channelID) {
        if (!TextUtils.isEmpty(channelID)) {
            if (channelID.equals("080142") ||
                    channelID.equals("080314")) {
                this.appPackages.remove("kugou.haiyin.vod.tv");
                this.appPackages.add(0, "kugou.haiyin.vod.tv");
                this.appPackages.remove("com.huasheng.vod.tv.hd");
                this.appPackages.add(0, "com.huasheng.vod.tv.hd");
            }
            if (channelID.equals("080193")) {
                this.appPackages.remove("com.changba.sd");
                this.appPackages.add(0, "com.changba.sd");
                this.appPackages.remove("com.changxiang.ktv");
                this.appPackages.add(0, "com.changxiang.ktv");
                this.appPackages.remove("cn.jmake.karaoke.box.ott");
                this.appPackages.add(0, "cn.jmake.karaoke.box.ott");
                this.appPackages.remove("com.iflytek.aichang.tv");
                this.appPackages.add(0, "com.iflytek.aichang.tv");
            }
            if (channelID.equals("080211")) {
                this.appPackages.remove("com.singtagbox.tvktv");
                this.appPackages.add(0, "com.singtagbox.tvktv");
            }
            if (channelID.equals("080300")) {
                this.appPackages.remove("com.yc.tvwn");
                this.appPackages.add(0, "com.yc.tvwn");
                this.appPackages.remove("com.player.wesing.karaok");
                this.appPackages.add(0, "com.player.wesing.karaok");
            }
            if (channelID.equals("080357")) {
                this.appPackages.remove("com.shinektv.vod");
                this.appPackages.add(0, "com.shinektv.vod");
            }
            if (channelID.equals("080361")) {
                this.appPackages.remove("com.iflytek.aichang.tv");
                this.appPackages.add(0, "com.iflytek.aichang.tv");
            }
        }
    }

    /**
     * Tests membership in the ordered list only, not whether the package is installed or has a
     * handler; exceptions are printed and the method reports false.
     */
    public boolean hasApp(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;

        if (null != this.appPackages) {
            try {
                for (int i = 0; i < this.appPackages.size(); i++) {
                    String candidate = (String) this.appPackages.get(i);
                    if (!TextUtils.isEmpty(candidate) && candidate.equals(packageName)) {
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
     * Returns installed packages in list order, then uninstalled packages that have a non-empty
     * display name. Example: list [a, b, c] with only c installed and b named gives [c, b].
     * isInstalled is queried twice per package.
     */
    public ArrayList getInstalledAppList() {
        MyLog.d(logTag, "getAppList");
        ArrayList result = new ArrayList();
        for (int i = 0; i < this.appPackages.size(); i++) {
            String packageName = (String) this.appPackages.get(i);
            boolean installed = AppInstallUtils.isInstalled(this.context, packageName);
            if (installed) {
                result.add(packageName);
            }
        }
        // then apps that are not installed but have a display name
        for (int i = 0; i < this.appPackages.size(); i++) {
            String packageName = (String) this.appPackages.get(i);
            boolean installed = AppInstallUtils.isInstalled(this.context, packageName);
            if (!installed && !TextUtils.isEmpty((CharSequence) appNames.get(packageName))) {
                result.add(packageName);
            }
        }
        return result;
    }

    /**
     * Returns the live map rather than a copy, so changes by the caller affect this controller;
     * initApps replaces the map, so a reference held from before it runs goes stale.
     */
    public HashMap getAppNameMap() {
        MyLog.d(logTag, "getAppListMap");
        return appNames;
    }

    /**
     * Starts with empty collections so the list methods work before initApps. newVersion becomes
     * true when the host package's version code is at or above a fixed threshold; from then on,
     * initApps and registerApp create handlers only for installed packages.
     */
    private KtvController(Context context) {
        this.context = context;
        this.currentApp = null;
        ktvFirst = false;
        preferredPackages = new ArrayList();
        appsByPackage = new HashMap();
        appPackages = new ArrayList();
        appNames = new HashMap();
        if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) >= 14306) {
            newVersion = true;
        }
    }

    /**
     * Delegates to initApps with no package name.
     */
    public void initWithChannel(Context paramContext, String channelID) {
        initApps(paramContext, channelID, null);
    }

    /**
     * Discards every previous registration by replacing all collections, so registerApp calls made
     * before it are lost. Each built-in package is always appended to appPackages and given a
     * display name, but a handler is created only when newVersion is false or the package is
     * installed. The order of the add calls sets the priority used by the fallback lookups.
     */
    public void initApps(Context paramContext, String channelID, String packageName) {
        ktvFirst = false;
        preferredPackages = new ArrayList();
        appsByPackage = new HashMap();
        appPackages = new ArrayList();
        appNames = new HashMap();

        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        if (sharedPrefsCtl.contains(this.context, "ktvFirst")) {
            ktvFirst = sharedPrefsCtl.load(this.context, "ktvFirst", false);
        }
        MyLog.d(logTag, "ktvFirst," + ktvFirst);

        // Supplies a channel id when none is passed, since it is compared against a fixed id
        // further down.
        if (TextUtils.isEmpty(channelID)) {
            channelID = BaseUtils.getChannelID(this.context);
        }
        KtvApp ktvApp = null;
        if (!newVersion || AppInstallUtils.isInstalled(paramContext,
                "com.tencent.karaoketv")) {
            ktvApp = new TencentKtvAppFactory().create(this.context);
            appsByPackage.put("com.tencent.karaoketv", ktvApp);
        }
        appPackages.add("com.tencent.karaoketv");
        appNames.put("com.tencent.karaoketv", "全民K歌[TV]");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.changba.sd")) {
            ktvApp = new ChangbaAppFactory().create(this.context);
            appsByPackage.put("com.changba.sd", ktvApp);
        }
        appPackages.add("com.changba.sd");
        appNames.put("com.changba.sd", "唱吧[TV]");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.boosoo.kcktv")) {
            ktvApp = new BoosooAppFactory().create(this.context);
            appsByPackage.put("com.boosoo.kcktv", ktvApp);
        }
        appPackages.add("com.boosoo.kcktv");
        appNames.put("com.boosoo.kcktv", "快唱K歌[TV]");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.iflytek.aichang.tv")) {
            ktvApp = new IflytekAichangAppFactory().create(this.context);
            appsByPackage.put("com.iflytek.aichang.tv", ktvApp);
        }
        appPackages.add("com.iflytek.aichang.tv");
        appNames.put("com.iflytek.aichang.tv", "咪咕爱唱[TV]");
        String package_leiK = "cn.jmake.karaoke.box.ott";
        // Switches the leading package and sets ktvFirst when the alternate package is installed
        // or the channel matches; the package chosen here is inserted at index 0, ahead of
        // everything added earlier.
        if (AppInstallUtils.isInstalled(this.context, "com.jmake.karaoke")
                || channelID.equals("080068")) {
            ktvFirst = true;
            MyLog.d(logTag, "set ktvFirst " + ktvFirst);
            package_leiK = "com.jmake.karaoke";
        }
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, package_leiK)) {
            ktvApp = new JmakeKtvAppFactory().create(this.context);
            // The same factory serves several packages, so setPackageName is what makes each
            // handler target its own package.
            ktvApp.setPackageName(package_leiK);
            appsByPackage.put(package_leiK, ktvApp);
        }
        appPackages.add(0, package_leiK);
        appNames.put(package_leiK, "雷石K歌");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "cn.jmake.karaoke.box")) {
            ktvApp = new JmakeKtvAppFactory().create(this.context);
            ktvApp.setPackageName("cn.jmake.karaoke.box");
            appsByPackage.put("cn.jmake.karaoke.box", ktvApp);
        }
        appPackages.add("cn.jmake.karaoke.box");
        appNames.put("cn.jmake.karaoke.box", "雷石K歌[TV]");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.thunder.ktvplayer")) {
            ktvApp = new ThunderKtvAppFactory().create(this.context);
            ktvApp.setPackageName("com.thunder.ktvplayer");
            appsByPackage.put("com.thunder.ktvplayer", ktvApp);
        }
        appPackages.add("com.thunder.ktvplayer");
        // An empty display name keeps this package out of getInstalledAppList unless it is
        // installed.
        appNames.put("com.thunder.ktvplayer", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.huiaichang.sdmmax.desktop")) {
            ktvApp = new ThunderKtvAppFactory().create(this.context);
            ktvApp.setPackageName("com.huiaichang.sdmmax.desktop");
            appsByPackage.put("com.huiaichang.sdmmax.desktop", ktvApp);
        }
        appPackages.add("com.huiaichang.sdmmax.desktop");
        appNames.put("com.huiaichang.sdmmax.desktop", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.huiaichang.sdm.desktop")) {
            ktvApp = new ThunderKtvAppFactory().create(this.context);
            ktvApp.setPackageName("com.huiaichang.sdm.desktop");
            appsByPackage.put("com.huiaichang.sdm.desktop", ktvApp);
        }
        appPackages.add("com.huiaichang.sdm.desktop");
        appNames.put("com.huiaichang.sdm.desktop", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.huiaichang.sdmpro.desktop")) {
            ktvApp = new ThunderKtvAppFactory().create(this.context);
            ktvApp.setPackageName("com.huiaichang.sdmpro.desktop");
            appsByPackage.put("com.huiaichang.sdmpro.desktop", ktvApp);
        }
        appPackages.add("com.huiaichang.sdmpro.desktop");
        appNames.put("com.huiaichang.sdmpro.desktop", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.huiaichang.sdmhome.desktop")) {
            ktvApp = new ThunderKtvAppFactory().create(this.context);
            ktvApp.setPackageName("com.huiaichang.sdmhome.desktop");
            appsByPackage.put("com.huiaichang.sdmhome.desktop", ktvApp);
        }
        appPackages.add("com.huiaichang.sdmhome.desktop");
        appNames.put("com.huiaichang.sdmhome.desktop", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.dangbei.dbmusic")) {
            ktvApp = new DangbeiMusicAppFactory().create(this.context);
            appsByPackage.put("com.dangbei.dbmusic", ktvApp);
        }
        appPackages.add("com.dangbei.dbmusic");
        appNames.put("com.dangbei.dbmusic", "当贝酷狗音乐[TV]");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.changxiang.ktv")) {
            // Unlike most handlers, this one gets an explicit launch argument and auto-restart;
            // what these do inside KtvApp is not defined here.
            ktvApp = new ChangxiangKtvAppFactory().create(this.context);
            appsByPackage.put("com.changxiang.ktv", ktvApp);
            ktvApp.setPackageName("com.changxiang.ktv");
            ktvApp.setLaunchArg("com.changxiang.ktv");
            ktvApp.setAutoRestart(true);
        }
        appPackages.add("com.changxiang.ktv");
        appNames.put("com.changxiang.ktv", "唱享K歌");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "cn.booslink.kg")) {
            ktvApp = new BooslinkKgAppFactory().create(this.context);
            appsByPackage.put("cn.booslink.kg", ktvApp);
        }
        appPackages.add("cn.booslink.kg");
        appNames.put("cn.booslink.kg", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.origjoy.local.ktv")) {
            ktvApp = new GenericKtvAppFactory().create(this.context);
            appsByPackage.put("com.origjoy.local.ktv", ktvApp);
        }
        appPackages.add("com.origjoy.local.ktv");
        appNames.put("com.origjoy.local.ktv", "想唱就唱");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "kugou.haiyin.vod.tv")) {
            ktvApp = new GenericKtvAppFactory().create(this.context);
            ktvApp.setPackageName("kugou.haiyin.vod.tv");
            appsByPackage.put("kugou.haiyin.vod.tv", ktvApp);
        }
        appPackages.add("kugou.haiyin.vod.tv");
        appNames.put("kugou.haiyin.vod.tv", "和音K歌");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.huasheng.vod.tv.hd")) {
            ktvApp = new GenericKtvAppFactory().create(this.context);
            ktvApp.setPackageName("com.huasheng.vod.tv.hd");
            appsByPackage.put("com.huasheng.vod.tv.hd", ktvApp);
        }
        appPackages.add("com.huasheng.vod.tv.hd");
        appNames.put("com.huasheng.vod.tv.hd", "");

        // registerApp appends these after the built-in entries with empty names and default
        // handlers; it returns early for any package already listed.
        this.registerApp("com.baosheng.ktv", null);
        this.registerApp("com.player.boxplayer.karaok", null);
        this.registerApp("com.player.wesing.karaok", null);
        this.registerApp("com.yc.tv", null);
        this.registerApp("com.star.star_client", null);

        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.singtagbox.tvktv")) {
            ktvApp = new SingtagBoxAppFactory().create(this.context);
            appsByPackage.put("com.singtagbox.tvktv", ktvApp);
        }
        appPackages.add("com.singtagbox.tvktv");
        appNames.put("com.singtagbox.tvktv", "");
        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.cxys.imi.ktv")) {
            ktvApp = new ImiKtvAppFactory().create(this.context);
            appsByPackage.put("com.cxys.imi.ktv", ktvApp);
        }
        appPackages.add("com.cxys.imi.ktv");
        appNames.put("com.cxys.imi.ktv", "");

        if (!newVersion ||
                AppInstallUtils.isInstalled(paramContext, "com.shinektv.vod")) {
            ktvApp = new ShinektvAppFactory().create(this.context);
            appsByPackage.put("com.shinektv.vod", ktvApp);
        }
        appPackages.add("com.shinektv.vod");
        appNames.put("com.shinektv.vod", "");

        this.registerApp("com.tvata.smartv.ktv", null);

        if (!newVersion ||
                AppInstallUtils.isInstalled(this.context, "com.yc.tvwn")) {
            ktvApp = new YcTvwnAppFactory().create(this.context);
            appsByPackage.put("com.yc.tvwn", ktvApp);
        }
        appPackages.add("com.yc.tvwn");
        appNames.put("com.yc.tvwn", "");

        // Reorders using the id stored by setChannelId, not the local channelID. Any exception is
        // only logged, so the registrations above remain in place.
        try {
            this.prioritizeForChannel(this.channelId);
        } catch (Exception e) {
            MyLog.d(logTag, e.getMessage());
        }
    }


    /**
     * Stores the resolved handler in currentApp, which checkCurrentApp reads later. When
     * packageName is not in the list and the handler needs a launch while its package is running,
     * the app is killed and the calling thread sleeps for getWaitMillis, but at least 1000 ms.
     * Example: 300 becomes 1000, while 2500 stays 2500. When nothing resolves, it speaks a message
     * and forces an install from the update URL, returning true only if that URL answers within
     * 1000 ms.
     */
    public boolean openByRawName(String packageName, String rawName) {
        MyLog.d(logTag, "openByRawName:" + rawName);

        this.currentApp = this.resolveApp(packageName, rawName);
        if (null != this.currentApp) {
            if (!this.hasApp(packageName)) {
                try {
                    if (this.currentApp.needsLaunch()
                            && this.currentApp.isPackageRunning(this.currentApp.getPackageName())) {
                        this.currentApp.kill();
                        long wait = this.currentApp.getWaitMillis();
                        if (wait < 1000L) {
                            wait = 1000L;
                        }
                        Thread.sleep(wait);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return this.currentApp.open(rawName);
        }else {
            String updateUrl = this.getUpdateUrl();
            if (!TextUtils.isEmpty(updateUrl) && AppInstallUtils.checkUrl(updateUrl, 1000)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未添加音乐K歌语音功能！");
                BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载K歌软件");
                return true;
            }
            return false;
        }
    }

    /**
     * False until a resolve has stored a non-null handler; after that it delegates to the
     * handler's own matching.
     */
    public boolean checkCurrentApp(String packageName) {
        return null != this.currentApp ? this.currentApp.matches(packageName) : false;
    }

    /**
     * Logs only the last third of the name: for a 12-character name, 12*2/3 = 8, so the last 4
     * characters are shown. An already listed package returns true without changes. A new package
     * is appended at the lowest priority with an empty display name, and gets a default handler
     * only when newVersion is false or the package is installed.
     */
    public boolean registerApp(final String packageName, String launchArg) {
        MyLog.d(logTag, "register new app: **" + packageName.substring(packageName.length() * 2/3));
        if (TextUtils.isEmpty(packageName)){
            return false;
        }

        for (int i = 0; i < appPackages.size(); i++) {
            if (( (String) appPackages.get(i)).equals(packageName)) {
                MyLog.d(logTag, "this package has been registered");
                return true;
            }
        }

        KtvApp ktvApp = null;
        if (!newVersion ||
                AppInstallUtils.isInstalled(this.context, packageName)) {
            ktvApp = new DefaultKtvAppFactory().create(this.context);
            this.appsByPackage.put(packageName, ktvApp);
            ktvApp.setPackageName(packageName);
            ktvApp.setLaunchArg(launchArg);
        }
        this.appPackages.add(packageName);
        appNames.put(packageName, "");

        return true;
    }

    /**
     * Read only by the reorder step at the end of initApps, so it must be set before that call to
     * have any effect.
     */
    public void setChannelId(String strChannelId) {
        this.channelId = strChannelId;
    }

    public void setKtvFirst(boolean bKtFirst) {
        this.ktvFirst = bKtFirst;
    }

    /**
     * Removes the package from all three collections; removing an absent package is a no-op, so
     * unknown packages still return true. currentApp is left untouched, even when it belongs to
     * the removed package.
     */
    public boolean unregisterApp(final String packageName) {
        MyLog.d(logTag, "unregister app:"+ packageName);
        if (TextUtils.isEmpty(packageName)){
            return false;
        }
        try {
            this.appsByPackage.remove(packageName);
            this.appPackages.remove(packageName);
            this.appNames.remove(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true ;
    }

    /**
     * Copies the entries into the existing list in order, after clearing it. If the argument is
     * null, the exception is caught after the clear, which leaves the preferred list empty.
     */
    public void setPreferredPackages(ArrayList paramArrayList) {
        try {
            preferredPackages.clear();
            int i = 0;
            while (true) {
                if (i >= paramArrayList.size()) {
                    return;
                }
                String str = (String)paramArrayList.get(i);
                preferredPackages.add(str);
                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
