/*
 * Keeps a process-wide registry of karaoke and music apps, mapping each package to an AppHandler,
 * a priority order and a display name, and uses it to open a requested app by its spoken name.
 * initApps (or init) must run first: it rebuilds all three collections from scratch, registers the
 * fixed handlers, adds any extra installed apps through registerNewApp and then reorders by the
 * customer id stored with setCustomerId. openByRawName picks a handler through selectHandler and
 * remembers it in currentHandler, which openHomePage later reuses. When no handler fits, it offers
 * an install download instead.
 */
package app.karaoke;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import network.AppCloser;

import java.util.ArrayList;
import java.util.HashMap;

public class AppRegistry {
    /**
     * The log tag; every MyLog call in the class uses it.
     */
    private static String TAG = "KtvControllerBase";
    /**
     * The context from the first getInstance call; initApps and every package check use it, not
     * the context passed to initApps.
     */
    private Context context;
    private static AppRegistry instance = null;
    /**
     * Set by openByRawName, even to null, and read by openHomePage, so the home page goes to the
     * app that was opened last.
     */
    private AppHandler currentHandler = null;
    /**
     * Package names in priority order; findInstalledPackage returns the first installed entry, and
     * isRegistered and getInstalledApps walk it in this order.
     */
    private ArrayList appOrder = null;
    /**
     * Package name to AppHandler; some packages are in appOrder but have no entry here, so lookups
     * can return null.
     */
    private HashMap handlers = null;
    private boolean ktvFirst = false;
    /**
     * Filled only by updateSuggestedAppList and read by findDefaultPackage when no default package
     * is stored.
     */
    private volatile ArrayList suggestedApps = null;
    private String customerId = null;
    /**
     * True when this app's own version code is at least the threshold checked in the constructor;
     * some handlers are then created only if their package is installed.
     */
    private boolean supportsNewApps;
    /**
     * Package name to display name; an empty name marks an app that getInstalledApps lists only
     * while it is installed.
     */
    private HashMap appNames;
    /**
     * Returns the stored default package if it is installed; if none is stored, it returns the
     * first suggested app that is installed; otherwise it returns null.
     */
    private String findDefaultPackage() {
        SharedPrefsCtl prefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String defaultApp = prefsCtl.load(context, "defaultPackageKtv", AppTypeInfo.DEFAULT_PACKAGE_KTV);
        if (TextUtils.isEmpty(defaultApp) && suggestedApps != null) {
            for (int i = 0; i < suggestedApps.size(); i++) {
                defaultApp = (String) suggestedApps.get(i);
                if (BaseUtils.checkPackageInstalled(context, defaultApp)) {
                    break;
                }
                // Cleared so that when no suggested app is installed, the empty check below
                // returns null instead of the last one tried.
                defaultApp = null;
            }
        }
        if (TextUtils.isEmpty(defaultApp)) {
            return null;
        }
        if (!BaseUtils.checkPackageInstalled(context, defaultApp)) {
            return null;
        }
        return defaultApp;
    }

    /**
     * Tries the customer-specific update file first and uses it only if AppCloser.checkUrl accepts
     * it; otherwise it uses the shared one, so the result is never empty.
     */
    private String getUpdateUrl() {
        String fallback = "https://ad.data.vendor.example/apks/preinstall/default/karaok/" + customerId + "/update.xml";
        if (AppCloser.checkUrl(fallback, 200)) {
            return fallback;
        }
        return "https://ad.data.vendor.example/apks/preinstall/default/karaok/update.xml";
    }

    /**
     * Walks appOrder from the front and returns the first installed package, or null when none is
     * installed or the list is empty.
     */
    private String findInstalledPackage() {
        String installedPackage = null;
        if (appOrder != null && !appOrder.isEmpty()) {
            for (int i = 0; i < appOrder.size(); i++) {
                installedPackage = (String) appOrder.get(i);
                if (BaseUtils.checkPackageInstalled(context, installedPackage)) {
                    break;
                }
                installedPackage = null;
            }
            MyLog.d(TAG, "got installed:" + installedPackage);
        }
        return installedPackage;
    }

