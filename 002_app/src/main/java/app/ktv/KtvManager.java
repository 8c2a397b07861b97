/*
 * Routes spoken or typed karaoke requests to per-app handlers and keeps the list of karaoke apps
 * the device may offer. initApps (or init) must run first: it rebuilds three parallel structures
 * keyed by package id. These are a handler map, an ordered package list whose order sets fallback
 * priority, and a display-name map. openByRawName picks a handler through findHandler and keeps it
 * as currentHandler, which later handleCommand calls reuse. When no handler fits, it announces a
 * message and starts an install service with a download URL. registerApp and unregisterApp add or
 * drop entries in all three structures together.
 */
package app.ktv;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.net.UrlChecker;

public class KtvManager {
    /**
     * Used only as the tag for MyLog output.
     */
    private static String logTag = "KtvControllerBase";

    /**
     * Lazily created by getInstance; every later call returns this object and ignores the context
     * passed in.
     */
    private static KtvManager instance;
    /**
     * Maps package id to its KtvAppHandler; an id may sit in packageList without an entry here, so
     * lookups can yield null.
     */
    private HashMap handlersByPackage;
    /**
     * Ordered package ids; earlier entries win when getInstalledPackage picks a fallback and come
     * first in getAppList.
     */
    private ArrayList packageList;
    /**
     * Display names per package id; an empty name keeps an uninstalled app out of getAppList.
     */
    private HashMap appNames;
    /**
     * Replaced wholesale by initApps and refilled in place by setPreferredPackages;
     * getDefaultPackage reads it when no stored default exists.
     */
    private volatile ArrayList preferredPackages;
    /**
     * Handler chosen by the last openByRawName call, and target of handleCommand; null until a
     * match is found.
     */
    private KtvAppHandler currentHandler;

    private Context context;

    /**
     * Inserted into the channel-specific update URL by getUpdateUrl; set only through
     * setChannelId.
     */
    private String channelId = null;
    private boolean ktvFirst;
    // newer builds only register optional handlers when their app is installed
    private boolean isNewVersion = false;

    public static KtvManager getInstance(Context mContext) {
        if (instance == null) {
            instance = new KtvManager(mContext);
        }
        return instance;
    }

