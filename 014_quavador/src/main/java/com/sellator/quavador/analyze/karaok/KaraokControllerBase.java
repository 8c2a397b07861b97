/*
 * Keeps one registry of karaoke apps keyed by package name and routes voice requests to one of
 * them. initKaraokFactory fills three parallel collections: an ordered package list, a
 * package-to-KaraokApp map and a package-to-display-name map. The order of the list decides which
 * installed app wins when no default is set. openByRawName picks an app from keywords in the
 * spoken name, falling back to the saved default, then the suggested apps, then the first
 * installed package. The chosen app stays in currentKaraok, so later song, singer and paging calls
 * go to it; when nothing matches, the user hears an apology and an install starts from an update
 * URL.
 */
package com.sellator.quavador.analyze.karaok;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.ktv.AichangKaraokFactory;
import com.android.ktv.BooslinkKaraokFactory;
import com.android.ktv.BoosooKaraokFactory;
import com.android.ktv.ChangbaKaraokFactory;
import com.android.ktv.DangbeiKaraokFactory;
import com.android.ktv.GenericKaraokFactory;
import com.android.ktv.ImiKaraokFactory;
import com.android.ktv.JmakeKaraokFactory;
import com.android.ktv.KaraokApp;
import com.android.ktv.OrigjoyKaraokFactory;
import com.android.ktv.ShineKaraokFactory;
import com.android.ktv.SingtagKaraokFactory;
import com.android.ktv.TencentKaraokFactory;
import com.android.ktv.ThunderKaraokFactory;
import com.android.ktv.UrlChecker;
import com.sellator.quavador.KtvVersion;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KaraokControllerBase {
    /**
     * Created lazily by getInstance; later calls ignore the Context they pass and get the first
     * instance.
     */
    static private KaraokControllerBase instance;

    /**
     * Set only by setCustomerID and read by getUpdateUrl, initTask and the channel promotion step,
     * while initKaraokFactory resolves its own local id.
     */
    private String customerId = null;

    /**
     * Ordered candidate packages; position is the fallback priority used by findInstalledApp, and
     * index 0 is where preferred apps are inserted.
     */
    private ArrayList appPackages;
    private HashMap karaokByPackage;
    private HashMap appNameMap;
    private KaraokApp currentKaraok;
    private Context context;
    /**
     * Loaded from the ktvFirst setting and forced true when the com.jmake.karaoke package is
     * chosen in initKaraokFactory; here it is only stored and returned.
     */
    private boolean priority;
    /**
     * Replaced by a new list on each initKaraokFactory and refilled by updateSuggestedAppList;
     * consulted only when no default package is saved.
     */
    private volatile ArrayList suggestedApps;

    private static String logTag = "KtvControllerBase";

    private KaraokControllerBase(Context context) {
        this.context = context;
        currentKaraok = null;
        priority = false;
        this.suggestedApps = new ArrayList();
        karaokByPackage = new HashMap();
        appPackages = new ArrayList();
        appNameMap = new HashMap();
    }

    /**
     * Each remove followed by an insert at 0 moves one package to the front, so the four end up
     * leading the list in reverse order of the moves, the last one moved first. A package that was
     * absent from the list is still added by this step.
     */
    private void promoteAppsForChannel(String customerId) {
        if ((!TextUtils.isEmpty(customerId)) && customerId.equals("080193")) {
            //changba
            appPackages.remove("com.changba.sd");
            appPackages.add(0, "com.changba.sd");

            appPackages.remove("com.changxiang.ktv");
            appPackages.add(0, "com.changxiang.ktv");

            appPackages.remove("cn.jmake.karaoke.box.ott");
            appPackages.add(0, "cn.jmake.karaoke.box.ott");

            appPackages.remove("com.iflytek.aichang.tv");
            appPackages.add(0, "com.iflytek.aichang.tv");
        }
    }

    /**
     * Probes the customer-specific URL through UrlChecker with a limit of 200 and uses the default
     * URL when that check fails.
     */
    private String getUpdateUrl() {
        String defUrl = "http://ad.data.example/apks/preinstall/default/karaok/update.xml";
        String url = "http://ad.data.example/apks/preinstall/default/karaok/" + customerId + "/update.xml";
        if (!UrlChecker.isReachable(url, 200))
            url = defUrl;
        return url;
    }

    /**
     * Returns the first package in list order that is installed, or null when none is or the list
     * is empty.
     */
    private String findInstalledApp() {
        String res = null;
        if ((appPackages == null) || appPackages.isEmpty()) {
            return res;
        }
        for (int i = 0; i < appPackages.size(); i++) {
            String pkg = (String)appPackages.get(i);
            if (BaseUtils.checkPackageInstalled(context, pkg)) {
                res = pkg;
                break;
            }
        }
        MyLog.d(logTag, "got installed:" + res);
        return res;
    }

    public static KaraokControllerBase getInstance(Context context) {
        if (instance == null) {
            instance = new KaraokControllerBase(context);
        }
        return instance;
    }

    /**
     * True only when category exactly names a registered package; openByRawName uses this to skip
     * launching the app before sending the song.
     */
    public boolean checkCategory(String category) {
        if (TextUtils.isEmpty(category) || (appPackages == null)) {
            return false;
        }
        try {
            for (int i = 0; i < appPackages.size(); i++) {
                String pkg = (String)appPackages.get(i);
                if (TextUtils.isEmpty(pkg)) {
                    continue;
                }
                if (pkg.equals(category)) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Two passes put the installed packages first, in list order; uninstalled packages follow only
     * when they have a non-empty display name, so packages registered with an empty name appear
     * only once they are installed.
     */
    public ArrayList<String> getAppList() {
        MyLog.d(logTag, "getAppList");
        ArrayList<String> appList = new ArrayList<String>();
        for (int i = 0; i < appPackages.size(); i++) {
            String pkg = (String)appPackages.get(i);
            if (BaseUtils.checkPackageInstalled(context, pkg)) {
                appList.add(pkg);
            }
        }
        for (int i = 0; i < appPackages.size(); i++) {
            String pkg = (String)appPackages.get(i);
            if (BaseUtils.checkPackageInstalled(context, pkg)) {
                continue;
            }
            String name = (String)appNameMap.get(pkg);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            appList.add(pkg);
        }
        return appList;
    }

    /**
     * Returns the live name map, so later registrations show through it and changes callers make
     * to it affect this registry.
     */
    public HashMap<String, String> getAppListMap() {
        MyLog.d(logTag, "getAppListMap");
        return appNameMap;
    }

    public boolean getPriority() {
        return priority;
    }

    /**
     * False until an app has been selected by openByRawName or openKaraok.
     */
    public boolean hasKaraokApp(String packageName) {
        if (currentKaraok != null) {
            return currentKaraok.hasApp(packageName);
        }
        return false;
    }

    public void initKaraokFactory(Context context, String customerId) {
        initKaraokFactory(context, customerId, null);
    }

    /**
     * Posts initialization to the main looper using the stored context and the customerId field,
     * so setCustomerID must be called first for the channel id to apply.
     */
    public void initTask() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(logTag, "init task");
                    initKaraokFactory(context, customerId);
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void nextSong() {
        if (currentKaraok != null) {
            currentKaraok.nextSong();
        }
    }

    /**
     * Selection replaces currentKaraok even when it yields null, so later calls such as nextSong
     * do nothing until a selection succeeds.
     */
    public boolean openByRawName(String category, String rawSongName) {
        MyLog.d(logTag, "openByRawName:" + rawSongName);
        currentKaraok = selectKaraok(category, rawSongName);
        if (currentKaraok != null) {
            // When category is not a registered package, the target app is launched first and
            // given time to start before the song request is sent.
            if (!checkCategory(category)) {
                try {
                    if (currentKaraok.isStartRequired()) {
                        if (currentKaraok.hasApp(currentKaraok.getPackageName())) {
                            currentKaraok.openApp();
                            long t = currentKaraok.getStartDelay();
                            // The start delay is raised to at least 1000, so a reported 300 waits
                            // 1000 while 2500 waits 2500; the sleep blocks the calling thread.
                            if (t < 1000) {
                                t = 1000;
                            }
                            Thread.sleep(t);
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return currentKaraok.openByRawName(rawSongName);
        }
        else {
            // No app could be chosen, so the user hears a spoken notice and an install is forced
            // from the update URL; getUpdateUrl always returns a non-empty URL, so this branch
            // returns true.
            String url = getUpdateUrl();
            boolean res = false;
            if (!TextUtils.isEmpty(url)) {
                res = true;
                WordsUtils.sendAudioTextToSynthesizerService(context,"抱歉，该设备未添加音乐K歌语音功能！");
                BaseUtils.startAppInstallServiceForce(context, url, "下载K歌软件");
            }
            return res;
        }
    }

    public boolean openBySingerName(String singerName) {
        MyLog.d(logTag, "openBySingerName:" + singerName);
        if (currentKaraok != null) {
            return currentKaraok.openBySingerName(singerName);
        }
        return false;
    }

    public boolean openBySongName(String songName) {
        MyLog.d(logTag, "openBySongName:" + songName);
        if (currentKaraok != null) {
            return currentKaraok.openBySongName(songName);
        }
        return false;
    }

    public boolean openHomePage(String name) {
        if (currentKaraok != null) {
            return currentKaraok.openHomePage(name);
        }
        return false;
    }

    /**
     * Keeps the current app if one is selected; otherwise tries the saved or suggested default,
     * then the first installed package, and launches the result.
     */
    public void openKaraok() {
        if (currentKaraok == null) {
            String pkg = getDefaultPackage();
            if (TextUtils.isEmpty(pkg)) {
                pkg = findInstalledApp();
            }
            if (!TextUtils.isEmpty(pkg)) {
                currentKaraok = (KaraokApp) karaokByPackage.get(pkg);
            }
        }
        if (currentKaraok != null) {
            currentKaraok.openApp();
        }
    }

    public void preSong() {
        if (currentKaraok != null) {
            currentKaraok.preSong();
        }
    }

    /**
     * Only installed packages are registered, and a package already in the list returns true
     * without replacing its entry. New entries get a generic KaraokApp, are appended to the end of
     * the list, and use the package name as their label when no application name is found.
     */
    public boolean registerNewApp(String pkg, String activity) {
        MyLog.d(logTag, "register new app:" + pkg);

        boolean res = false;
        if (TextUtils.isEmpty(pkg)){
            return res;
        }
        if (!BaseUtils.checkPackageInstalled(context, pkg)) {
            return res;
        }
        for (int i = 0; i < appPackages.size(); i++) {
            String ppkg = (String)appPackages.get(i);
            if (ppkg.equals(pkg)) {
                MyLog.d(logTag, "this package has been registered, " + pkg);
                res = true;
                break;
            }
        }
        if (!res) {
            String appName = BaseUtils.getApplicationNameByPackageName(context, pkg);
            if (TextUtils.isEmpty(appName))
                appName = pkg;
            KaraokApp k = new GenericKaraokFactory().create(context);
            karaokByPackage.put(pkg, k);
            appPackages.add(pkg);
            appNameMap.put(pkg, appName);
            k.setPackageName(pkg);
            k.setActivityName(activity);

            res = true;
            MyLog.d(logTag, "register new app, " + pkg + ", " + appName);
        }

        return res;
    }

    public void setCustomerID(String id) {
        customerId = id;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    /**
     * Removes the package from all three collections; ArrayList.remove drops only its first
     * occurrence, and an unknown package still returns true.
     */
    public boolean unregisterApp(String pkg) {
        MyLog.d(logTag, "unregister app:" + pkg);
        if (TextUtils.isEmpty(pkg))
            return false;
        try{
            karaokByPackage.remove(pkg);
            appPackages.remove(pkg);
            appNameMap.remove(pkg);
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the given list into the existing suggested list; a null argument throws after clear,
     * and the exception is caught, leaving the list empty.
     */
    public void updateSuggestedAppList(ArrayList<String> appList) {
        try{
            suggestedApps.clear();
            for (int i = 0; i < appList.size(); i++) {
                String s = (String)appList.get(i);
                suggestedApps.add(s);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void initKaraokFactory(Context conext, String id, String companyID) {
        // Every collection and the priority flag are rebuilt from scratch, so packages registered
        // earlier through registerNewApp are dropped on re-initialization.
        priority = false;
        suggestedApps = new ArrayList();
        karaokByPackage = new HashMap<>();
        appPackages = new ArrayList();
        appNameMap = new HashMap();
        SharedPrefsCtl ctl = new SharedPrefsCtl("com.sellator.quavador.setting");
        // The saved ktvFirst value applies only when the key exists; otherwise priority stays
        // false.
        if (ctl.contains(this.context, "ktvFirst")) {
            this.priority = ctl.load(this.context, "ktvFirst", false);
        }
        MyLog.d(logTag, "ktvFirst,"+priority);
        String customerId = id;
        // An empty id falls back to the device channel id, which drives the front-of-list
        // placements below; the customerId field is left unchanged here.
        if (TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(this.context);
        }

        //全民K歌
        KaraokApp tencentKtv = new TencentKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.tencent.karaoketv", tencentKtv);
        this.appPackages.add("com.tencent.karaoketv");
        this.appNameMap.put("com.tencent.karaoketv", "全民K歌[TV]");
        //唱吧
        KaraokApp changba = new ChangbaKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.changba.sd", changba);
        this.appPackages.add("com.changba.sd");
        this.appNameMap.put("com.changba.sd", "唱吧[TV]");
        //快唱K歌
        KaraokApp khan = new BoosooKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.boosoo.kcktv", khan);
        this.appPackages.add("com.boosoo.kcktv");
        this.appNameMap.put("com.boosoo.kcktv", "快唱K歌[TV]");
        //咪咕爱唱
        KaraokApp aichangTv = new AichangKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.iflytek.aichang.tv", aichangTv);
        this.appPackages.add("com.iflytek.aichang.tv");
        this.appNameMap.put("com.iflytek.aichang.tv", "咪咕爱唱[TV]");
        //雷石
        boolean karaok = BaseUtils.checkPackageInstalled(this.context, "com.jmake.karaoke");
        String karaokPkg = "com.jmake.karaoke";
        // When com.jmake.karaoke is installed or the channel matches, that package is used and
        // priority is forced on; otherwise cn.jmake.karaoke.box.ott is registered instead.
        if (!(karaok || customerId.equals("080068"))) {
            karaokPkg = "cn.jmake.karaoke.box.ott";
        } else {
            this.priority = true;
            MyLog.d(logTag, "set ktvFirst " + this.priority);
        }
        //雷石
        KaraokApp lge = new JmakeKaraokFactory().create(this.context);
        lge.setPackageName(karaokPkg);
        this.karaokByPackage.put(karaokPkg, lge);
        // Inserted at index 0, ahead of the four apps already added, so this entry stays first
        // unless a later channel rule moves another package ahead of it.
        this.appPackages.add(0, karaokPkg);
        this.appNameMap.put(karaokPkg, "雷石K歌");
        //雷石TV
        KaraokApp lgeTv = new JmakeKaraokFactory().create(this.context);
        lgeTv.setPackageName("cn.jmake.karaoke.box");
        this.karaokByPackage.put("cn.jmake.karaoke.box", lgeTv);
        this.appPackages.add("cn.jmake.karaoke.box");
        this.appNameMap.put("cn.jmake.karaoke.box", "雷石K歌[TV]");

        KaraokApp huak = new ThunderKaraokFactory().create(this.context);
        huak.setPackageName("com.thunder.ktvplayer");
        this.karaokByPackage.put("com.thunder.ktvplayer", huak);
        this.appPackages.add("com.thunder.ktvplayer");
        // An empty name keeps this package, like the others registered with "", out of getAppList
        // until it is installed.
        this.appNameMap.put("com.thunder.ktvplayer", "");

        KaraokApp hak = new ThunderKaraokFactory().create(this.context);
        hak.setPackageName("com.huiaichang.sdm.desktop");
        this.karaokByPackage.put("com.huiaichang.sdm.desktop", hak);
        this.appPackages.add("com.huiaichang.sdm.desktop");
        this.appNameMap.put("com.huiaichang.sdm.desktop", "");
        //当贝酷狗
        KaraokApp dbmusic = new DangbeiKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.dangbei.dbmusic", dbmusic);
        this.appPackages.add("com.dangbei.dbmusic");
        this.appNameMap.put("com.dangbei.dbmusic", "当贝酷狗音乐[TV]");
        //唱享
        KaraokApp changxiang = new GenericKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.changxiang.ktv", changxiang);
        this.appPackages.add("com.changxiang.ktv");
        this.appNameMap.put("com.changxiang.ktv", "唱享K歌");
        changxiang.setPackageName("com.changxiang.ktv");
        changxiang.setActivityName("com.changxiang.ktv");

        KaraokApp booslink = new BooslinkKaraokFactory().create(this.context);
        this.karaokByPackage.put("cn.booslink.kg", booslink);
        this.appPackages.add("cn.booslink.kg");
        this.appNameMap.put("cn.booslink.kg", "");
        //想唱就唱
        KaraokApp origjoy = new OrigjoyKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.origjoy.local.ktv", origjoy);
        this.appPackages.add("com.origjoy.local.ktv");
        this.appNameMap.put("com.origjoy.local.ktv", "想唱就唱");
        //和音k歌
        KaraokApp haiyin = new OrigjoyKaraokFactory().create(this.context);
        haiyin.setPackageName("kugou.haiyin.vod.tv");
        this.karaokByPackage.put("kugou.haiyin.vod.tv", haiyin);
        // For this channel the package is inserted at the front, ahead of the entry placed at
        // index 0 earlier.
        if (customerId.equals("080142")) {
            this.appPackages.add(0, "kugou.haiyin.vod.tv");
        } else {
            this.appPackages.add("kugou.haiyin.vod.tv");
        }
        this.appNameMap.put("kugou.haiyin.vod.tv", "和音K歌");
        // These two are added only if installed, because registerNewApp checks that first; they
        // are appended at the end of the list.
        this.registerNewApp("com.baosheng.ktv", null);
        this.registerNewApp("com.player.boxplayer.karaok",null);
        KaraokApp ktvbox = new SingtagKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.singtagbox.tvktv", ktvbox);
        // For this channel the package takes index 0, ahead of every earlier placement except the
        // promotion step below.
        if (customerId.equals("080211")) {
            this.appPackages.add(0, "com.singtagbox.tvktv");
        } else {
            this.appPackages.add("com.singtagbox.tvktv");
        }
        this.appNameMap.put("com.singtagbox.tvktv", "唱哒K歌");

        KaraokApp imiKtv = new ImiKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.cxys.imi.ktv", imiKtv);
        this.appPackages.add("com.cxys.imi.ktv");
        this.appNameMap.put("com.cxys.imi.ktv", "");

        KaraokApp shinektv = new ShineKaraokFactory().create(this.context);
        this.karaokByPackage.put("com.shinektv.vod", shinektv);
        this.appPackages.add("com.shinektv.vod");
        this.appNameMap.put("com.shinektv.vod", "");


        // Checking here duplicates registerNewApp's own check; the package is appended only when
        // installed.
        if (BaseUtils.checkPackageInstalled(this.context, "com.tvata.smartv.ktv")) {
            registerNewApp("com.tvata.smartv.ktv", null);
        }

        try {
            // Runs last, so its moves override every earlier placement; it receives the customerId
            // field, not the local id resolved above, and any exception is only logged.
            promoteAppsForChannel(this.customerId);
        }catch (Exception e) {
            MyLog.d(logTag, e.getMessage());
        }

    }

    /**
     * Keywords in the spoken name override the packageName argument, and a failed lookup falls
     * back to the default package, then the first installed one. An empty name returns null at
     * once.
     */
    private KaraokApp selectKaraok(String packageName, String name) {
        KaraokApp ktv = null;
        if (TextUtils.isEmpty(name)) {
            return ktv;
        }
        if (name.contains("咪咕爱唱")) {
            packageName = "com.iflytek.aichang.tv";
        } else if (name.contains("全民K歌") || name.contains("全民k歌")) {
            packageName = "com.tencent.karaoketv";
        } else if (name.contains("金麦客") || name.equalsIgnoreCase("雷石K歌")) {
            // The box.ott entry exists only when initKaraokFactory did not pick com.jmake.karaoke;
            // without it, the cn.jmake.karaoke.box entry is used for this keyword.
            if (karaokByPackage.get("cn.jmake.karaoke.box.ott") == null) {
                packageName = "cn.jmake.karaoke.box";
            } else {
                packageName = "cn.jmake.karaoke.box.ott";
            }
        } else if (name.contains("想唱就唱")) {
            packageName = "com.origjoy.local.ktv";
        } else if (name.contains("唱") || name.contains("K歌") || name.contains("k歌")) {
            if (!name.contains("我要")) {
                if (!name.contains("我想")) {
                }
            }
        }
        try {
            // packageName is now either the caller's category or a keyword override; a value
            // absent from the map gives null and leads to the fallback below.
            if (!TextUtils.isEmpty(packageName)) {
                ktv = (KaraokApp)karaokByPackage.get(packageName);
            }
        }catch (Exception e) {
        }

        if (ktv != null) {
            return ktv;
        }

        if (TextUtils.isEmpty(name)) {
            return ktv;
        }

        String pkg = getDefaultPackage();
        if (TextUtils.isEmpty(pkg)) {
            pkg = findInstalledApp();
        }
        try{
            if (!TextUtils.isEmpty(pkg)) {
                ktv = (KaraokApp) karaokByPackage.get(pkg);
            }
        }catch (Exception e) {
        }

        return ktv;
    }

    /**
     * Reads the defaultPackageKtv setting, defaulting to AppTypeInfo's value, and uses the first
     * installed suggested app only when that setting is empty. The result is null unless the
     * package is installed, so a saved but uninstalled default returns null without trying the
     * suggestions.
     */
    private String getDefaultPackage() {
        String defPkg = new SharedPrefsCtl("com.sellator.quavador.setting").load(this.context, "defaultPackageKtv", AppTypeInfo.DEFAULT_PACKAGE_KTV);
        if (TextUtils.isEmpty(defPkg) && (suggestedApps != null)) { //try use SuggestedApps;
            for (int i = 0; i < suggestedApps.size(); i++) {
                String pkg = (String)suggestedApps.get(i);
                if (BaseUtils.checkPackageInstalled(context, pkg)) {
                    defPkg = pkg;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(defPkg)) {
            return null;
        }
        if (!BaseUtils.checkPackageInstalled(this.context, defPkg)) {
            return null;
        }
        return defPkg;
    }

    /**
     * Both version getters return constants from KtvVersion.
     */
    public int getVersion() {
        return KtvVersion.VERSION;
    }

    public int getMinAISdk() {
        return KtvVersion.MIN_AI_SDK;
    }
}
