/*
 * Keeps one shared registry that maps live-TV app package names to QuavaDorLive handlers, and
 * sends channel requests to one of those handlers. initTask posts the registration of the built-in
 * handlers, then the locally configured ones, onto the main thread. registerNewApp,
 * registerGeneralLiveApps and unregisterApp change the same three collections afterwards.
 * openByChannelName and openLive pick a handler in this order: hints in the channel name or
 * category, the saved default, suggested apps, then the first installed entry in packageList
 * order. The chosen handler is stored in currentLive, and nextChannel, preChannel and
 * openByChannelNumber act only on it.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.LiveVersion;
import com.sellator.quavador.analyze.live.utils.LiveConfigureController;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LiveControllerBase {

    private Context context;
    private String customerId = null; //客户ID

    /**
     * Handler for each registered package name; every registration path puts the same key here, in
     * packageList and in appNames.
     */
    private volatile HashMap liveByPackage; //直播服务集合
    /**
     * Registered package names in priority order. findInstalledLivePackage and getAppList walk it
     * from index 0, so an earlier entry wins when several are installed.
     */
    private volatile ArrayList packageList;

    /**
     * Display names keyed by package. Most built-ins store an empty string. Apps registered at run
     * time get their installed label or, failing that, the package name.
     */
    private volatile HashMap appNames; //应用名称集合

    /**
     * Tried in order by getDefaultLivePackage only when no default package is saved;
     * updateSuggestedAppList replaces its contents wholesale.
     */
    private volatile ArrayList suggestedApps; //建议应用列表

    /**
     * Set by openByChannelName (possibly to null) and by openLive when it is null; the
     * channel-stepping methods do nothing while it is null.
     */
    private QuavaDorLive currentLive; //上次接触的直播


    private static String logTag = "LiveControllerBase";

    /**
     * Created lazily by getInstance.
     */
    private static LiveControllerBase instance;

    //初始化
    private void initLiveFactories(Context context, String customerId) {
        MyLog.d(logTag, "initLiveFactory," + customerId);
        // The fallback rewrites only the parameter, so the customer checks below see the channel
        // ID while the customerId field keeps its value.
        if (TextUtils.isEmpty(customerId)) customerId = BaseUtils.getChannelID(context);

        // Order of registration here fixes lookup priority; each block adds one key to the handler
        // map, the order list and the name map.
        QuavaDorLive currentLive2 = new VstLive2Factory().createLive(context);
        liveByPackage.put("com.live.zd", currentLive2);
        packageList.add("com.live.zd");
        appNames.put("com.live.zd", "");


        QuavaDorLive currentLive = new VstLiveFactory().createLive(context);
        liveByPackage.put("com.vst.live", currentLive);
        packageList.add("com.vst.live");
        appNames.put("com.vst.live", "");


        QuavaDorLive currentLiveSuit = new SuitvLiveFactory().createLive(context);
        liveByPackage.put("com.itv.live", currentLiveSuit);
        packageList.add("com.itv.live");
        appNames.put("com.itv.live", "");


        QuavaDorLive currentLiveLinxi = new LingxiLiveFactory().createLive(context);
        liveByPackage.put("com.audiovisual.live", currentLiveLinxi);
        packageList.add("com.audiovisual.live");
        appNames.put("com.audiovisual.live", "");


        QuavaDorLive currentLiveYuansu = new YuansuLiveFactory().createLive(context);
        liveByPackage.put("com.yuansu.rjys.live", currentLiveYuansu);
        packageList.add("com.yuansu.rjys.live");
        appNames.put("com.yuansu.rjys.live", "");


        QuavaDorLive currentLiveXiaoku = new XiaokuLiveFactory().createLive(context);
        liveByPackage.put("com.system.miui.cool.iptv", currentLiveXiaoku);
        packageList.add("com.system.miui.cool.iptv");
        appNames.put("com.system.miui.cool.iptv", "");

        //杰瑞直播
        QuavaDorLive currentLiveJerry2 = new JerryLiveFactory().createLive(context);
        // One factory serves two package names here, so each instance is told its own package
        // right after creation.
        currentLiveJerry2.setPackageName("com.jerry.live.dszb.dsj");
        liveByPackage.put("com.jerry.live.dszb.dsj", currentLiveJerry2);
        packageList.add("com.jerry.live.dszb.dsj");
        appNames.put("com.jerry.live.dszb.dsj", "");

        QuavaDorLive currentLiveJerry = new JerryLiveFactory().createLive(context);
        currentLiveJerry.setPackageName("com.jerry.live.pro");
        liveByPackage.put("com.jerry.live.pro", currentLiveJerry);
        packageList.add("com.jerry.live.pro");
        appNames.put("com.jerry.live.pro", "");


        //HDP
        QuavaDorLive currentLiveHdp = new HdpLiveFactory().createLive(context);
        liveByPackage.put("com.heibaitv.player", currentLiveHdp);
        packageList.add("com.heibaitv.player");
        appNames.put("com.heibaitv.player", "");

        QuavaDorLive currentLiveHdpDazzle = new HdpLiveFactory().createLive(context);
        currentLiveHdpDazzle.setPackageName("com.dazzle.tv");
        liveByPackage.put("com.dazzle.tv", currentLiveHdpDazzle);
        packageList.add("com.dazzle.tv");
        appNames.put("com.dazzle.tv", "");

        //火星直播
        QuavaDorLive currentLiveHuoxing = new HuoxingLiveFactory().createLive(context);
        liveByPackage.put("com.xiaojie.tv", currentLiveHuoxing);
        packageList.add("com.xiaojie.tv");
        appNames.put("com.xiaojie.tv", "");

        //酷看直播
        QuavaDorLive currentKukanLive = new KukanLiveFactory().createLive(context);
        liveByPackage.put("com.kukantv", currentKukanLive);
        packageList.add("com.kukantv");
        appNames.put("com.kukantv", "");

        //风云直播
        QuavaDorLive currentFengyunLive = new FengyunLiveFactory().createLive(context);
        liveByPackage.put("com.fengyun.live", currentFengyunLive);
        packageList.add("com.fengyun.live");
        appNames.put("com.fengyun.live", "");

        //小镜直播
        QuavaDorLive currentXiaojingLive = new XiaojingLiveFactory().createLive(context);
        liveByPackage.put("com.xiaojing.tv", currentXiaojingLive);
        packageList.add("com.xiaojing.tv");
        appNames.put("com.xiaojing.tv", "");

        //小麦电视
        QuavaDorLive currentMetvLive = new MetvLiveFactory().createLive(context);
        liveByPackage.put("com.qclive.tv", currentMetvLive);
        packageList.add("com.qclive.tv");
        appNames.put("com.qclive.tv", "");

        // This entry goes into the handler and name maps first; its slot in packageList is decided
        // just below because it depends on the customer ID.
        QuavaDorLive currentCloudMediaLive = new CloudMediaFactory().createLive(context);
        liveByPackage.put("com.cloudmedia.videoplayer", currentCloudMediaLive);
        appNames.put("com.cloudmedia.videoplayer", "");

        // For these two customer IDs the package is inserted at index 0, becoming the first
        // candidate in findInstalledLivePackage; otherwise it is appended after the entries added
        // so far.
        if (customerId.equals("080087") || customerId.equals("080081"))
            packageList.add(0, "com.cloudmedia.videoplayer");
        else
            packageList.add("com.cloudmedia.videoplayer");

        QuavaDorLive currentKKLive = new MiaokanLiveFactory().createLive(context);
        liveByPackage.put("com.qy.kktv", currentKKLive);
        packageList.add("com.qy.kktv");
        appNames.put("com.qy.kktv", "MiaoKan TV");

        //金鸟TV
        QuavaDorLive currentShenniaoLive = new ShenniaoLiveFactory().createLive(context);
        liveByPackage.put("com.system.tcl.gold.bird.tv", currentShenniaoLive);
        packageList.add("com.system.tcl.gold.bird.tv");
        appNames.put("com.system.tcl.gold.bird.tv", "ShenNiao TV");

        QuavaDorLive currentKkSunLive = new KkSunLiveFactory().createLive(context);
        liveByPackage.put("com.kklive.sun", currentKkSunLive);
        // Same rule for one customer ID: index 0 gives this package top priority, otherwise it
        // goes to the end of the list built so far.
        if (customerId.equals("080193")) {
            packageList.add(0, "com.kklive.sun");
        } else {
            packageList.add("com.kklive.sun");
        }
        appNames.put("com.kklive.sun", "SunLive TV");

        // Unlike the other built-ins, this one is registered only if it is installed when
        // initialization runs; installing it later does not add it.
        if (BaseUtils.checkPackageInstalled(this.context, "com.panora.vision_system")) {
            QuavaDorLive currentPanoraLive = new PanoraLiveFactory().createLive(context);
            liveByPackage.put("com.panora.vision_system", currentPanoraLive);
            packageList.add("com.panora.vision_system");
            appNames.put("com.panora.vision_system", "");
        }

        // Three packages share this factory. setPackageName after put still reaches the stored
        // handler, because the map holds the same object.
        QuavaDorLive currentDSJ = new DSJLiveFactory().createLive(context);
        liveByPackage.put("com.dianshijia.newlive", currentDSJ);
        packageList.add("com.dianshijia.newlive");
        appNames.put("com.dianshijia.newlive", "");
        currentDSJ.setPackageName("com.dianshijia.newlive");

        QuavaDorLive currentDSJDangbei = new DSJLiveFactory().createLive(context);
        liveByPackage.put("com.dianshijia.dangbei", currentDSJDangbei);
        packageList.add("com.dianshijia.dangbei");
        appNames.put("com.dianshijia.dangbei", "");
        currentDSJDangbei.setPackageName("com.dianshijia.dangbei");

        QuavaDorLive currentDSJTvlive = new DSJLiveFactory().createLive(context);
        liveByPackage.put("com.elinkway.tvlive2", currentDSJTvlive);
        packageList.add("com.elinkway.tvlive2");
        appNames.put("com.elinkway.tvlive2", "");
        currentDSJTvlive.setPackageName("com.elinkway.tvlive2");
    }

    //寻找已安装的直播服务
    private String findInstalledLivePackage() {
        // Returns the first installed package in packageList order, or null when the list is empty
        // or none is installed.
        String installed = null;
        if (packageList != null && !packageList.isEmpty()) {
            for (int i = 0; i < packageList.size(); i++) {
                String packageName = (String) packageList.get(i);
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    installed = packageName;
                    break;
                }
            }

            MyLog.d(logTag, "got installed:" + installed);
        }
        return installed;
    }

    //注册新的应用
    public boolean registerNewApp(String packageName, String apiPackageName) {
        MyLog.d(logTag, "register new app live:" + packageName);
        //判断是否合法且已安装
        if (TextUtils.isEmpty(packageName)) return false;
        // Only an installed app can be registered; an empty or uninstalled name returns false with
        // nothing changed.
        if (!BaseUtils.checkPackageInstalled(context, packageName)) return false;
        //判断是否已注册
        for (int i = 0; i < packageList.size(); i++) {
            // A name that is already registered returns true without replacing its handler, so a
            // second call cannot change its apiPackageName.
            String temp = (String) packageList.get(i);
            if (temp.equals(packageName)) {
                MyLog.d(logTag, "this package has been registered, " + packageName);
                return true;
            }
        }

        //获取应用名称
        String name = BaseUtils.getApplicationNameByPackageName(context, packageName);
        if (TextUtils.isEmpty(name))
            name = packageName;

        //注册新应用
        QuavaDorLive currentOpenlive = new OpenLiveFactory().createLive(context);
        // Appended at the end of packageList, so findInstalledLivePackage picks a runtime app only
        // when no earlier entry is installed.
        liveByPackage.put(packageName, currentOpenlive);
        packageList.add(packageName);
        appNames.put(packageName, name);

        //设置
        currentOpenlive.setPackageName(packageName);
        currentOpenlive.setApiPackageName(apiPackageName);

        //不显示完整的信息
        MyLog.d(logTag, "register new app, **" + packageName.substring(packageName.length() / 2));

        // The log above prints only the second half of the name: for "com.example.app" (length
        // 15), substring(7) gives "mple.app".
        return true;
    }

    //取消注册应用
    public boolean unregisterApp(String packageName) {
        MyLog.d(logTag, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) return false;
        // Returns true even for a package that was never registered. packageList.remove(Object)
        // drops only the first matching entry, and built-in entries can be removed as well.
        try {
            liveByPackage.remove(packageName);
            packageList.remove(packageName);
            appNames.remove(packageName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //更新所有直播信息
    public void updateAllLiveData() {

        // Skips empty and uninstalled packages; an exception for one package is swallowed so the
        // remaining ones are still updated.
        for (int i = 0; i < packageList.size(); i++) {
            try {
                String packname = (String) packageList.get(i);

                if (TextUtils.isEmpty(packname)) continue;
                if (!BaseUtils.checkPackageInstalled(context, packname)) continue;
                updateLiveData(packname);
            } catch (Exception e) {

            }
        }
    }

    //更新一项直播信息
    public void updateLiveData(String packageName) {
        QuavaDorLive live = null;
        try {
            // A package with no handler yields null here; the resulting exception is caught and
            // logged rather than thrown.
            live = (QuavaDorLive) liveByPackage.get(packageName);
            live.liveDataUpdate(true);
        } catch (Exception e) {
            MyLog.d(logTag, "update live data exception," + packageName);
        }
    }

    //本地直播注册
    private void registerLocalLiveApps() {
        // Reads the local infos from LiveConfigureController, which initTask initializes
        // immediately before this call.
        LiveConfigureController controller = LiveConfigureController.getInstance(context);
        ArrayList<LiveDataInfo> list = controller.getLocalLiveDataInfos();
        registerGeneralLiveApps(list);
    }

    //注册一般直播应用
    public void registerGeneralLiveApps(ArrayList<LiveDataInfo> list) {
        // A null or empty list registers nothing and just logs.
        if (list == null || list.size() == 0) {
            MyLog.d(logTag, "no general live");
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            try {
                LiveDataInfo info = list.get(i);
                String packageName = info.packageName;
                // Entries with no package name, or whose package is already registered (built-ins
                // included), are skipped, so local configuration cannot replace an existing
                // handler.
                if (TextUtils.isEmpty(packageName)) continue;

                if (packageList.contains(packageName)) continue;
                // There is no install check here, unlike registerNewApp, so entries for apps that
                // are not installed are registered too.
                String name = BaseUtils.getApplicationNameByPackageName(context, packageName);
                if (TextUtils.isEmpty(name))
                    name = packageName;

                //注册新应用
                QuavaDorLive currentOpenlive = new GeneralLiveFactory().createLive(context);
                liveByPackage.put(packageName, currentOpenlive);
                packageList.add(packageName);
                appNames.put(packageName, name);

                currentOpenlive.setPackageName(packageName);
                currentOpenlive.setLiveDataInfo(info);

                //不显示完整的信息
                MyLog.d(logTag, "register general app, **" + packageName.substring(packageName.length() / 2));
            } catch (Exception e) {

            }
        }
        return;
    }


    /**
     * The context from the first call is kept and later ones are ignored. The new instance holds
     * no handlers until the work posted by initTask has run.
     */
    public static LiveControllerBase getInstance(Context context) {
        if (instance == null)
            instance = new LiveControllerBase(context);
        return instance;
    }

    //获取包名列表
    public ArrayList<String> getAppList() {
        MyLog.d(logTag, "getAppList");
        // Builds a new list of the installed registered packages in priority order; uninstalled
        // entries stay registered but are left out.
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < packageList.size(); i++) {
            String packageName = (String) packageList.get(i);
            if (BaseUtils.checkPackageInstalled(context, packageName)) {
                list.add(packageName);
            }
        }

        return list;
    }

    //获取应用信息
    public HashMap<String, String> getAppListMap() {
        MyLog.d(logTag, "getAppListMap");
        // Returns the internal map itself rather than a copy, so it includes uninstalled apps and
        // reflects later registrations and removals.
        return appNames;
    }

    //判断是否为已注册的包名
    public boolean checkCategory(String category) {
        // True only when category exactly equals a registered package name; null, empty or unknown
        // values give false.
        if (TextUtils.isEmpty(category) || packageList == null) return false;
        try {
            for (int i = 0; i < packageList.size(); i++) {
                String packageName = (String) packageList.get(i);
                if (TextUtils.isEmpty(packageName)) continue;
                if (packageName.equals(category)) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //判断是否存在直播App
    public boolean hasLiveApp(String channelName) {
        // The answer comes only from the last selected handler; channelName is not used, and
        // before any selection the result is false.
        if (currentLive != null) {
            return currentLive.hasLiveApp();
        }
        return false;
    }

    //初始化任务
    public void initTask() {
        try {
            // The work is posted to the main looper, so initTask returns at once and registration
            // happens later on the main thread. customerId is read when the task runs, so
            // setCustomerID must be called before then to affect ordering.
            Handler mh = new Handler(Looper.getMainLooper());
            mh.post(new Runnable() {
                @Override
                public void run() {
                    // Built-ins are registered before the local configuration, and
                    // registerGeneralLiveApps skips known names, so built-in handlers always win.
                    // controller.init must precede registerLocalLiveApps, which reads its local
                    // infos.
                    MyLog.d(logTag, "init task");
                    //注册应用
                    initLiveFactories(context, customerId);
                    //初始化本地应用
                    LiveConfigureController controller = LiveConfigureController.getInstance(context);
                    controller.init();
                    //注册本地应用信息
                    registerLocalLiveApps();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //播放下一个频道
    public void nextChannel() {
        if (currentLive != null) {
            currentLive.nextChannel();
        }
    }

    //按频道名称播放
    public boolean openByChannelName(String category, String channelName) {
        MyLog.d(logTag, "openByChannelName:" + channelName);
        //返回桌面匹配
        if (channelName.contains("退出") ||
                channelName.contains("结束") ||
                channelName.contains("停止")) {
            // A channel name containing an exit, end or stop word sends the device to the home
            // screen and reports success without changing currentLive.
            BaseUtils.baseLaunchHome(context);
            return true;
        }
        //选择对应的直播流
        currentLive = selectLive(category, channelName);
        //观看准备
        if (currentLive != null) {
            // currentLive has just been replaced, even by null. If category is a registered
            // package, no pre-launch happens. Otherwise, a handler that needs it is opened first
            // and this thread sleeps so the app can start.
            if (!checkCategory(category)) {
                try {
                    if (currentLive.needPreRun()) {
                        currentLive.openLive();
                        // An empty category waits 500 ms. Otherwise the handler's delay is used
                        // with a 1000 ms floor, so 300 gives 1000 and 2500 gives 2500.
                        if (TextUtils.isEmpty(category)) {
                            Thread.sleep(500);
                        } else {
                            long delayTime = currentLive.getDelayTime();
                            Thread.sleep(delayTime < 1000 ? 1000 : delayTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return currentLive.openByChannelName(category, channelName);
        } else {
            // With no handler the user hears an audio notice, yet the method still returns true.
            WordsUtils.sendAudioFileToSynthesizerService(context, "vf_no_live_tv_available_cn.mp3");
        }

        return true;
    }


    //按频道名称播放
    public boolean openByChannelName(String category, HashMap<String, Long> action, String channelName) {
        //若有动作带默认标志，则以其键作为频道名播放
        if (action != null && !action.isEmpty()) {
            // A value with bit 4 set marks a flagged key: 5 qualifies (5 & 4 = 4), 3 does not.
            // HashMap order is unspecified, so with several flagged keys any one may be chosen.
            // Without one, the given channelName is used.
            String flaggedChannel = "";
            for (Map.Entry<String, Long> entry : action.entrySet()) {
                String key = entry.getKey();
                if ((action.get(key) & 4L) > 0) {
                    flaggedChannel = key;
                    break;
                }
            }
            if (!TextUtils.isEmpty(flaggedChannel))
                return openByChannelName(category, flaggedChannel);
            else
                return openByChannelName(category, channelName);
        } else {
            return openByChannelName(category, channelName);
        }
    }

    //直播选择
    private QuavaDorLive selectLive(String category, String channelName) {

        // The category is tried as a package name first.
        String pname = category;

        //按频道名称中的应用名选择
        if (!TextUtils.isEmpty(channelName)) {
            // A channel name mentioning one of three app names overrides the category with that
            // app's package.
            if (channelName.contains("电视家"))
                pname = "com.dianshijia.newlive";
            else if (channelName.contains("HDP") || channelName.contains("hdp"))
                pname = "com.heibaitv.player";
            else if (channelName.contains("小薇直播"))
                pname = "com.vst.live";
            else
                channelName.contains("电视直播");
        }

        QuavaDorLive live = null;

        if (!TextUtils.isEmpty(pname)) {
            try {
                live = (QuavaDorLive) liveByPackage.get(pname);
            } catch (Exception e) { //NPE
            }
        }

        // With no match and no channel name, the result is null rather than a fallback.
        if (live != null) return live;
        else {
            //语音控制
            if (TextUtils.isEmpty(channelName)) return null;
            //使用默认的应用
            pname = getDefaultLivePackage();
            // Fallback order is the saved or suggested default, then the first installed
            // registered package. A package with no registered handler still yields null.
            if (TextUtils.isEmpty(pname)) {
                pname = findInstalledLivePackage();
            }
            live = null;
            try {
                live = !TextUtils.isEmpty(pname) ? (QuavaDorLive) liveByPackage.get(pname) : null;
            } catch (Exception e) {

            }

            return live;
        }
    }

    //获取默认直播应用包名
    private String getDefaultLivePackage() {
        SharedPrefsCtl spc = new SharedPrefsCtl("com.sellator.quavador.setting");

        // The stored setting wins, with AppTypeInfo.DEFAULT_PACKAGE_LIVE used when nothing is
        // stored.
        String packageName = spc.load(context, "defaultPackageLive", AppTypeInfo.DEFAULT_PACKAGE_LIVE);

        //优先使用建议的应用
        if (TextUtils.isEmpty(packageName) && suggestedApps != null) {
            for (int i = 0; i < suggestedApps.size(); i++) {
                String suggested = (String) suggestedApps.get(i);
                if (BaseUtils.checkPackageInstalled(context, suggested)) {
                    packageName = suggested;
                    break;
                }
            }
        }
        // The result must be installed, else null. A saved but uninstalled package returns null
        // without trying the suggestions, since those are checked only when the setting is empty.
        if (!TextUtils.isEmpty(packageName) && BaseUtils.checkPackageInstalled(context, packageName))
            return packageName;
        else
            return null;
    }

    //打开直播
    public void openLive() {
        //获取默认的应用
        if (currentLive == null) {
            // A handler is chosen only when none is stored, so once set it keeps being reused even
            // if the default setting changes later.
            String packageName = getDefaultLivePackage();
            //若默认应用不可用，则选择可用的应用
            if (TextUtils.isEmpty(packageName))
                packageName = findInstalledLivePackage();
            //有可用的应用
            if (!TextUtils.isEmpty(packageName))
                currentLive = (QuavaDorLive) liveByPackage.get(packageName);
        }

        //执行打开直播
        if (currentLive != null) {
            // If the chosen package has no registered handler, currentLive stays null and nothing
            // opens.
            currentLive.openLive();
        }
    }

    //上一个频道
    public void preChannel() {
        if (currentLive != null) {
            currentLive.preChannel();
        }
    }

    //按照频道号播放
    public void openByChannelNumber(String channel) {
        // Like nextChannel and preChannel, this does nothing until openByChannelName or openLive
        // has stored a handler.
        if (currentLive != null) {
            currentLive.openByChannelNumber(channel);
        }
    }

    public int getVersion() {
        return 112;
    }

    public int getMinAISdk() {
        return LiveVersion.MIN_AI_SDK;
    }

    private LiveControllerBase(Context context) {
        this.context = context;
        this.currentLive = null;
        // Collections start empty; handlers are registered by initTask, not here.
        this.suggestedApps = new ArrayList();
        this.liveByPackage = new HashMap();
        packageList = new ArrayList();
        appNames = new HashMap();
    }

    //设置客户ID
    public void setCustomerID(String id) {
        this.customerId = id;
    }

    //更新建议列表
    public void updateSuggestedAppList(ArrayList<String> list) {
        try {
            // The old entries are cleared first. A null argument then throws inside the try, which
            // is caught, leaving no suggestions at all.
            suggestedApps.clear();
            for (int i = 0; i < list.size(); i++) {
                String packageName = list.get(i);
                suggestedApps.add(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
