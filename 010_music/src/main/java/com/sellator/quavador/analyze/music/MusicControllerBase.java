package com.sellator.quavador.analyze.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.karaoke2.CommandHandler;
import app.karaoke2.CommandHandlerFactory;
import app.karaoke2.HandlerFactory;
import app.karaoke2.MusicHandlerFactory;
import app.karaoke2.MusicUtils;

import com.android.music.QqMusicController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicControllerBase {
    private static String TAG = "MusicControllerBase";
    private static MusicControllerBase instance;
    private Context context;
    private CommandHandler currentApp;
    private volatile ArrayList preferredPackages;
    private String customerId = null;

    private boolean supportsNewApi;

    private HashMap appMap;
    private ArrayList registeredPackages;
    private HashMap appLabels;

    private boolean isSupportedCustomer() {
        if (TextUtils.isEmpty(customerId)) {
            return true;
        }

        if (customerId.equals("080142") || customerId.equals("080314")) {
            return false;
        }

        return true;
    }

    private String findDefaultPackage(boolean k_song) {
        String defaultPackage = null;
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        if (!k_song) {
            defaultPackage = sharedPrefsCtl.load(context, "defaultPackageMusic", AppTypeInfo.DEFAULT_PACKAGE_MUSIC);
        }
        if (TextUtils.isEmpty(defaultPackage) && preferredPackages != null) {
            for (int i=0; i<preferredPackages.size(); i++) {
                String pkgName = (String) preferredPackages.get(i);
                if (MusicUtils.isPackageInstalled(context, pkgName)) {
                    defaultPackage = pkgName;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(defaultPackage)) {
            return null;
        }
        if (!MusicUtils.isPackageInstalled(context, defaultPackage)) {
            return null;
        }
        return defaultPackage;
    }

    private String getUpdateUrl() {
        String url_music_customer = "https://ad.data.vendor.example/apks/preinstall/default/music/" +  this.customerId + "/update.xml";
        if (MusicUtils.isUrlReachable(url_music_customer, 200)) {
            return url_music_customer;
        }
        return "https://ad.data.vendor.example/apks/preinstall/default/music/update.xml";
    }

    private String findInstalledPackage(boolean k_song) {
        String pkgName = null;

        if (registeredPackages == null || registeredPackages.isEmpty()) {
            return null;
        }
        for (int i=0; i<registeredPackages.size(); i++) {
            String _pkgName = (String) registeredPackages.get(i);
            if (MusicUtils.isPackageInstalled(context, _pkgName)) {
                pkgName = _pkgName;
                break;
            }
        }
        MyLog.d(TAG, "got installed:" + pkgName);
        return pkgName;
    }

    public static MusicControllerBase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicControllerBase(context);
        }
        return instance;
    }

    private MusicControllerBase(Context context) {
        this.context = context;
        currentApp = null;
        preferredPackages = new ArrayList();
        appMap = new HashMap();
        registeredPackages = new ArrayList();
        appLabels = new HashMap();

        int version = BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());
        if (version >= 14306) {
            supportsNewApi = true;
        } else {
            supportsNewApi = false;
        }
    }

    private CommandHandler selectApp(String category, String rawText) {
        if (TextUtils.isEmpty(rawText)) {
            return null;
        }

        CommandHandler handler = null;
        boolean k_song = false;
        if (rawText.contains("QQ音乐") || rawText.contains("qq音乐") || rawText.contains("腾讯音乐")) {
            category = "com.tencent.qqmusictv";
        } else if (rawText.contains("当贝音乐") || rawText.contains("酷狗音乐")) {
            category = "com.dangbei.dbmusic";
        } else if (rawText.contains("唱") || rawText.contains("K歌") || rawText.contains("k歌")) {
            if (rawText.contains("我要") || rawText.contains("我想")) {
                k_song = true;
            }
        }
        try {
            if (!TextUtils.isEmpty(category)) {
                handler = (CommandHandler) appMap.get(category);
                if (k_song && category.equals("com.tencent.qqmusictv")) {
                    handler = null;
                }
            }
        } catch (Exception e) {
            handler = null;
        }

        String defaultPackage = null;

        if (handler != null) {
            return handler;
        }

        if (TextUtils.isEmpty(rawText)) {
            return null;
        }
        defaultPackage = findDefaultPackage(k_song);
        if (TextUtils.isEmpty(defaultPackage)) {
            defaultPackage = findInstalledPackage(k_song);
        }

        try {
            if (!TextUtils.isEmpty(defaultPackage)) {
                handler = (CommandHandler) appMap.get(defaultPackage);
            }
        } catch (Exception e) {
        }
        return handler;
    }

    public boolean checkCategory(String category) {
        boolean result = false;
        if (TextUtils.isEmpty(category)) {
            return result;
        }
        if (registeredPackages == null) {
            return result;
        }
        try {
            for (int i=0; i<registeredPackages.size(); i++) {
                String tmp = (String) registeredPackages.get(i);
                if (TextUtils.isEmpty(tmp)) {
                    continue;
                }
                if (tmp.equals(category)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public ArrayList getAppList() {
        MyLog.d(TAG, "getAppList");
        ArrayList list = new ArrayList();

        for (int i=0; i<registeredPackages.size(); i++) {
            String pkgName = (String) registeredPackages.get(i);
            if (MusicUtils.isPackageInstalled(context, pkgName)) {
                list.add(pkgName);
            }
        }
        for (int i=0; i<registeredPackages.size(); i++) {
            String pkgName = (String) registeredPackages.get(i);
            if (!MusicUtils.isPackageInstalled(context, pkgName)) {
                String appName = (String) appLabels.get(pkgName);
                if (!TextUtils.isEmpty(appName)) {
                    list.add(pkgName);
                }
            }
        }
        return list;
    }

    public HashMap getAppListMap() {
        MyLog.d(TAG, "getAppListMap");
        return appLabels;
    }

    public void init(Context context, String customerId) {
        initWithChannel(context, customerId, null);
    }

    public void initWithChannel(Context context, String customerId,
                                String defaultPackage) {
        preferredPackages = new ArrayList();
        appMap = new HashMap();
        registeredPackages = new ArrayList();
        appLabels = new HashMap();

        if (TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(this.context);
        }
        this.customerId = customerId;
        // 1. QQ music
        CommandHandler handle = new QqMusicController(this.context);
        appMap.put("com.tencent.qqmusictv", handle);
        registeredPackages.add("com.tencent.qqmusictv");
        appLabels.put("com.tencent.qqmusictv", "QQ音乐");

        CommandHandlerFactory factory = new CommandHandlerFactory();
        handle = factory.createHandler(this.context);
        appMap.put("com.dangbei.dbmusic", handle);
        if (customerId.equals("080100")
                || customerId.equals("080103")
                || customerId.equals("080207")
                || customerId.equals("080276")
                || customerId.equals("080120")) {
            registeredPackages.add(0, "com.dangbei.dbmusic");
        } else {
            registeredPackages.add(0, "com.dangbei.dbmusic");
        }
        appLabels.put("com.dangbei.dbmusic", "当贝音乐");

        if (customerId.equals("080211")) {
            // 2. sing tag box
            HandlerFactory sing_factory = new HandlerFactory();
            CommandHandler sing_handler = sing_factory.createHandler(this.context);
            appMap.put("com.singtagbox.tvktv", sing_handler);
            registeredPackages.add("com.singtagbox.tvktv");
            appLabels.put("com.singtagbox.tvktv", "唱哒K歌");
        }

        if (customerId.equals("080288") || customerId.equals("080290")) {
            MusicHandlerFactory ktvFactory = new MusicHandlerFactory();
            CommandHandler musicHandler = ktvFactory.createMusicHandler(this.context);
            appMap.put("com.changxiang.ktv", musicHandler);
            registeredPackages.add(0, "com.changxiang.ktv");
            appLabels.put("com.changxiang.ktv", "");
            musicHandler.setPackageName("com.changxiang.ktv");
            musicHandler.setTargetPackage("com.changxiang.ktv");
            musicHandler.setAction("com.sellator.quavador.action.ktv");
        }
    }

    public boolean openByRawName(String category, String rawText) {
        boolean result = true;
        MyLog.d(TAG, "openByRawName:" + rawText);
        currentApp = selectApp(category, rawText);
        if (currentApp != null) {
            if (!checkCategory(category)) {
                try {
                    if (currentApp.isAvailable()) {
                        currentApp.openMusicApp();
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = currentApp.handleText(rawText);
        } else {
            String downloadUrl = getUpdateUrl();
            if (!TextUtils.isEmpty(downloadUrl)) {
                if (MusicUtils.isUrlReachable(downloadUrl, 1000)) {
                    if (isSupportedCustomer()) {
                        WordsUtils.sendAudioTextToSynthesizerService(
                                context,
                                "抱歉，该设备未添加音乐歌曲语音功能！");
                        BaseUtils.startAppInstallServiceForce(context, downloadUrl, "下载音乐软件");
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean registerNewApp(String category, String desktopIntent) {
        MyLog.d(TAG, "register new app:" + category);
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        if (!MusicUtils.isPackageInstalled(this.context, category)) {
            return false;
        }

        for (int i=0; i<registeredPackages.size(); i++) {
            String pkgName = (String) registeredPackages.get(i);
            if (pkgName.equals(category)) {
                MyLog.d(TAG, "this package has been registered, " + category);
                return true;
            }
        }

        String appName = BaseUtils.getApplicationNameByPackageName(this.context, category);
        if (TextUtils.isEmpty(appName)) {
            appName = category;
        }
        MusicHandlerFactory factory = new MusicHandlerFactory();
        CommandHandler handle = factory.createMusicHandler(context);
        appMap.put(category, handle);
        registeredPackages.add(category);
        appLabels.put(category, appName);
        handle.setPackageName(category);
        handle.setTargetPackage(desktopIntent);
        MyLog.d(TAG, "register new app, " + category + ", " + appName);

        return true;
    }

    public void setCustomerID(String customerId) {
        this.customerId = customerId;
    }

    public int getVersion() {
        return 100;
    }

    public int getMinAISdk() {
        return 14154;
    }

    /**
     * Builds the registry on the main looper with the customer set by setCustomerID.
     */
    public void initTask() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "init task");
                    init(context, customerId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean unregisterApp(String category) {
        boolean result;
        MyLog.d(TAG, "unregister app:" + category);

        if (TextUtils.isEmpty(category)) {
            return false;
        }
        try {
            appMap.remove(category);
            registeredPackages.remove(category);
            appLabels.remove(category);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void updateSuggestedAppList(ArrayList arraylist) {
        try {
            preferredPackages.clear();
            for (int i=0; i<arraylist.size(); i++) {
                String pkgName = (String) arraylist.get(i);
                preferredPackages.add(pkgName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