    /**
     * Lazily creates the single instance; later calls ignore their context, so the first caller's
     * context is kept for the life of the process.
     */
    public static AppRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new AppRegistry(context);
        }
        return instance;
    }

    // map the spoken app name to a registered package, else fall back to a default one
    private AppHandler selectHandler(String category, String rawName) {
        // With no name there is nothing to match, and the default-package fallback is skipped as
        // well.
        if (TextUtils.isEmpty(rawName)) {
            return null;
        }
        if (rawName.contains("咪咕爱唱")) {
            category = "com.iflytek.aichang.tv";
        } else if (rawName.contains("全民K歌") || rawName.contains("全民k歌")) {
            category = "com.tencent.karaoketv";
        } else if (rawName.contains("金麦客") || rawName.equalsIgnoreCase("雷石K歌")) {
            if (handlers.get("cn.jmake.karaoke.box.ott") != null) {
                category = "cn.jmake.karaoke.box.ott";
            } else {
                category = "cn.jmake.karaoke.box";
            }
        } else if (rawName.contains("想唱就唱")) {
            category = "com.origjoy.local.ktv";
        } else if (rawName.contains("唱") || rawName.contains("K歌") || rawName.contains("k歌")) {
            if (!rawName.contains("我要")) {
                if (rawName.contains("我想")) {
                }
            }
        }
        // The lookup is wrapped in try so a failed cast or lookup leaves handler null and moves on
        // to the fallback below.
        AppHandler handler = null;
        try {
            if (!TextUtils.isEmpty(category)) {
                handler = (AppHandler) handlers.get(category);
            }
        } catch (Exception e) {
        }
        if (handler != null) {
            return handler;
        }
        if (TextUtils.isEmpty(rawName)) {
            return null;
        }
        // Fallback order: the stored or suggested default package, then the first installed app in
        // appOrder; the result may still be null if that package has no handler.
        category = findDefaultPackage();
        if (TextUtils.isEmpty(category)) {
            category = findInstalledPackage();
        }
        try {
            if (!TextUtils.isEmpty(category)) {
                handler = (AppHandler) handlers.get(category);
            }
        } catch (Exception e) {
        }
        return handler;
    }

    /**
     * Reads the customer id from setCustomerId, because initApps passes the field, not its own
     * parameter. Each remove followed by add(0) moves a package to the front, so the last one
     * moved ends up first. For the second id the front becomes aichang, jmake ott, changxiang,
     * changba. A package that was not in the list is still inserted.
     */
    private void prioritizeApps(String customerId) {
        if (!TextUtils.isEmpty(customerId)) {
            if (customerId.equals("080142")) {
                appOrder.remove("kugou.haiyin.vod.tv");
                appOrder.add(0, "kugou.haiyin.vod.tv");
            }
            if (customerId.equals("080193")) {
                appOrder.remove("com.changba.sd");
                appOrder.add(0, "com.changba.sd");
                appOrder.remove("com.changxiang.ktv");
                appOrder.add(0, "com.changxiang.ktv");
                appOrder.remove("cn.jmake.karaoke.box.ott");
                appOrder.add(0, "cn.jmake.karaoke.box.ott");
                appOrder.remove("com.iflytek.aichang.tv");
                appOrder.add(0, "com.iflytek.aichang.tv");
            }
            if (customerId.equals("080211")) {
                appOrder.remove("com.singtagbox.tvktv");
                appOrder.add(0, "com.singtagbox.tvktv");
            }
            if (customerId.equals("080300")) {
                appOrder.remove("com.yc.tvwn");
                appOrder.add(0, "com.yc.tvwn");
            }
        }
    }

    /**
     * Starts with empty collections so that calls made before initApps see empty lists instead of
     * null.
     */
    private AppRegistry(Context context) {
        supportsNewApps = false;
        this.context = context;
        this.currentHandler = null;
        this.ktvFirst = false;
        this.suggestedApps = new ArrayList();
        this.handlers = new HashMap();
        this.appOrder = new ArrayList();
        this.appNames = new HashMap();
        if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) >= 14306) {
            supportsNewApps = true;
        }
    }

    /**
     * Compares against appOrder only; a package can be listed there while handlers has no entry
     * for it.
     */
    public boolean isRegistered(String category) {
        if (!TextUtils.isEmpty(category)) {
            if (this.appOrder != null) {
                try {
                    for (int i = 0; i < this.appOrder.size(); i++) {
                        String c = (String) this.appOrder.get(i);
                        if (!TextUtils.isEmpty(c) && c.equals(category)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Lists installed apps first, in appOrder order. It then adds apps that are not installed but
     * have a non-empty display name. Apps registered with an empty name therefore show up only
     * once installed.
     */
    public ArrayList getInstalledApps() {
        MyLog.d(TAG, "getAppList");
        ArrayList installed = new ArrayList();
        for (int i = 0; i < appOrder.size(); i++) {
            String key = (String) appOrder.get(i);
            if (BaseUtils.checkPackageInstalled(context, key)) {
                installed.add(key);
            }
        }
        for (int i = 0; i < appOrder.size(); i++) {
            String key = (String) appOrder.get(i);
            if (!BaseUtils.checkPackageInstalled(context, key)) {
                if (!TextUtils.isEmpty((CharSequence) appNames.get(key))) {
                    installed.add(key);
                }
            }
        }
        return installed;
    }

    /**
     * Returns the live map, not a copy, so callers see later registrations and removals.
     */
    public HashMap getAppNameMap() {
        MyLog.d(TAG, "getAppListMap");
        return this.appNames;
    }

    public boolean isKtvFirst() {
        return this.ktvFirst;
    }

    /**
     * Passes a null jmakeId, which initApps never reads anyway.
     */
    public void init(Context context, String customerId) {
        initApps(context, customerId, null);
    }

    public void initApps(Context context, String customerId, String jmakeId) {
        String customerId2;
        String jmakeCategory;
        AppHandler handler_05;
        AppHandler handler_01;
        AppHandler handler_03;
        AppHandler handler_02;
        AppHandler handler_10;
        // Every call drops all earlier registrations, including ones made through registerNewApp
        // or updateSuggestedAppList.
        this.ktvFirst = false;
        this.suggestedApps = new ArrayList();
        this.handlers = new HashMap();
        this.appOrder = new ArrayList();
        this.appNames = new HashMap();
        SharedPrefsCtl ktvFirstCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        // The stored value is only used when the key exists; the jmake check below can still force
        // ktvFirst to true.
        if (ktvFirstCtl.contains(this.context, "ktvFirst")) {
            this.ktvFirst = ktvFirstCtl.load(this.context, "ktvFirst", false);
        }
        MyLog.d(TAG, "ktvFirst," + this.ktvFirst);
        // An empty customerId falls back to the device channel id; this value only feeds the jmake
        // check below, not prioritizeApps.
        if (TextUtils.isEmpty(customerId)) {
            customerId2 = BaseUtils.getChannelID(this.context);
        } else {
            customerId2 = customerId;
        }
        AppHandler handler_04 = new TencentKtvHandler().create(this.context);
        this.handlers.put("com.tencent.karaoketv", handler_04);
        this.appOrder.add("com.tencent.karaoketv");
        this.appNames.put("com.tencent.karaoketv", "全民K歌[TV]");
        handler_01 = new ChangbaHandler().create(this.context);
        this.handlers.put("com.changba.sd", handler_01);
        this.appOrder.add("com.changba.sd");
        this.appNames.put("com.changba.sd", "唱吧[TV]");
        handler_05 = new KcktvHandler().create(this.context);
        this.handlers.put("com.boosoo.kcktv", handler_05);
        this.appOrder.add("com.boosoo.kcktv");
        this.appNames.put("com.boosoo.kcktv", "快唱K歌[TV]");

        handler_03 = new AichangHandler().create(this.context);
        this.handlers.put("com.iflytek.aichang.tv", handler_03);
        this.appOrder.add("com.iflytek.aichang.tv");
        this.appNames.put("com.iflytek.aichang.tv", "咪咕爱唱[TV]");

        // If com.jmake.karaoke is installed or the customer id matches, ktvFirst becomes true and
        // the handler is keyed under that package; otherwise it is keyed under the ott package.
        String category = "com.jmake.karaoke";
        if (BaseUtils.checkPackageInstalled(this.context, "com.jmake.karaoke") || customerId2.equals("080068")) {
            this.ktvFirst = true;
            MyLog.d(TAG, "set ktvFirst " + this.ktvFirst);
        } else {
            category = "cn.jmake.karaoke.box.ott";
        }
        handler_02 = new JmakeKtvHandler().create(this.context);
        handler_02.setPackageName(category);
        this.handlers.put(category, handler_02);
        // Inserted at index 0, so the jmake entry leads the list: [tencent, changba, kcktv,
        // aichang] becomes [jmake, tencent, changba, kcktv, aichang].
        this.appOrder.add(0, category);
        this.appNames.put(category, "雷石K歌");

        handler_10 = new JmakeKtvHandler().create(this.context);
        jmakeCategory = "cn.jmake.karaoke.box";
        handler_10.setPackageName(jmakeCategory);
        this.handlers.put(jmakeCategory, handler_10);
        this.appOrder.add(jmakeCategory);
        this.appNames.put(jmakeCategory, "雷石K歌[TV]");
        // The handler is skipped only on newer builds where the package is absent. The package is
        // still added to appOrder with an empty name, so selectHandler can pick it yet find no
        // handler.
        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(context, "com.thunder.ktvplayer")) {
            handler_02 = new ThunderKtvHandler().create(this.context);
            handler_02.setPackageName("com.thunder.ktvplayer");
            this.handlers.put("com.thunder.ktvplayer", handler_02);
        }
        this.appOrder.add("com.thunder.ktvplayer");
        this.appNames.put("com.thunder.ktvplayer", "");
        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(context, "com.huiaichang.sdm.desktop")) {
            handler_02 = new ThunderKtvHandler().create(this.context);
            handler_02.setPackageName("com.huiaichang.sdm.desktop");
            this.handlers.put("com.huiaichang.sdm.desktop", handler_02);
        }
        this.appOrder.add("com.huiaichang.sdm.desktop");
        this.appNames.put("com.huiaichang.sdm.desktop", "");
        handler_01 = new DangbeiMusicHandler().create(this.context);
        this.handlers.put("com.dangbei.dbmusic", handler_01);
        this.appOrder.add("com.dangbei.dbmusic");
        this.appNames.put("com.dangbei.dbmusic", "当贝酷狗音乐[TV]");

        handler_01 = new ChangxiangHandler().create(this.context);
        this.handlers.put("com.changxiang.ktv", handler_01);
        this.appOrder.add("com.changxiang.ktv");
        this.appNames.put("com.changxiang.ktv", "唱享K歌");
        // Auto-start lets openByRawName launch this app and wait before opening it, as long as the
        // requested category is not in appOrder.
        handler_01.setPackageName("com.changxiang.ktv");
        handler_01.setAlias("com.changxiang.ktv");
        handler_01.setAutoStart(true);

        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(context, "cn.booslink.kg")) {
            handler_02 = new BooslinkHandler().create(this.context);
            this.handlers.put("cn.booslink.kg", handler_02);
        }
        this.appOrder.add("cn.booslink.kg");
        this.appNames.put("cn.booslink.kg", "");

        handler_10 = new LocalKtvHandler().create(this.context);
        this.handlers.put("com.origjoy.local.ktv", handler_10);
        this.appOrder.add("com.origjoy.local.ktv");
        this.appNames.put("com.origjoy.local.ktv", "想唱就唱");

        handler_10 = new LocalKtvHandler().create(this.context);
        handler_10.setPackageName("kugou.haiyin.vod.tv");
        this.handlers.put("kugou.haiyin.vod.tv", handler_10);
        this.appOrder.add("kugou.haiyin.vod.tv");
        this.appNames.put("kugou.haiyin.vod.tv", "和音K歌");

        // Each of these is registered only if it is installed; otherwise registerNewApp returns
        // false and nothing is added.
        registerNewApp("com.baosheng.ktv", null);
        registerNewApp("com.player.boxplayer.karaok", null);
        registerNewApp("com.yc.tv", null);
        registerNewApp("com.star.star_client", null);

        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(context, "com.singtagbox.tvktv")) {
            handler_02 = new SingtagHandler().create(this.context);
            this.handlers.put("com.singtagbox.tvktv", handler_02);
        }
        this.appOrder.add("com.singtagbox.tvktv");
        this.appNames.put("com.singtagbox.tvktv", "");

        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(context, "com.cxys.imi.ktv")) {
            handler_02 = new ImiKtvHandler().create(this.context);
            this.handlers.put("com.cxys.imi.ktv", handler_02);
        }
        this.appOrder.add("com.cxys.imi.ktv");
        this.appNames.put("com.cxys.imi.ktv", "");

        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(context, "com.shinektv.vod")) {
            handler_02 = new ShineKtvHandler().create(this.context);
            this.handlers.put("com.shinektv.vod", handler_02);
        }
        this.appOrder.add("com.shinektv.vod");
        this.appNames.put("com.shinektv.vod", "");
        registerNewApp("com.tvata.smartv.ktv", null);
        if (!this.supportsNewApps || BaseUtils.checkPackageInstalled(this.context, "com.yc.tvwn")) {
            handler_10 = new YcKtvHandler().create(this.context);
            this.handlers.put("com.yc.tvwn", handler_10);
        }
        this.appOrder.add("com.yc.tvwn");
        this.appNames.put("com.yc.tvwn", "");

        // Runs last so it reorders the complete list; a failure is logged and the build order is
        // kept.
        try {
            prioritizeApps(this.customerId);
        } catch (Exception e) {
            MyLog.d(TAG, e.getMessage());
        }

    }

    /**
     * Returns true when a handler opened the request, and also when no handler was found but an
     * update address was available and the install service was started.
     */
    public boolean openByRawName(String category, String rawName) {
        boolean opened = false;
        MyLog.d(TAG, "openByRawName:" + rawName);
        this.currentHandler = selectHandler(category, rawName);
        if (this.currentHandler == null) {
            final String url = getUpdateUrl();
            if (!TextUtils.isEmpty(url)) {
                // Speaks the apology through the synthesizer service before starting the forced
                // download, so the user hears why an install begins.
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加音乐K歌语音功能！");
                BaseUtils.startAppInstallServiceForce(this.context, url, "下载K歌软件");
                opened = true;
            }
        } else {
            // The pre-start runs only when the given category is not an appOrder key, for example
            // a spoken category instead of a package name.
            if (!isRegistered(category)) {
                try {
                    // start the app first and give it at least a second to come up
                    if (this.currentHandler.isAutoStart() && this.currentHandler.needsStart(this.currentHandler.getPackageName())) {
                        this.currentHandler.start();
                        long interval = this.currentHandler.getLaunchDelay();
                        // Waits at least one second: a launch delay of 300 becomes 1000 ms, while
                        // 2500 stays 2500. The sleep blocks the calling thread.
                        if (interval < 1000) {
                            interval = 1000;
                        }
                        Thread.sleep(interval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Delegates to the chosen handler even if the start above threw, since that exception
            // is only printed.
            opened = this.currentHandler.openByRawName(rawName);
        }
        return opened;
    }

    /**
     * Works only after a successful handler choice in openByRawName; otherwise it returns false.
     */
    public boolean openHomePage(String category) {
        if (this.currentHandler != null) {
            return this.currentHandler.openHomePage(category);
        }
        return false;
    }

    /**
     * Returns false for an empty or uninstalled package. An already listed package returns true
     * without change. Otherwise it uses a GenericAppHandler, and the label falls back to the
     * package name.
     */
    public boolean registerNewApp(String category, String rawName) {
        MyLog.d(TAG, "register new app:" + category);
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        if (!BaseUtils.checkPackageInstalled(this.context, category)) {
            return false;
        }
        for (int i = 0; i < appOrder.size(); i++)
            if (((String) appOrder.get(i)).equals(category)) {
                MyLog.d(TAG, "this package has been registered, " + category);
                return true;
            }
        String name = BaseUtils.getApplicationNameByPackageName(this.context, category);
        if (TextUtils.isEmpty(name)) {
            name = category;
        }
        AppHandler handler = new GenericAppHandler().create(this.context);
        this.handlers.put(category, handler);
        this.appOrder.add(category);
        this.appNames.put(category, name);
        handler.setPackageName(category);
        // rawName may be null, as in every initApps call.
        handler.setAlias(rawName);
        MyLog.d(TAG, "register new app, " + category + ", " + name);
        return true;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }


    public void setKtvFirst(boolean ktvFirst) {
        this.ktvFirst = ktvFirst;
    }

    /**
     * Removes the package from all three collections; it returns true even when the package was
     * never registered.
     */
    public boolean unregisterApp(String category) {
        MyLog.d(TAG, "unregister app:" + category);
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        try {
            this.handlers.remove(category);
            this.appOrder.remove(category);
            this.appNames.remove(category);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the items instead of keeping the caller's list. Clearing comes first, so a null
     * argument leaves the list empty, and a non-String item stops the copy partway after the
     * earlier items were added.
     */
    public void updateSuggestedAppList(ArrayList arrayList) {
        try {
            this.suggestedApps.clear();
            for (int i = 0; i < arrayList.size(); i++) {
                String item = (String) arrayList.get(i);
                this.suggestedApps.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
