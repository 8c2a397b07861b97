/*
 * Keeps one shared registry that maps karaoke app package names to KtvController objects and sends
 * voice requests (open, search by song or singer, next and previous) to one chosen controller.
 * initKaraokFactory rebuilds the ordered package list, the title map and the controller map from a
 * fixed table. When the installed check is on, it skips controllers for packages that are not
 * installed, and it then reorders the list for certain customer ids. Control calls go through
 * currentKaraok, which openByRawName and openKaraok choose from keyword matches, a stored default
 * package, suggested packages and list order. When no controller can be found, openByRawName may
 * start an install flow from a remote update URL.
 */
package com.sellator.quavador.analyze.karaok;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.ktv.AltKaraokeControllerFactory;
import com.android.ktv.QqKaraokeTvHandlerFactory;
import com.android.ktv.KtvVoiceHandlerFactory;
import com.android.ktv.KtvVoiceHandler2Factory;
import com.android.ktv.ChangbaKtvControllerFactory;
import com.android.ktv.ControllerFactory;
import com.android.ktv.ControllerFactory2;
import com.android.ktv.DbMusicHandlerFactory;
import com.android.ktv.DefaultKtvFactory;
import com.android.ktv.KaraokeControllerFactory;
import com.android.ktv.KtvController;
import com.android.ktv.KtvHandlerFactory;
import com.android.ktv.KtvHandlerFactory2;
import com.android.ktv.KtvTextUtils;
import com.android.ktv.LaunchUtils;
import com.android.ktv.MusicHandlerFactory;
import com.android.ktv.SingtagKtvFactory;
import com.android.ktv.ThunderKtvFactory;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State lives in plain collections that initKaraokFactory replaces as a whole. initTask runs that
 * rebuild on the main thread, while the open calls read the same fields from whatever thread calls
 * them.
 */
public class KaraokControllerBase {

    private static String TAG = "KtvControllerBase";

    private Context context;
    private boolean ktvFirst;
    /**
     * Ordered package names for every known package, installed or not. The order decides which
     * installed package getInstalledPackage picks and the order getAppList returns.
     */
    private ArrayList appList;
    /**
     * Package name to display title. An empty title makes getAppList leave the package out when it
     * is not installed.
     */
    private HashMap appNameMap;
    /**
     * Packages given through updateSuggestedAppList. getDefaultPackage takes the first installed
     * one only when no default package is stored.
     */
    private volatile ArrayList suggestedAppList;
    /**
     * Package name to controller. With useInstalledCheck on, only installed packages get an entry,
     * so get can return null even for a package that appList holds.
     */
    private HashMap controllers;
    /**
     * Target of the song and navigation calls. It stays null until openByRawName or openKaraok
     * selects a controller, and openByRawName can set it back to null.
     */
    private KtvController currentKaraok;

    /**
     * Read by prioritizePackages, getUpdateUrl and initTask. It stays null until setCustomerID is
     * called.
     */
    private String customerId = null;
    private boolean useInstalledCheck = false;

    public int getMinAISdk() {
        return 14154;
    }

    public int getVersion() {
        return 145;
    }

    private static KaraokControllerBase instance;

    private KaraokControllerBase(Context ctx) {
        // Kept for the life of the singleton. Inside initKaraokFactory a parameter named context
        // hides this field, so most installed checks there use the argument while controllers are
        // built with this field.
        context = ctx;
        currentKaraok = null;
        ktvFirst = false;
        // Collections start empty, so lookups find nothing until initKaraokFactory fills them.
        suggestedAppList = new ArrayList();
        controllers = new HashMap();
        appList = new ArrayList();
        appNameMap = new HashMap();
        // A host version code of 14306 or more turns on the installed check; at 14305 every
        // package in the table gets a controller whether installed or not.
        int code = BaseUtils.getPackageVersionCode(context, context.getPackageName());
        if (code >= 14306) {
            useInstalledCheck = true;
        }
    }