    private KtvManager(Context mContext) {
        context = mContext;
        currentHandler = null;
        ktvFirst = false;
        preferredPackages = new ArrayList();
        handlersByPackage = new HashMap();
        packageList = new ArrayList();
        appNames = new HashMap();
        // Compares this app's own version code against a fixed threshold to choose between the two
        // registration behaviours in initApps.
        if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) >= 14306) {
            isNewVersion = true;
        } else {
            isNewVersion = false;
        }
    }

    /**
     * Text matches on rawTxt override the pkg argument. Lookup then falls back to the configured
     * default package, then to the first installed id in packageList. Empty rawTxt returns null at
     * once. The fallback returns whatever the map holds for that id, which can still be null.
     */
    private KtvAppHandler findHandler(String pkg, String rawTxt) {
        KtvAppHandler handler = null;
        if (TextUtils.isEmpty(rawTxt))
            return handler;
        if (rawTxt.contains("\u54aa\u5495\u7231\u5531")) {
            pkg = "com.iflytek.aichang.tv";
        } else if (rawTxt.contains("\u5168\u6c11K\u6b4c") || rawTxt.contains("\u5168\u6c11k\u6b4c")) {
            pkg = "com.tencent.karaoketv";
        } else if (rawTxt.contains("\u91d1\u9ea6\u5ba2") || rawTxt.equalsIgnoreCase("\u96f7\u77f3K\u6b4c")) {
            // If the second-id handler for this app is absent from the map, the request is routed
            // to the other id registered for it.
            if (((KtvAppHandler) handlersByPackage.get("cn.jmake.karaoke.box.ott")) == null) {
                pkg = "cn.jmake.karaoke.box";
            } else {
                pkg = "cn.jmake.karaoke.box.ott";
            }
        } else if (rawTxt.contains("\u60f3\u5531\u5c31\u5531")) {
            pkg = "com.origjoy.local.ktv";
        }


        try {
            if (!TextUtils.isEmpty(pkg)) {
                handler = (KtvAppHandler) this.handlersByPackage.get(pkg);
            }
        } catch (Exception ex) {
        }
        if (handler != null)
            return handler;

        // no handler for the requested app, fall back to the default or first installed one
        if (!TextUtils.isEmpty(rawTxt)) {
            String defPkg = getDefaultPackage();
            if (TextUtils.isEmpty(defPkg))
                defPkg = getInstalledPackage();
            try {
                if (!TextUtils.isEmpty(defPkg)) {
                    return ((KtvAppHandler) this.handlersByPackage.get(defPkg));
                }
            } catch (Exception ex) {
            }
        }
        return handler;
    }

    /**
     * Reads the stored default, and if none is stored takes the first installed id from
     * preferredPackages. Returns null unless the result is actually installed, so a stale stored
     * default is ignored rather than returned.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String defPackage = sharedPrefsCtl.load(context, "defaultPackageKtv", AppTypeInfo.DEFAULT_PACKAGE_KTV);
        if (TextUtils.isEmpty(defPackage) && preferredPackages != null) {
            for (int i = 0; i < preferredPackages.size(); i++) {
                String pkg = (String) preferredPackages.get(i);
                if (BaseUtils.checkPackageInstalled(context, pkg)) {
                    defPackage = pkg;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(defPackage))
            return null;
        if (!BaseUtils.checkPackageInstalled(context, defPackage))
            return null;
        return defPackage;
    }

    /**
     * Walks packageList in priority order and returns the first installed id, or null when none is
     * installed or the list is empty.
     */
    private String getInstalledPackage() {
        String defPackage = null;
        if (packageList != null && !packageList.isEmpty()) {
            for (int i = 0; i < packageList.size(); i++) {
                String pkg = (String) packageList.get(i);
                if (BaseUtils.checkPackageInstalled(context, pkg)) {
                    defPackage = pkg;
                    break;
                }
            }
            MyLog.d(logTag, "got installed:" + defPackage);
            return defPackage;
        }
        return defPackage;
    }

    public void init(Context mContext, String channel) {
        initApps(mContext, channel, null);
    }

    /**
     * Discards all previous registrations and rebuilds them, so handlers added earlier with
     * registerApp are lost. The order of the add calls sets packageList priority; entries added at
     * index 0 and reorderForChannel later move ids to the front. dbDir is not read here.
     */
    public void initApps(Context mContext, String channel, String dbDir) {
        String ktvFirstKey = "ktvFirst";
        SharedPrefsCtl sharedPrefsCtl = null;

        ktvFirst = false;

        preferredPackages = new ArrayList();
        handlersByPackage = new HashMap();
        packageList = new ArrayList();
        appNames = new HashMap();

        sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        // ktvFirst takes the stored value when present; the block further down can still force it
        // to true.
        if (sharedPrefsCtl.contains(context, ktvFirstKey)) {
            ktvFirst = sharedPrefsCtl.load(context, ktvFirstKey, false);
        } else {
            ktvFirst = false;
        }
        MyLog.d(logTag, "ktvFirst," + ktvFirst);

        if (TextUtils.isEmpty(channel)) {
            // A blank channel argument falls back to the device channel id, which later decides
            // both ktvFirst and the reorder.
            channel = BaseUtils.getChannelID(context);
        }
        KtvAppHandler handler = null;

        handler = new TencentKtvHandler().create(context);
        handlersByPackage.put("com.tencent.karaoketv", handler);
        packageList.add("com.tencent.karaoketv");
        appNames.put("com.tencent.karaoketv", "\u5168\u6c11K\u6b4c[TV]");

        handler = new ChangbaHandler().create(context);
        handlersByPackage.put("com.changba.sd", handler);
        packageList.add("com.changba.sd");
        appNames.put("com.changba.sd", "\u5531\u5427[TV]");

        handler = new BoosooHandler().create(context);
        handlersByPackage.put("com.boosoo.kcktv", handler);
        packageList.add("com.boosoo.kcktv");
        appNames.put("com.boosoo.kcktv", "\u5feb\u5531K\u6b4c[TV]");

        handler = new AichangHandler().create(context);
        handlersByPackage.put("com.iflytek.aichang.tv", handler);
        packageList.add("com.iflytek.aichang.tv");
        appNames.put("com.iflytek.aichang.tv", "\u54aa\u5495\u7231\u5531[TV]");

        String pkg = "com.jmake.karaoke";
        // When the first id is installed or the channel matches, that id is registered and
        // ktvFirst is set; otherwise the same handler type is registered under the second id.
        // Either way it goes to the front of packageList.
        if (BaseUtils.checkPackageInstalled(context, pkg) || channel.equals("080068")) {
            ktvFirst = true;
            MyLog.d(logTag, "set ktvFirst " + ktvFirst);
        } else {
            pkg = "cn.jmake.karaoke.box.ott";
        }

        handler = new JmakeHandler().create(context);
        handler.setPackageName(pkg);
        handlersByPackage.put(pkg, handler);
        packageList.add(0, pkg);
        appNames.put(pkg, "\u96f7\u77f3K\u6b4c");

        handler = new JmakeHandler().create(context);
        handler.setPackageName("cn.jmake.karaoke.box");
        handlersByPackage.put("cn.jmake.karaoke.box", handler);
        packageList.add("cn.jmake.karaoke.box");
        appNames.put("cn.jmake.karaoke.box", "\u96f7\u77f3K\u6b4c[TV]");

        // Older builds always register this handler; newer ones only when the app is installed.
        // The id and an empty name are added in both cases, so findHandler can resolve it to null.
        if (!isNewVersion || BaseUtils.checkPackageInstalled(mContext, "com.thunder.ktvplayer")) {
            handler = new ThunderHandler().create(context);
            handler.setPackageName("com.thunder.ktvplayer");
            handlersByPackage.put("com.thunder.ktvplayer", handler);

        }
        packageList.add("com.thunder.ktvplayer");
        appNames.put("com.thunder.ktvplayer", "");

        if (!isNewVersion || BaseUtils.checkPackageInstalled(mContext, "com.huiaichang.sdm.desktop")) {
            handler = new ThunderHandler().create(context);
            handler.setPackageName("com.huiaichang.sdm.desktop");
            handlersByPackage.put("com.huiaichang.sdm.desktop", handler);
        }
        packageList.add("com.huiaichang.sdm.desktop");
        appNames.put("com.huiaichang.sdm.desktop", "");

        handler = new DangbeiHandler().create(context);
        handlersByPackage.put("com.dangbei.dbmusic", handler);
        packageList.add("com.dangbei.dbmusic");
        appNames.put("com.dangbei.dbmusic", "\u5f53\u8d1d\u9177\u72d7\u97f3\u4e50[TV]");

        handler = new ChangxiangHandler().create(context);
        handlersByPackage.put("com.changxiang.ktv", handler);
        packageList.add("com.changxiang.ktv");
        appNames.put("com.changxiang.ktv", "\u5531\u4eabK\u6b4c");

        // These setters act on the object already stored in the map, so the registered handler
        // picks them up.
        handler.setPackageName("com.changxiang.ktv");
        handler.setLaunchTarget("com.changxiang.ktv");
        handler.setCustomLaunch(true);

        if (!isNewVersion || BaseUtils.checkPackageInstalled(mContext, "cn.booslink.kg")) {
            handler = new BooslinkHandler().create(context);
            handlersByPackage.put("cn.booslink.kg", handler);
        }
        packageList.add("cn.booslink.kg");
        appNames.put("cn.booslink.kg", "");

        handler = new OrigjoyHandler().create(context);
        handlersByPackage.put("com.origjoy.local.ktv", handler);
        packageList.add("com.origjoy.local.ktv");
        appNames.put("com.origjoy.local.ktv", "\u60f3\u5531\u5c31\u5531");

        handler = new OrigjoyHandler().create(context);
        handler.setPackageName("kugou.haiyin.vod.tv");
        handlersByPackage.put("kugou.haiyin.vod.tv", handler);
        packageList.add("kugou.haiyin.vod.tv");
        appNames.put("kugou.haiyin.vod.tv", "\u548c\u97f3K\u6b4c");

        // registerApp does nothing for ids that are not installed, so these entries appear only on
        // devices that have them.
        registerApp("com.baosheng.ktv", null);
        registerApp("com.player.boxplayer.karaok", null);

        if (!isNewVersion || BaseUtils.checkPackageInstalled(mContext, "com.singtagbox.tvktv")) {
            handler = new SingtagHandler().create(context);
            handlersByPackage.put("com.singtagbox.tvktv", handler);
        }
        packageList.add("com.singtagbox.tvktv");
        appNames.put("com.singtagbox.tvktv", "");

        if (!isNewVersion || BaseUtils.checkPackageInstalled(mContext, "com.cxys.imi.ktv")) {
            handler = new ImiHandler().create(context);
            handlersByPackage.put("com.cxys.imi.ktv", handler);
        }
        packageList.add("com.cxys.imi.ktv");
        appNames.put("com.cxys.imi.ktv", "");

        if (!isNewVersion || BaseUtils.checkPackageInstalled(mContext, "com.shinektv.vod")) {
            handler = new ShinektvHandler().create(context);
            handlersByPackage.put("com.shinektv.vod", handler);
        }
        packageList.add("com.shinektv.vod");
        appNames.put("com.shinektv.vod", "");

        registerApp("com.tvata.smartv.ktv", null);
        if (BaseUtils.checkPackageInstalled(context, "com.yc.tvwn")) {
            handler = new YcHandler().create(context);
            handlersByPackage.put("com.yc.tvwn", handler);
            // Placed at index 0 after the earlier front insertion, so when installed it outranks
            // that entry.
            packageList.add(0, "com.yc.tvwn");
            appNames.put("com.yc.tvwn", "");
        }

        try {
            // Runs last so channel-specific ordering overrides everything above; a failure is only
            // logged and leaves the default order.
            reorderForChannel(channel);
        } catch (Exception ex) {
            MyLog.d(logTag, ex.getMessage());
        }
    }

    /**
     * Each match removes an id and reinserts it at index 0. For the channel that moves four ids,
     * the last id moved ends up first, so the final front order is the reverse of the order of the
     * calls.
     */
    private void reorderForChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            if (channel.equals("080142")) {
                packageList.remove("kugou.haiyin.vod.tv");
                packageList.add(0, "kugou.haiyin.vod.tv");
            }
            if (channel.equals("080193")) {
                packageList.remove("com.changba.sd");
                packageList.add(0, "com.changba.sd");
                packageList.remove("com.changxiang.ktv");
                packageList.add(0, "com.changxiang.ktv");
                packageList.remove("cn.jmake.karaoke.box.ott");
                packageList.add(0, "cn.jmake.karaoke.box.ott");
                packageList.remove("com.iflytek.aichang.tv");
                packageList.add(0, "com.iflytek.aichang.tv");
            }
            if (channel.equals("080211")) {
                packageList.remove("com.singtagbox.tvktv");
                packageList.add(0, "com.singtagbox.tvktv");
            }
        }
    }


    /**
     * Linear scan of packageList; the index advances only when there is no match, so the first
     * match returns true.
     */
    public boolean containsPackage(String pkg) {
        if (TextUtils.isEmpty(pkg))
            return false;
        if (packageList == null)
            return false;
        try {
            for (int i = 0; i < packageList.size(); ) {
                String name = (String) packageList.get(i);
                if (!TextUtils.isEmpty(name) && name.equals(pkg))
                    return true;
                else
                    i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Two passes keep packageList order within each group. If the list is [A, B, C] with only C
     * installed, and B has a non-empty name, the result is [C, B]. A, being uninstalled with an
     * empty name, is left out.
     */
    public ArrayList getAppList() {
        MyLog.d(logTag, "getAppList");
        ArrayList list = new ArrayList();
        for (int i = 0; i < packageList.size(); i++) {
            String appPkg = (String) packageList.get(i);
            if (BaseUtils.checkPackageInstalled(context, appPkg)) {
                list.add(appPkg);
            }
        }
        for (int i = 0; i < packageList.size(); i++) {
            String appPkg = (String) packageList.get(i);
            if (!BaseUtils.checkPackageInstalled(context, appPkg)) {
                String appName = (String) appNames.get(appPkg);
                if (!TextUtils.isEmpty(appName))
                    list.add(appPkg);
            }
        }
        return list;
    }

    public HashMap getAppListMap() {
        MyLog.d(logTag, "getAppListMap");
        // Returns the live map, so callers see and can change registered names directly.
        return appNames;
    }

    public boolean isKtvFirst() {
        return ktvFirst;
    }

    /**
     * The restart step runs only when the caller's packageName is not a registered id. This is the
     * case when the handler came from text matching or from the fallback. The handler may first
     * stop its running app and wait before open is called.
     */
    public boolean openByRawName(String packageName, String rawName) {
        MyLog.d(logTag, "openByRawName:" + rawName);
        currentHandler = findHandler(packageName, rawName);
        if (currentHandler != null) {
            if (!containsPackage(packageName)) {
                try {
                    if (currentHandler.shouldRestartBeforeOpen()) {
                        if (currentHandler.isRunning(currentHandler.getPackageName())) {
                            currentHandler.stopApp();
                            // wait at least one second before reopening
                            long delay = currentHandler.getRestartDelay();
                            // The wait is clamped to a minimum of 1000 ms even when
                            // getRestartDelay returns less.
                            Thread.sleep(delay < 1000L ? 1000L : delay);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return currentHandler.open(rawName);
        } else {
            // With no handler at all, the user hears a message and an install service is started
            // with the karaoke download URL.
            String url = getUpdateUrl();
            if (!TextUtils.isEmpty(url)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "\u62b1\u6b49\uff0c\u8be5\u8bbe\u5907\u672a\u6dfb\u52a0\u97f3\u4e50K\u6b4c\u8bed\u97f3\u529f\u80fd\uff01");
                BaseUtils.startAppInstallServiceForce(context, url, "\u4e0b\u8f7dK\u6b4c\u8f6f\u4ef6");
                return true;
            } else {
                return false;
            }
        }
    }

    private String getUpdateUrl() {
        // Tries a per-channel update file first and uses it only if UrlChecker reports it
        // reachable with the argument 200. Otherwise it returns the generic file without checking
        // it.
        String url = "http://updates.example/apks/preinstall/default/karaok/" + this.channelId + "/update.xml";
        if (UrlChecker.isReachable(url, 200))
            return url;

        url = "http://updates.example/apks/preinstall/default/karaok/update.xml";
        return url;
    }

    public boolean handleCommand(String cmd) {
        if (currentHandler != null) {
            return currentHandler.handleCommand(cmd);
        } else {
            return false;
        }
    }

    /**
     * Adds an installed app that has no dedicated handler, backed by a GenericHandler and appended
     * to the end of packageList. An id already listed returns true without replacing its handler.
     * An uninstalled or blank id returns false.
     */
    public boolean registerApp(String pkg, String rawTxt) {
        String appName;

        MyLog.d(logTag, "register new app:" + pkg);
        if (TextUtils.isEmpty(pkg))
            return false;
        if (!BaseUtils.checkPackageInstalled(context, pkg))
            return false;
        for (int i = 0; i < packageList.size(); ) {
            String name = (String) packageList.get(i);
            if (name.equals(pkg)) {
                MyLog.d(logTag, "this package has been registered, " + pkg);
                return true;
            } else {
                i++;
            }
        }

        appName = BaseUtils.getApplicationNameByPackageName(context, pkg);
        // Falls back to the package id so the entry has a non-empty name and shows up in
        // getAppList.
        if (TextUtils.isEmpty(appName))
            appName = pkg;

        KtvAppHandler handler = new GenericHandler().create(context);
        handlersByPackage.put(pkg, handler);
        packageList.add(pkg);
        appNames.put(pkg, appName);

        handler.setPackageName(pkg);
        // rawTxt becomes the launch target and may be null, as in the calls from initApps.
        handler.setLaunchTarget(rawTxt);

        MyLog.d(logTag, "register new app, " + pkg + ", " + appName);

        return true;
    }

    public void setChannelId(String channel) {
        channelId = channel;
    }

    public void setKtvFirst(boolean firstFlag) {
        ktvFirst = firstFlag;
    }

    /**
     * Removes the id from all three structures; returns true even when the id was never
     * registered.
     */
    public boolean unregisterApp(String pkg) {
        MyLog.d(logTag, "unregister app:" + pkg);
        if (TextUtils.isEmpty(pkg))
            return false;
        try {
            handlersByPackage.remove(pkg);
            packageList.remove(pkg);
            appNames.remove(pkg);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Copies into the existing list instead of keeping the caller's list. If list is null, the
     * exception is caught after clear, leaving no preferences.
     */
    public void setPreferredPackages(ArrayList list) {
        try {
            preferredPackages.clear();
            for (int i = 0; i < list.size(); i++) {
                String name = (String) list.get(i);
                preferredPackages.add(name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
