/*
 * Routes karaoke voice commands to one of many per-app KtvController objects, held in a single
 * process-wide instance. initKaraokFactory builds three parallel structures: an ordered package
 * list, a map from package to controller and a map from package to display name. It then reorders
 * the list for certain customer ids. The open, song-change and home-page calls all act on
 * currentKaraok. openByRawName picks that controller from the spoken name, while openKaraok picks
 * it from the saved default, an installed suggested app or the first installed listed app. Call
 * setCustomerID before initTask, because the posted init uses the customer id both as the channel
 * and for the reordering.
 */
package com.sellator.quavador.analyze.karaok;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.ktv.AichangFactory;
import com.android.ktv.BooslinkFactory;
import com.android.ktv.BoosooFactory;
import com.android.ktv.ChangbaFactory;
import com.android.ktv.ChangxiangFactory;
import com.android.ktv.DangbeiFactory;
import com.android.ktv.GenericFactory;
import com.android.ktv.ImiKtvFactory;
import com.android.ktv.JmakeFactory;
import com.android.ktv.KtvController;
import com.android.ktv.OrigjoyFactory;
import com.android.ktv.ShineKtvFactory;
import com.android.ktv.SingtagboxFactory;
import com.android.ktv.TencentKaraokeFactory;
import com.android.ktv.ThunderFactory;
import com.android.ktv.UrlChecker;
import com.android.ktv.YcTvFactory;
import com.sellator.quavador.KtvVersion;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KaraokControllerBase
{
  private static String logTag = "KtvControllerBase";
  /**
   * This is the context from the first getInstance call, and it is used for later package checks
   * and preference reads.
   */
  private Context context;
  /**
   * Loaded from the ktvFirst preference on each init and forced true when the JmakeFactory block
   * swaps packages; it is only read back through getPriority.
   */
  private boolean priority;
  /**
   * getDefaultPackage reads these packages when no default is saved; initKaraokFactory replaces
   * the list and updateSuggestedAppList refills it.
   */
  private volatile ArrayList suggestedApps;
  /**
   * Maps each package name to its controller. With the install check on, it holds only packages
   * installed at init, so a listed package can have no entry here.
   */
  private HashMap controllers;
  /**
   * Ordered package list; getInstalledApp falls back along this order, and getAppList keeps it.
   */
  private ArrayList appList;
  /**
   * Every playback call goes to this controller. It stays null until openByRawName or openKaraok
   * finds a controller, and initKaraokFactory does not reset it.
   */
  private KtvController currentKaraok;
  /**
   * Display name per package; an empty name keeps an uninstalled package out of getAppList.
   */
  private HashMap appNames;
  private String customerId = null;
  /**
   * When true, controllers are created only for packages that are installed at init time.
   */
  private boolean installCheckEnabled = false;
  private static KaraokControllerBase instance = null;

  private KaraokControllerBase(Context context)
  {
    this.context = context;
    this.currentKaraok = null;
    this.priority = false;
    this.suggestedApps = new ArrayList();
    this.controllers = new HashMap();
    this.appList = new ArrayList();
    this.appNames = new HashMap();

    // Turns the install check on when the host package's version code is 14306 or higher.
    if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) >= 14306)
      this.installCheckEnabled = true;
  }

  /**
   * Creates the single instance on first use; later calls return it and ignore their context. Its
   * collections start empty, so initKaraokFactory or initTask must run before lookups find
   * anything.
   */
  public static KaraokControllerBase getInstance(Context context)
  {
    if (instance == null)
      instance = new KaraokControllerBase(context);
    return instance;
  }

  /**
   * Searches appList for an exact match. An empty name or a null list gives false, and an
   * exception during the scan is printed and also gives false.
   */
  public boolean checkCategory(String packageName)
  {
    if ((!TextUtils.isEmpty(packageName)) && (this.appList != null))
      try
      {
        for (int i = 0; i < this.appList.size(); ++i)
        {
          String name = (String)this.appList.get(i);
          if ((TextUtils.isEmpty(name)) || (!name.equals(packageName)))
            continue;
          return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    return false;
  }

  /**
   * Builds a new list in two passes over appList: installed packages first, then uninstalled ones
   * that have a non-empty display name. For example, with appList [A, B, C] where only C is
   * installed and B has no display name, the result is [C, A].
   */
  public ArrayList<String> getAppList()
  {
    MyLog.d(logTag, "getAppList");
    ArrayList list = new ArrayList();
    int i = 0;
    while (i < this.appList.size()) {
      String packageName = (String)this.appList.get(i);
      if (BaseUtils.checkPackageInstalled(this.context, packageName))
        list.add(packageName);
      ++i;
    }
    i = 0;
    while (i < this.appList.size()) {
      String packageName = (String)this.appList.get(i);
      if ((!BaseUtils.checkPackageInstalled(this.context, packageName)) && (!TextUtils.isEmpty((String)this.appNames.get(packageName))))
        list.add(packageName);
      ++i;
    }
    return list;
  }

  /**
   * Returns the field itself, so the caller sees later registrations until initKaraokFactory
   * replaces the map.
   */
  public HashMap<String, String> getAppListMap() {
    MyLog.d(logTag, "getAppListMap");
    return this.appNames;
  }

  public boolean getPriority() {
    return this.priority;
  }

  public boolean hasKaraokApp(String packageName) {
    // Delegates to the current controller and gives false when no controller has been chosen yet.
    if (this.currentKaraok != null) {
      return this.currentKaraok.hasApp(packageName);
    }
    return false;
  }

  public void initKaraokFactory(Context context, String channel)
  {
    initKaraokFactory(context, channel, null);
  }

  /**
   * Runs the full rebuild on the main thread and passes customerId as the channel; an empty
   * customerId makes the channel fall back to BaseUtils.getChannelID.
   */
  public void initTask()
  {
    try
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run() {
          MyLog.d(KaraokControllerBase.logTag, "init task");
          KaraokControllerBase.this.initKaraokFactory(KaraokControllerBase.this.context, KaraokControllerBase.this.customerId);
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void nextSong() {
    if (this.currentKaraok != null)
      this.currentKaraok.nextSong();
  }

  /**
   * Chooses the controller from the spoken name and replaces currentKaraok even with null, then
   * passes the raw name on to the chosen controller.
   */
  public boolean openByRawName(String packageName, String rawName)
  {
    MyLog.d(logTag, "openByRawName:" + rawName);
    this.currentKaraok = findController(packageName, rawName);
    // getUpdateUrl always returns a non-empty address, so a missing controller leads to the spoken
    // apology and a forced start of the install service, and the call returns true.
    if (this.currentKaraok == null) {
      String updateUrl = getUpdateUrl();
      if (!TextUtils.isEmpty(updateUrl)) {
        WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加音乐K歌语音功能！");
        BaseUtils.startAppInstallServiceForce(this.context, updateUrl, "下载K歌软件");
        return true;
      }
      return false;
    }

    // unlisted apps that need it are started first and given time to come up
    if (!(checkCategory(packageName))) {
      try {
        if (this.currentKaraok.shouldLaunchFirst()) {
          if (this.currentKaraok.hasApp(this.currentKaraok.getPackageName())) {
            this.currentKaraok.open();
            long delay = this.currentKaraok.getLaunchDelay();
            // Sleeps for at least one second on the calling thread: a launch delay of 300 ms
            // sleeps 1000 ms, and one of 2500 ms sleeps 2500 ms.
            Thread.sleep(delay < 1000L ? 1000L : delay);
          }
        }
      } catch (Exception e) {
        // A failure during the pre-launch is only printed, so the raw-name request is still sent.
        e.printStackTrace();
      }
    }
    return this.currentKaraok.openByRawName(rawName);
  }

  public boolean openBySingerName(String singerName) {
    MyLog.d(logTag, "openBySingerName:" + singerName);
    if (this.currentKaraok != null)
      return this.currentKaraok.openBySingerName(singerName);
    return false;
  }

  public boolean openBySongName(String songName) {
    MyLog.d(logTag, "openBySongName:" + songName);
    if (this.currentKaraok != null)
      return this.currentKaraok.openBySongName(songName);
    return false;
  }

  public boolean openHomePage(String name) {
    if (this.currentKaraok != null) {
      return this.currentKaraok.openHomePage(name);
    }
    return false;
  }

  /**
   * Chooses a controller only when none is current: the saved or suggested default comes first,
   * then the first installed package in appList. If the chosen package has no controller, nothing
   * opens.
   */
  public void openKaraok() {
    if (this.currentKaraok == null) {
      String packageName = getDefaultPackage();
      if (TextUtils.isEmpty(packageName)) {
        packageName = getInstalledApp();
      }
      if (!(TextUtils.isEmpty(packageName))) this.currentKaraok = ((KtvController)this.controllers.get(packageName));
    }

    if (this.currentKaraok != null)
      this.currentKaraok.open();
  }

  public void preSong() {
    if (this.currentKaraok != null)
      this.currentKaraok.preSong();
  }

  /**
   * Adds a package driven by a generic controller. A package already in appList returns true with
   * no change. Its display name is stored empty, so getAppList leaves it out while it is
   * uninstalled.
   */
  public boolean registerNewApp(String packageName, String launchName)
  {
    MyLog.d(logTag, "register new app: **" + packageName.substring(packageName.length() * 2 / 3));
    if (TextUtils.isEmpty(packageName))
      return false;
    for (int i = 0; i < this.appList.size(); ++i) {
      if (((String)this.appList.get(i)).equals(packageName)) {
        MyLog.d(logTag, "this package has been registered");
        return true;
      }
    }
    // With the install check on, an uninstalled package still goes into appList and appNames but
    // gets no controller.
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(this.context, packageName)))
    {
      GenericFactory factory = new GenericFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
      controller.setPackageName(packageName);
      controller.setLaunchName(launchName);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");
    return true;
  }

  public void setCustomerID(String customerId) {
    this.customerId = customerId;
  }

  public void setPriority(boolean priority) {
    this.priority = priority;
  }

  /**
   * Removes the package from all three structures and returns true even if the package was never
   * registered; currentKaraok is left as it is.
   */
  public boolean unregisterApp(String packageName) {
    MyLog.d(logTag, "unregister app:" + packageName);
    if (TextUtils.isEmpty(packageName))
      return false;
    try {
      this.controllers.remove(packageName);
      this.appList.remove(packageName);
      this.appNames.remove(packageName);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Clears the list and then copies the new one in. A null list throws after the clear, so the
   * exception is printed and the suggestions stay empty.
   */
  public void updateSuggestedAppList(ArrayList<String> list)
  {
    try
    {
      this.suggestedApps.clear();
      for (int i = 0; i < list.size(); ++i) {
        String packageName = (String)list.get(i);
        this.suggestedApps.add(packageName);
      }
      return;
    }
    catch (Exception e) {
      e.printStackTrace(); }
  }

  /**
   * Each matching id moves packages to the front one at a time, so the package moved last ends up
   * first. For the id with four moves, the final order starts with the fourth-moved package, then
   * the third, second and first, followed by the rest in their earlier order. An id that matches
   * nothing leaves the order unchanged.
   */
  private void prioritizeApps(String customerId)
  {
    if (!(TextUtils.isEmpty(customerId))) {
      if ((customerId.equals("080142")) || (customerId.equals("080314"))) {
        this.appList.remove("kugou.haiyin.vod.tv");
        this.appList.add(0, "kugou.haiyin.vod.tv");
        this.appList.remove("com.huasheng.vod.tv.hd");
        this.appList.add(0, "com.huasheng.vod.tv.hd");
      }
      if (customerId.equals("080193")) {
        this.appList.remove("com.changba.sd");
        this.appList.add(0, "com.changba.sd");
        this.appList.remove("com.changxiang.ktv");
        this.appList.add(0, "com.changxiang.ktv");
        this.appList.remove("cn.jmake.karaoke.box.ott");
        this.appList.add(0, "cn.jmake.karaoke.box.ott");
        this.appList.remove("com.iflytek.aichang.tv");
        this.appList.add(0, "com.iflytek.aichang.tv");
      }
      if (customerId.equals("080211")) {
        this.appList.remove("com.singtagbox.tvktv");
        this.appList.add(0, "com.singtagbox.tvktv");
      }
      if (customerId.equals("080300")) {
        this.appList.remove("com.yc.tvwn");
        this.appList.add(0, "com.yc.tvwn");
        this.appList.remove("com.player.wesing.karaok");
        this.appList.add(0, "com.player.wesing.karaok");
      }
      if (customerId.equals("080357")) {
        this.appList.remove("com.shinektv.vod");
        this.appList.add(0, "com.shinektv.vod");
      }
    }
  }

  /**
   * Asks UrlChecker whether the customer-specific update descriptor returns response code 200, and
   * otherwise returns the default descriptor; either way the result is non-empty.
   */
  private String getUpdateUrl()
  {
    String url = "https://ad.data.vendor.example/apks/preinstall/default/karaok/" + this.customerId + "/update.xml";
    if (UrlChecker.checkResponseCode(url, 200)) {
      return url;
    }
    String defaultUrl = "https://ad.data.vendor.example/apks/preinstall/default/karaok/update.xml";
    return defaultUrl;
  }

  /**
   * Rebuilds everything from scratch. New collections replace the old ones, so a map returned
   * earlier by getAppListMap no longer changes.
   */
  public void initKaraokFactory(Context context, String channel, String extra)
  {
    this.priority = false;
    this.suggestedApps = new ArrayList();
    this.controllers = new HashMap();
    this.appList = new ArrayList();
    this.appNames = new HashMap();

    SharedPrefsCtl prefs = new SharedPrefsCtl("com.sellator.quavador.setting");
    // ktvFirst is read only when it is present, so an unset preference leaves priority false.
    if (prefs.contains(this.context, "ktvFirst")) {
      this.priority = prefs.load(this.context, "ktvFirst", false);
    }
    MyLog.d(logTag, "ktvFirst," + this.priority);

    String channelId = channel;
    // An empty channel falls back to the device channel id from BaseUtils.
    if ((TextUtils.isEmpty(channelId)))
      channelId = BaseUtils.getChannelID(this.context);
    String packageName;

    // Each block below follows one pattern: create the controller when the install check is off or
    // the package is installed, then always append the package and its display name.
    packageName = "com.tencent.karaoketv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      TencentKaraokeFactory factory = new TencentKaraokeFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "全民K歌[TV]");

    packageName = "com.changba.sd";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ChangbaFactory factory = new ChangbaFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "唱吧[TV]");

    packageName = "com.boosoo.kcktv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      BoosooFactory factory = new BoosooFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "快唱K歌[TV]");

    packageName = "com.iflytek.aichang.tv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      AichangFactory factory = new AichangFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "咪咕爱唱[TV]");

    packageName = "cn.jmake.karaoke.box.ott";
    // The JmakeFactory controller switches to com.jmake.karaoke when that package is installed or
    // the channel is 080068, and that branch also forces priority to true.
    if ((BaseUtils.checkPackageInstalled(this.context, "com.jmake.karaoke")) || (channelId.equals("080068"))) {
      packageName = "com.jmake.karaoke";
      this.priority = true;
      MyLog.d(logTag, "set ktvFirst " + this.priority);
    }
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      JmakeFactory factory = new JmakeFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    // Unlike the other packages, this one is inserted at index 0, so it leads appList before
    // prioritizeApps runs.
    this.appList.add(0, packageName);
    this.appNames.put(packageName, "雷石K歌");

    packageName = "cn.jmake.karaoke.box";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      JmakeFactory factory = new JmakeFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "雷石K歌[TV]");

    // ThunderFactory controllers are reused for several packages, and setPackageName tells each
    // instance which package it drives.
    packageName = "com.thunder.ktvplayer";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ThunderFactory factory = new ThunderFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.huiaichang.sdmmax.desktop";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ThunderFactory factory = new ThunderFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.huiaichang.sdm.desktop";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ThunderFactory factory = new ThunderFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.huiaichang.sdmpro.desktop";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ThunderFactory factory = new ThunderFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.huiaichang.sdmhome.desktop";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ThunderFactory factory = new ThunderFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.dangbei.dbmusic";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      DangbeiFactory factory = new DangbeiFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "当贝酷狗音乐[TV]");

    packageName = "com.changxiang.ktv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ChangxiangFactory factory = new ChangxiangFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
      controller.setPackageName(packageName);
      controller.setLaunchName(packageName);
      // Marked to launch first, so openByRawName starts this app and waits before sending the
      // request whenever it is reached through a package not in appList.
      controller.setLaunchFirst(true);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "唱享K歌");

    packageName = "cn.booslink.kg";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      BooslinkFactory factory = new BooslinkFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.origjoy.local.ktv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      OrigjoyFactory factory = new OrigjoyFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "想唱就唱");

    packageName = "kugou.haiyin.vod.tv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      // OrigjoyFactory is reused for two more packages, and each is told its package through
      // setPackageName.
      OrigjoyFactory factory = new OrigjoyFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "和音K歌");

    packageName = "com.huasheng.vod.tv.hd";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      OrigjoyFactory factory = new OrigjoyFactory();
      KtvController controller = factory.create(this.context);
      controller.setPackageName(packageName);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    // registerNewApp also appends, so these generic entries sit in appList between the earlier and
    // later blocks.
    registerNewApp("com.baosheng.ktv", null);
    registerNewApp("com.player.boxplayer.karaok", null);
    registerNewApp("com.player.wesing.karaok", null);
    registerNewApp("com.yc.tv", null);
    registerNewApp("com.star.star_client", null);

    packageName = "com.singtagbox.tvktv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      SingtagboxFactory factory = new SingtagboxFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.cxys.imi.ktv";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ImiKtvFactory factory = new ImiKtvFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    packageName = "com.shinektv.vod";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(context, packageName)))
    {
      ShineKtvFactory factory = new ShineKtvFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");

    registerNewApp("com.tvata.smartv.ktv", null);

    packageName = "com.yc.tvwn";
    if ((!this.installCheckEnabled) || (BaseUtils.checkPackageInstalled(this.context, packageName)))
    {
      YcTvFactory factory = new YcTvFactory();
      KtvController controller = factory.create(this.context);
      this.controllers.put(packageName, controller);
    }
    this.appList.add(packageName);
    this.appNames.put(packageName, "");
    try
    {
      // An error during reordering is only logged, so the rebuilt collections are still kept.
      prioritizeApps(this.customerId);
    }
    catch (Exception e)
    {
      MyLog.d(logTag, e.getMessage());
    }
  }

  /**
   * Returns the first installed package in appList order, or null when none is installed or the
   * list is empty; the result may be a package that has no controller.
   */
  private String getInstalledApp() {
    String packageName = null;
    if ((this.appList != null) && (!this.appList.isEmpty())) {
      for (int i = 0; i < this.appList.size(); ++i) {
        packageName = (String)this.appList.get(i);
        if (BaseUtils.checkPackageInstalled(this.context, packageName))
          break;
        packageName = null;
      }
      MyLog.d(logTag, "got installed:" + packageName);
    }
    return packageName;
  }

  private String getDefaultPackage() {
    SharedPrefsCtl prefs = new SharedPrefsCtl("com.sellator.quavador.setting");
    // A saved default is used only if it is installed. Suggested apps are read only when no
    // default is saved, so a saved but uninstalled default gives null rather than a suggestion.
    String packageName = (String)prefs.load(this.context, "defaultPackageKtv", AppTypeInfo.DEFAULT_PACKAGE_KTV);
    if ((TextUtils.isEmpty(packageName)) && (this.suggestedApps != null)) {
      for (int i = 0; i < this.suggestedApps.size(); ++i) {
        String candidate = (String)this.suggestedApps.get(i);
        if (BaseUtils.checkPackageInstalled(this.context, candidate)) {
          packageName = candidate;
          break;
        }
      }
    }

    if (TextUtils.isEmpty(packageName)) {
      return null;
    }
    if (BaseUtils.checkPackageInstalled(this.context, packageName)) {
      return packageName;
    }
    return null;
  }

  /**
   * Maps fixed name fragments in rawName to a package and otherwise keeps the given package name.
   * If that package has no controller, it falls back to the default package and then to the first
   * installed listed app.
   */
  private KtvController findController(String packageName, String rawName)
  {
    if ((TextUtils.isEmpty(rawName)))
      return null;
    String target = packageName;
    KtvController controller = null;

    if (rawName.contains("咪咕爱唱"))
      target = "com.iflytek.aichang.tv";
    else if ((rawName.contains("全民K歌")) || (rawName.contains("全民k歌")))
      target = "com.tencent.karaoketv";
    else if ((rawName.contains("金麦客")) || (rawName.equalsIgnoreCase("雷石K歌"))) {
      // Uses the .ott package only when it has a controller; with the install check on, that means
      // it was installed at init and was not swapped out in the JmakeFactory block.
      if (this.controllers.get("cn.jmake.karaoke.box.ott") == null)
        target = "cn.jmake.karaoke.box";
      else
        target = "cn.jmake.karaoke.box.ott";
    }
    else if (rawName.contains("想唱就唱"))
      target = "com.origjoy.local.ktv";
    else {
      // generic karaoke requests keep the given package
      if ((rawName.contains("唱")) || (rawName.contains("K歌")) || (rawName.contains("k歌")))
      {
        if ((rawName.contains("我要")) || 
          (rawName.contains("我想")));
      }

    }

    try
    {
      // A null or empty target skips the lookup, and any exception during the lookup is ignored
      // and leaves controller null.
      if (!(TextUtils.isEmpty(target))) {
        controller = (KtvController)this.controllers.get(target);
      }
    } catch (Exception e) {
    }
    if (controller != null) {
      return controller;
    }
    if (TextUtils.isEmpty(rawName)) {
      return null;
    }
    // The fallback follows the same order as openKaraok, and a fallback package with no controller
    // still gives null.
    String fallback = getDefaultPackage();
    if (TextUtils.isEmpty(fallback)) {
      fallback = getInstalledApp();
    }
    try
    {
      if (!(TextUtils.isEmpty(fallback)))
      {
        controller = (KtvController)this.controllers.get(fallback);
      }
    } catch (Exception e) {
    }
    return controller;
  }

  /**
   * Both version getters return fixed constants from KtvVersion.
   */
  public int getVersion() {
    return KtvVersion.VERSION;
  }

  public int getMinAISdk() {
    return KtvVersion.MIN_AI_SDK;
  }
}