    /**
     * Creates the instance on the first call and keeps the Context passed then. Later calls return
     * the same object and ignore their argument.
     */
    public static KaraokControllerBase getInstance(Context ctx) {
        if (instance == null) {
            instance = new KaraokControllerBase(ctx);
        }
        return instance;
    }

    /**
     * True only when the exact string is an entry of appList; null or empty input gives false.
     * openByRawName skips its pre-launch step for packages that pass this check.
     */
    public boolean checkCategory(String category) {
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        if (appList == null) {
            return false;
        }
        try {
            for (int i = 0; i < appList.size(); i++) {
                String item = (String) appList.get(i);
                if (TextUtils.isEmpty(item))
                    continue;
                if (item.equals(category)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a new list in two passes. Installed packages come first in appList order, then
     * packages that are not installed but have a non-empty title. Example: for appList [A, B, C]
     * with only C installed and only A titled, the result is [C, A], and B is dropped.
     */
    public ArrayList<String> getAppList() {
        MyLog.d(TAG, "getAppList");
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < appList.size(); i++) {
            String item = (String) appList.get(i);
            if (KtvTextUtils.isPackageInstalled(context, item)) {
                list.add(item);
            }
        }

        for (int i = 0; i < appList.size(); i++) {
            String item = (String) appList.get(i);
            if (!KtvTextUtils.isPackageInstalled(context, item)) {
                String title = (String) appNameMap.get(item);
                if (!TextUtils.isEmpty(title)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public HashMap<String, String> getAppListMap() {
        MyLog.d(TAG, "getAppListMap");
        // Hands out the map object itself, so changes made by a caller change the titles
        // getAppList checks. After the next initKaraokFactory the caller keeps the old map.
        return appNameMap;
    }

    /**
     * Only holds the flag. It is loaded or forced during initKaraokFactory, but no selection step
     * in this class reads it.
     */
    public boolean getPriority() {
        return this.ktvFirst;
    }

    public boolean hasKaraokApp(String targetApp) {
        boolean hasKtvApp = false;
        // False while no controller is selected; otherwise the selected controller answers.
        if (currentKaraok != null) {
            hasKtvApp = currentKaraok.hasApp(targetApp);
        }
        return hasKtvApp;
    }

    /**
     * Same rebuild without a channel id.
     */
    public void initKaraokFactory(Context context, String id) {
        this.initKaraokFactory(context, id, null);
    }

    public void initTask() {
        try {
            // Posting to the main looper runs the rebuild on the main thread after the current
            // message. It uses whatever customerId holds when the task runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "init task");
                    initKaraokFactory(context, customerId);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing until a controller is selected; the same holds for preSong.
     */
    public void nextSong() {
        if (currentKaraok != null) {
            currentKaraok.nextSong();
        }
    }

    public boolean openByRawName(String category, String keyword) {
        MyLog.d(TAG, "openByRawName:" + keyword);
        // The selection replaces currentKaraok even when findController returns null, so later
        // song calls do nothing until a later selection succeeds.
        currentKaraok = findController(category, keyword);
        if (currentKaraok != null) {
            boolean launchFirst = false;
            // The pre-launch step runs only for a category string that is not in appList, and only
            // when the controller asks for it and reports its own package as present.
            if (!checkCategory(category)) {
                try {
                    launchFirst = currentKaraok.needLaunchFirst();
                    if (launchFirst && currentKaraok.hasApp(currentKaraok.getPackageName())) {
                        currentKaraok.open();
                        // The delay has a floor of 1000 ms: a reported delay of 300 waits 1000 ms,
                        // and 2500 waits 2500 ms. The sleep blocks whatever thread called
                        // openByRawName for that long.
                        long wait = currentKaraok.getLaunchDelay();
                        if (wait < 1000) {
                            wait = 1000;
                        }
                        Thread.sleep(wait);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return currentKaraok.openByRawName(keyword);
        } else {
            // With no controller, getUpdateUrl supplies a URL, which is probed again with a 1000
            // ms timeout. Only if it answers does the device speak a fixed message and start the
            // install service, and then the method returns true although no search took place.
            String dialogURL = getUpdateUrl();
            if (!TextUtils.isEmpty(dialogURL)) {
                if (KtvTextUtils.isUrlReachable(dialogURL, 1000)) {
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未添加音乐K歌语音功能！");
                    BaseUtils.startAppInstallServiceForce(context,
                            dialogURL, "下载K歌软件");

                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Needs an earlier selection and returns false while currentKaraok is null; openBySongName
     * behaves the same way.
     */
    public boolean openBySingerName(String keyword) {
        MyLog.d(TAG, "openBySingerName:" + keyword);
        boolean isOpen = false;
        if (currentKaraok != null) {
            isOpen = currentKaraok.openBySingerName(keyword);
        }
        return isOpen;
    }

    public boolean openBySongName(String keyword) {
        MyLog.d(TAG, "openBySongName:" + keyword);
        boolean isOpen = false;
        if (currentKaraok != null) {
            isOpen = currentKaraok.openBySongName(keyword);
        }
        return isOpen;
    }

    /**
     * Returns false while no controller is selected.
     */
    public boolean openHomePage(String category) {
        if (currentKaraok != null) {
            return currentKaraok.openHomePage(category);
        }
        return false;
    }

    /**
     * Keeps an existing selection. Otherwise it takes the stored or suggested installed package,
     * then the first installed package in appList. If no controller is stored under that package,
     * nothing opens.
     */
    public void openKaraok() {
        String packageName = null;
        if (currentKaraok == null) {
            packageName = getDefaultPackage();
            if (TextUtils.isEmpty(packageName)) {
                packageName = getInstalledPackage();
            }
            if (!TextUtils.isEmpty(packageName)) {
                currentKaraok = (KtvController) controllers.get(packageName);
            }
        }
        if (currentKaraok != null) {
            currentKaraok.open();
        }
    }

    public void preSong() {
        if (currentKaraok != null) {
            currentKaraok.preSong();
        }
    }

    /**
     * Adds a package backed by a KtvHandlerFactory2 controller whose target package is
     * apiPackageName, which may be null. Returns true for a new or an already listed package and
     * false only for empty input.
     */
    public boolean registerNewApp(String category, String apiPackageName) {
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        // Logs only the last third of the string. For a 15-character name, 15 * 2 / 3 = 10, so
        // characters 10 to 14 are printed.
        MyLog.d(TAG, "register new app: **"
                + category.substring((category.length() * 2 / 3)));
        // A package already in appList keeps its old controller and position and is not added
        // again.
        for (int i = 0; i < appList.size(); i++) {
            String item = (String) appList.get(i);
            if (item.equals(category)) {
                MyLog.d(TAG, "this package has been registered");
                return true;
            }
        }
        // With the check on and the package missing, no controller is stored, but the package is
        // still listed below, so findController can get null for it.
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                KtvHandlerFactory2 factory2 = new KtvHandlerFactory2();
                KtvController controller = factory2.createController(context);
                controllers.put(category, controller);
                controller.setPackageName(category);
                controller.setTargetPackage(apiPackageName);
            }
        } else {
            KtvHandlerFactory2 factory2 = new KtvHandlerFactory2();
            KtvController controller = factory2.createController(context);
            controllers.put(category, controller);
            controller.setPackageName(category);
            controller.setTargetPackage(apiPackageName);
        }

        // New packages go to the end of appList with an empty title, so getAppList drops them
        // while they are not installed.
        appList.add(category);
        appNameMap.put(category, "");
        return true;
    }

    public void setCustomerID(String id) {
        customerId = id;
    }

    /**
     * Only sets the field and does not store it. The next initKaraokFactory loads the flag again
     * from shared preferences.
     */
    public void setPriority(boolean value) {
        this.ktvFirst = value;
    }

    /**
     * Removes the package from all three collections and returns true even if it was not there.
     * currentKaraok is left as is, so a controller that is already selected stays in use.
     */
    public boolean unregisterApp(String category) {
        MyLog.d(TAG, "unregister app:" + category);
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        boolean ret = false;
        try {
            controllers.remove(category);
            appList.remove(category);
            appNameMap.remove(category);
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Refills the existing list object. A null argument throws inside the try after the clear, so
     * the list is left empty.
     */
    public void updateSuggestedAppList(ArrayList<String> voices) {
        try {
            suggestedAppList.clear();
            for (int i = 0; i < voices.size(); i++) {
                String voice = voices.get(i);
                suggestedAppList.add(voice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds everything from a fixed table. Apps added earlier with registerNewApp are dropped
     * unless the table registers them again. Every block lists the package and its title whether
     * or not it is installed; the controller depends on the installed check.
     */
    public void initKaraokFactory(Context context, String id, String channelID) {
        // ktvFirst goes back to false, then takes the stored ktvFirst value if one exists. It can
        // still be forced true below.
        this.ktvFirst = false;
        // New collections are created instead of clearing the old ones, so a map handed out
        // earlier by getAppListMap keeps its previous contents.
        this.suggestedAppList = new ArrayList();
        this.controllers = new HashMap();
        this.appList = new ArrayList();
        this.appNameMap = new HashMap();

        SharedPrefsCtl sp = new SharedPrefsCtl("com.sellator.quavador.setting");
        if (sp.contains(this.context, "ktvFirst")) {
            this.ktvFirst = sp.load(this.context, "ktvFirst", false);
        }
        MyLog.d(TAG, "ktvFirst," + this.ktvFirst);
        // An empty id falls back to the device channel id. Here the id is only compared with one
        // value, which picks the alternate package below.
        if (TextUtils.isEmpty(id)) {
            id = BaseUtils.getChannelID(this.context);
        }
        KtvController controller;
        String category;

        category = "com.tencent.karaoketv";
        // Each block from here on has the same shape. With the check on, a controller is built
        // only for an installed package, and in both cases the package and its title are appended
        // to appList.
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                QqKaraokeTvHandlerFactory factoryA = new QqKaraokeTvHandlerFactory();
                controller = factoryA.createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            QqKaraokeTvHandlerFactory factoryA = new QqKaraokeTvHandlerFactory();
            controller = factoryA.createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "全民K歌[TV]");

        category = "com.changba.sd";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ChangbaKtvControllerFactory factoryD = new ChangbaKtvControllerFactory();
                controller = factoryD.createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            ChangbaKtvControllerFactory factoryD = new ChangbaKtvControllerFactory();
            controller = factoryD.createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "唱吧[TV]");

        category = "com.boosoo.kcktv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ControllerFactory factory = new ControllerFactory();
                controller = factory.createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            ControllerFactory factory = new ControllerFactory();
            controller = factory.createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "快唱K歌[TV]");

        category = "com.iflytek.aichang.tv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ControllerFactory2 factory2 = new ControllerFactory2();
                controller = factory2.createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            ControllerFactory2 factory2 = new ControllerFactory2();
            controller = factory2.createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "咪咕爱唱[TV]");

        // When this is true, the alternate jmake package replaces the ott package under the same
        // title and forces ktvFirst on, overriding the stored ktvFirst value.
        boolean useJmakePackage = false;
        // This installed check runs whether or not useInstalledCheck is on.
        if (KtvTextUtils.isPackageInstalled(this.context, "com.jmake.karaoke")) {
            useJmakePackage = true;
        } else {
            if (id.equals("080068")) {
                useJmakePackage = true;
            }
        }
        String pkg = "cn.jmake.karaoke.box.ott";
        if (useJmakePackage) {
            pkg = "com.jmake.karaoke";
            this.ktvFirst = true;
            MyLog.d(TAG, "set ktvFirst " + this.ktvFirst);
        }
        category = pkg;
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                AltKaraokeControllerFactory altFactory = new AltKaraokeControllerFactory();
                controller = altFactory.createAltController(this.context);
                // Controllers from this factory get their package name set explicitly, so one
                // factory type serves both package names that follow.
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            AltKaraokeControllerFactory altFactory = new AltKaraokeControllerFactory();
            controller = altFactory.createAltController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        // Inserted at the head, ahead of the four packages added before it. getInstalledPackage
        // prefers it when installed, unless prioritizePackages later moves others ahead of it.
        appList.add(0, category);
        appNameMap.put(category, "雷石K歌");

        category = "cn.jmake.karaoke.box";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                AltKaraokeControllerFactory altFactory = new AltKaraokeControllerFactory();
                controller = altFactory.createAltController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            AltKaraokeControllerFactory altFactory = new AltKaraokeControllerFactory();
            controller = altFactory.createAltController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "雷石K歌[TV]");

        // The same factory type backs five package names in a row, and each controller learns its
        // own name through setPackageName.
        category = "com.thunder.ktvplayer";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ThunderKtvFactory altFactory = new ThunderKtvFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            ThunderKtvFactory altFactory = new ThunderKtvFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        category = "com.huiaichang.sdmmax.desktop";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ThunderKtvFactory altFactory = new ThunderKtvFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            ThunderKtvFactory altFactory = new ThunderKtvFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        category = "com.huiaichang.sdm.desktop";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ThunderKtvFactory altFactory = new ThunderKtvFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            ThunderKtvFactory altFactory = new ThunderKtvFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        category = "com.huiaichang.sdmpro.desktop";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ThunderKtvFactory altFactory = new ThunderKtvFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            ThunderKtvFactory altFactory = new ThunderKtvFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");
        category = "com.huiaichang.sdmhome.desktop";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                ThunderKtvFactory altFactory = new ThunderKtvFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            ThunderKtvFactory altFactory = new ThunderKtvFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        category = "com.dangbei.dbmusic";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                controller = new DbMusicHandlerFactory()
                        .createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            controller = new DbMusicHandlerFactory()
                    .createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "当贝酷狗音乐[TV]");

        // Only this block sets the customized flag, in both branches.
        category = "com.changxiang.ktv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                DefaultKtvFactory altFactory = new DefaultKtvFactory();
                controller = altFactory.createController(this.context);
                controllers.put(category, controller);

                controller.setPackageName(category);
                // The package string is also used as the target package.
                controller.setTargetPackage(category);
                controller.setCustomized(true);
            }
        } else {
            DefaultKtvFactory altFactory = new DefaultKtvFactory();
            controller = altFactory.createController(this.context);
            controllers.put(category, controller);

            controller.setPackageName(category);
            controller.setTargetPackage(category);
            controller.setCustomized(true);
        }
        appList.add(category);
        appNameMap.put(category, "唱享K歌");

        category = "cn.booslink.kg";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                KtvVoiceHandlerFactory factoryB = new KtvVoiceHandlerFactory();
                controller = factoryB.createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            KtvVoiceHandlerFactory factoryB = new KtvVoiceHandlerFactory();
            controller = factoryB.createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        // KaraokeControllerFactory backs four package names. This first one gets no explicit
        // package name; the next three do.
        category = "com.origjoy.local.ktv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
                controller = altFactory.createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
            controller = altFactory.createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "想唱就唱");

        category = "kugou.haiyin.vod.tv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "和音K歌");

        category = "com.huasheng.vod.tv.hd";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        category = "com.origjoy.stream.ktv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
                controller = altFactory.createController(this.context);
                controller.setPackageName(category);
                controllers.put(category, controller);
            }
        } else {
            KaraokeControllerFactory altFactory = new KaraokeControllerFactory();
            controller = altFactory.createController(this.context);
            controller.setPackageName(category);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        // These go through registerNewApp, so they get a KtvHandlerFactory2 controller, an empty
        // title and a null target package. Their place in appList falls between the table blocks
        // around them.
        registerNewApp("com.baosheng.ktv", null);
        registerNewApp("com.player.boxplayer.karaok", null);
        registerNewApp("com.player.wesing.karaok", null);
        registerNewApp("com.yc.tv", null);
        registerNewApp("com.star.star_client", null);

        category = "com.singtagbox.tvktv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                controller = new SingtagKtvFactory()
                        .createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            controller = new SingtagKtvFactory()
                    .createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");


        category = "com.cxys.imi.ktv";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                controller = new MusicHandlerFactory()
                        .createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            controller = new MusicHandlerFactory()
                    .createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        category = "com.shinektv.vod";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(context, category)) {
                controller = new KtvVoiceHandler2Factory()
                        .createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            controller = new KtvVoiceHandler2Factory()
                    .createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        // Same registerNewApp path as above for one more package, placed before the last table
        // block.
        registerNewApp("com.tvata.smartv.ktv", null);

        category = "com.yc.tvwn";
        if (useInstalledCheck) {
            if (KtvTextUtils.isPackageInstalled(this.context, category)) {
                controller = new KtvHandlerFactory()
                        .createController(this.context);
                controllers.put(category, controller);
            }
        } else {
            controller = new KtvHandlerFactory()
                    .createController(this.context);
            controllers.put(category, controller);
        }
        appList.add(category);
        appNameMap.put(category, "");

        try {
            // The reordering uses the customerId field. Any exception is only logged, and the list
            // keeps the table order.
            prioritizePackages(customerId);
        } catch (Exception e) {
            MyLog.d(TAG, e.getMessage());
        }
    }

    /**
     * Moves certain packages to the head of appList when the id matches. Each move removes the
     * entry and inserts it at index 0, so the last package moved ends up first. For the branch
     * with four moves, the head ends in the reverse of the order they are moved. An id can match
     * only one branch.
     */
    private void prioritizePackages(String id) {
        if (!TextUtils.isEmpty(id)) {
            if (id.equals("080142") || id.equals("080314")) {
                appList.remove("kugou.haiyin.vod.tv");
                appList.add(0, "kugou.haiyin.vod.tv");
                appList.remove("com.huasheng.vod.tv.hd");
                appList.add(0, "com.huasheng.vod.tv.hd");
            }

            if (id.equals("080193")) {
                appList.remove("com.changba.sd");
                appList.add(0, "com.changba.sd");
                appList.remove("com.changxiang.ktv");
                appList.add(0, "com.changxiang.ktv");
                appList.remove("cn.jmake.karaoke.box.ott");
                appList.add(0, "cn.jmake.karaoke.box.ott");
                appList.remove("com.iflytek.aichang.tv");
                appList.add(0, "com.iflytek.aichang.tv");
            }

            if (id.equals("080211")) {
                appList.remove("com.singtagbox.tvktv");
                appList.add(0, "com.singtagbox.tvktv");
            }

            if (id.equals("080300")) {
                appList.remove("com.yc.tvwn");
                appList.add(0, "com.yc.tvwn");
                appList.remove("com.player.wesing.karaok");
                appList.add(0, "com.player.wesing.karaok");
            }

            if (id.equals("080357")) {
                appList.remove("com.shinektv.vod");
                appList.add(0, "com.shinektv.vod");
            }

            if (id.equals("080361")) {
                appList.remove("com.iflytek.aichang.tv");
                appList.add(0, "com.iflytek.aichang.tv");
            }
        }
    }

    /**
     * Resolves a controller in steps. A spoken app name in the keyword overrides the category,
     * then the controller stored under that category is used. If there is none, it falls back to
     * the controller for the default or first installed package. An empty keyword returns null
     * without looking at the category.
     */
    private KtvController findController(String category, String keyword) {
        KtvController curCtrl = null;
        if (TextUtils.isEmpty(keyword)) {
            return curCtrl;
        }
        // Map a spoken app name to its package
        if (keyword.contains("咪咕爱唱")) {
            category = "com.iflytek.aichang.tv";
        } else if (keyword.contains("全民K歌") || keyword.contains("全民k歌")) {
            category = "com.tencent.karaoketv";
        } else if (keyword.contains("金麦客") || keyword.equalsIgnoreCase("雷石K歌")) {
            // Uses the first package name when a controller is stored under it, and otherwise uses
            // the other name. The first name has no controller when the table used the alternate
            // package or the installed check skipped it.
            if (controllers.get("cn.jmake.karaoke.box.ott") == null) {
                category = "cn.jmake.karaoke.box";
            } else {
                category = "cn.jmake.karaoke.box.ott";
            }
        } else if (keyword.contains("想唱就唱")) {
            category = "com.origjoy.local.ktv";
        } else if (keyword.contains("唱") || keyword.contains("K歌")
                || keyword.contains("k歌")) {
            if (!keyword.contains("我要")) {
                if (keyword.contains("我想")) {
                }
            }
        }

        try {
            // A category with no stored controller gives null and leads to the fallback below.
            if (!TextUtils.isEmpty(category)) {
                curCtrl = (KtvController) controllers.get(category);
            }
        } catch (Exception ex) {
        }
        if (curCtrl != null) {
            return curCtrl;
        }

        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        // Same order as openKaraok: the stored or suggested default package first, then the first
        // installed package in appList.
        String namedPkg = getDefaultPackage();
        if (TextUtils.isEmpty(namedPkg)) {
            namedPkg = getInstalledPackage();
        }
        try {
            if (!TextUtils.isEmpty(namedPkg)) {
                curCtrl = (KtvController) controllers.get(namedPkg);
            }
        } catch (Exception ex) {
        }
        return curCtrl;
    }

    /**
     * First the stored preference, with the AppTypeInfo default when it is missing, then the first
     * installed suggested package. The result must be installed. A stored package that is not
     * installed returns null without trying the suggestions, because suggestions are only checked
     * when the stored value is empty.
     */
    private String getDefaultPackage() {
        String pkg = null;
        SharedPrefsCtl sp = new SharedPrefsCtl(
                "com.sellator.quavador.setting");
        pkg = sp.load(this.context, "defaultPackageKtv",
                AppTypeInfo.DEFAULT_PACKAGE_KTV);
        if (TextUtils.isEmpty(pkg)) {
            if (this.suggestedAppList != null) {
                for (int i = 0; i < this.suggestedAppList.size(); i++) {
                    String item = (String) this.suggestedAppList.get(i);
                    if (KtvTextUtils.isPackageInstalled(context, item)) {
                        pkg = item;
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(pkg)) {
            return null;
        } else {
            if (!KtvTextUtils.isPackageInstalled(context, pkg)) {
                return null;
            }
        }
        return pkg;
    }

    /**
     * Scans appList in order, so the table order plus prioritizePackages decides the winner.
     * Returns null when the list is empty or nothing in it is installed.
     */
    private String getInstalledPackage() {
        String pkg = null;
        if (this.appList == null || this.appList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.appList.size(); i++) {
            String item = (String) this.appList.get(i);
            if (KtvTextUtils.isPackageInstalled(context, item)) {
                pkg = item;
                break;
            }
        }
        MyLog.d(TAG, "got installed:" + pkg);
        return pkg;
    }

    /**
     * Probes a URL built with the customer id using a 200 ms timeout. If that fails, it returns
     * the general URL without probing it, and the caller's own 1000 ms check decides whether it is
     * used.
     */
    private String getUpdateUrl() {
        String dialogURL = "https://ad.data.vendor.example/apks/preinstall/default/karaok/"
                + this.customerId + "/update.xml";
        if (LaunchUtils.isUrlReachable(dialogURL, 200)) {
            return dialogURL;
        }
        dialogURL = "https://ad.data.vendor.example/apks/preinstall/default/karaok/update.xml";
        return dialogURL;
    }

}
