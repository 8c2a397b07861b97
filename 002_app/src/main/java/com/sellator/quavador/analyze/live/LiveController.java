/*
 * Keeps one shared registry of live TV apps, mapping each package name to a BaseLiveAnalyse
 * handler, and sends voice channel requests to one of them. initLiveFactory rebuilds the registry
 * from a fixed ordered list plus packages supplied by LiveUtils, and the order of packageList
 * becomes the fallback priority when a request names no known package. openByChannelName and
 * openByChannelMap choose a handler (the named package, a saved or default package, or the first
 * installed listed one), launch its app if needed, then pass it the channel text. Other public
 * methods register, unregister or refresh apps, and each edits packageList, liveMap and appNameMap
 * together.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveController
{
  private static String TAG = "LiveControllerBase";
  /**
   * Fixed in the constructor. When true, most hard-coded and general packages get a handler only
   * if installed, though they are still added to packageList.
   */
  private boolean isNewVersion;
  private static LiveController instance = null;
  private String channelId;
  private Context context;
  /**
   * Handler picked by the last openByChannelName or stopLive call; it stays set between calls, so
   * stopLive reuses it.
   */
  private BaseLiveAnalyse currentLive;
  /**
   * Ordered candidates that getDefaultPackage tries when no saved default exists; filled by
   * setDefaultPackages and emptied by initLiveFactory.
   */
  private volatile ArrayList defaultPackages;
  /**
   * Package name to handler. A listed package can lack an entry here, so lookups may return null.
   */
  private volatile HashMap liveMap;
  /**
   * Registered package names in fallback priority order; index 0 is tried first by
   * getInstalledPackage.
   */
  private volatile ArrayList packageList;
  /**
   * Packages registered after a direct switch in openByChannelName succeeded; only these are
   * removed by removeTempApp.
   */
  private ArrayList tempPackages;
  /**
   * Package name to display name, an empty string unless registerNewApp or registerGeneralLives
   * found an application label.
   */
  private volatile HashMap appNameMap;

  private LiveController(Context context)
  {
    this.channelId = null;
    this.isNewVersion = false;
    this.context = context;
    this.currentLive = null;
    this.defaultPackages = new ArrayList();
    this.liveMap = new HashMap();
    this.packageList = new ArrayList();
    this.tempPackages = new ArrayList();
    this.appNameMap = new HashMap();
    // From this version on, live handlers are only created for installed packages
    if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) >= 14306)
      this.isNewVersion = true;
  }

  /**
   * Reads the saved default from the settings preferences. If that is empty, it takes the first
   * installed entry of defaultPackages. Whatever is chosen must be installed, otherwise null is
   * returned, so a saved default that was uninstalled yields null without trying defaultPackages.
   */
  private String getDefaultPackage()
  {
    SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
    String defaultPackage = sharedPrefsCtl.load(this.context, "defaultPackageLive", AppTypeInfo.DEFAULT_PACKAGE_LIVE);
    if ((TextUtils.isEmpty(defaultPackage)) && (this.defaultPackages != null))
    {
      for (int i = 0; i < this.defaultPackages.size(); i++)
      {
        String packageName = (String)this.defaultPackages.get(i);
        if (BaseUtils.checkPackageInstalled(this.context, packageName))
        {
          defaultPackage = packageName;
          break;
        }
      }
    }
    if (TextUtils.isEmpty(defaultPackage))
      return null;
    if (!BaseUtils.checkPackageInstalled(this.context, defaultPackage))
      return null;
    return defaultPackage;
  }

  /**
   * Returns the first package in packageList order that is installed, or null when the list is
   * empty or nothing is installed.
   */
  private String getInstalledPackage()
  {
    String installed = null;
    if ((this.packageList == null) || (this.packageList.isEmpty()))
    {
      return installed;
    }
    for (int i = 0; i < this.packageList.size(); i++)
    {
      String packageName = (String)this.packageList.get(i);
      if (BaseUtils.checkPackageInstalled(this.context, packageName))
      {
        installed = packageName;
        break;
      }
    }
    MyLog.d(TAG, "got installed:" + installed);
    return installed;
  }

  /**
   * Lazily creates the single instance. Only the context passed on the first call is kept; later
   * arguments are ignored.
   */
  public static LiveController getInstance(Context context)
  {
    if (instance == null)
      instance = new LiveController(context);
    return instance;
  }

  /**
   * Lookup order: the handler registered under packageName, then, only if channelName is
   * non-empty, the handler of the default package or else of the first installed listed package.
   * Null results are possible at every step, including when the fallback package has no handler.
   */
  private BaseLiveAnalyse getLive(String packageName, String channelName)
  {
    BaseLiveAnalyse live = null;
    BaseLiveAnalyse found;
    try
    {
      if (!TextUtils.isEmpty(packageName))
        found = (BaseLiveAnalyse)this.liveMap.get(packageName);
      else
        found = null;
    }
    catch (Exception e)
    {
      found = null;
    }
    if (found != null)
      return found;
    if (TextUtils.isEmpty(channelName))
      return null;
    String fallbackPackage = getDefaultPackage();
    if (TextUtils.isEmpty(fallbackPackage))
      fallbackPackage = getInstalledPackage();
    try
    {
      live = !TextUtils.isEmpty(fallbackPackage) ? (BaseLiveAnalyse)this.liveMap.get(fallbackPackage) : found;
    }
    catch (Exception e)
    {
    }
    return live;
  }

  /**
   * Registers every package LiveUtils reports for type 1, appending each with registerApp so
   * already listed packages are skipped. Any exception is swallowed, leaving whatever was
   * registered so far.
   */
  private void registerInstalledApps()
  {
    try
    {
      List list = LiveUtils.getLiveAppsByType(this.context, 1);
      if ((list != null) && (!list.isEmpty()))
      {
        int i = 0;
        while (i < list.size())
        {
          String packageName = (String)list.get(i);
          registerApp(packageName);
          i++;
        }
      }
      else
      {
        MyLog.d(TAG, "no app :" + 1);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Adds an installed package (or any non-empty one when force is set) with an OpenLiveHandler
   * configured by config. A package already in packageList is reported as success without being
   * reconfigured.
   */
  private boolean registerNewApp(String packageName, String config, boolean force)
  {
    String appName = "";
    MyLog.d(TAG, "register new app live:" + packageName);

    if (TextUtils.isEmpty(packageName))
    {
      return false;
    }
    else if ((!BaseUtils.checkPackageInstalled(this.context, packageName)) && (!force))
    {
      return false;
    }
    // Linear scan for a duplicate; reaching the end of the list means the package is new and is
    // registered in the same pass.
    for (int i = 0; ; i++)
    {
      if (i >= this.packageList.size())
      {
        String str2 =
          BaseUtils.getApplicationNameByPackageName(this.context, packageName);
        if (!TextUtils.isEmpty(str2))
          appName = str2;
        BaseLiveAnalyse live =
          new OpenLiveHandler(this.context);
        this.liveMap.put(packageName, live);
        this.packageList.add(packageName);
        this.appNameMap.put(packageName, appName);
        live.setPackageName(packageName);
        live.onChannelChanged(config);
        // Only the second half of the name is logged: a 12-character name logs its last 6
        // characters.
        str2 = packageName.substring(packageName.length() / 2);
        MyLog.d(TAG, "register new app, **" + str2);
        return true;
      }
      if (!((String)this.packageList.get(i)).equals(packageName))
        continue;
      MyLog.d(TAG, "this package has been registered, " + packageName);
      return true;
    }
  }

  /**
   * Appends at the end, so the package gets the lowest fallback priority so far.
   */
  private void registerApp(String packageName)
  {
    registerAppAt(packageName, false);
  }

  /**
   * atFront true inserts at index 0, which gives the package the highest fallback priority. The package
   * is always listed, but on newer versions it only gets a handler when installed.
   */
  private void registerAppAt(String packageName, boolean atFront)
  {
    // Duplicates are ignored, so a package keeps the position of its first registration.
    if (this.packageList.contains(packageName))
      return;
    String nameTail = packageName.substring(packageName.length() / 2);
    MyLog.d(TAG, "register app: **" + nameTail);
    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(this.context, packageName)))
    {
      DefaultLiveAnalyseFactory source = new DefaultLiveAnalyseFactory();
      BaseLiveAnalyse live = source.createLiveAnalyse(this.context);
      live.setPackageName(packageName);
      this.liveMap.put(packageName, live);
    }
    if (atFront)
    {
      this.packageList.add(0, packageName);
    }
    else
    {
      this.packageList.add(packageName);
    }
    this.appNameMap.put(packageName, "");
  }

  /**
   * Adds a package only if it is neither a temp package nor already listed, recording it in
   * tempPackages so removeTempApp can later undo it.
   */
  private void registerTempApp(String packageName)
  {
    if ((!TextUtils.isEmpty(packageName)) && (!this.tempPackages.contains(packageName)) && (!this.packageList.contains(packageName)))
    {
      this.tempPackages.add(packageName);
      registerAppAt(packageName, false);
    }
  }

  /**
   * Linear scan of packageList that skips empty entries; any exception during the scan is printed
   * and counts as not registered.
   */
  public boolean isRegistered(String packageName)
  {
    if ((!TextUtils.isEmpty(packageName)) && (this.packageList != null))
    {
      try
      {
        for (int i = 0; i < this.packageList.size(); i++)
        {
          String listed = (String)this.packageList.get(i);
          if ((!TextUtils.isEmpty(listed)) && (listed.equals(packageName)))
            return true;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Builds a new list of the listed packages that are installed right now, keeping packageList
   * order.
   */
  public ArrayList getAppList()
  {
    MyLog.d(TAG, "getAppList");
    ArrayList arrayList = new ArrayList();
    for (int i =0; ; i++)
    {
      if (i >= this.packageList.size())
      {
        return arrayList;
      }
      String packageName = (String)this.packageList.get(i);
      if (!BaseUtils.checkPackageInstalled(this.context, packageName))
        continue;
      arrayList.add(packageName);
    }
  }

  /**
   * Returns the controller's own map object, so later registrations and removals show up in it.
   */
  public HashMap getAppListMap()
  {
    MyLog.d(TAG, "getAppListMap");
    return this.appNameMap;
  }

  /**
   * Same as initLiveFactory with no extra value.
   */
  public void init(Context context, String code)
  {
    initLiveFactory(context, code, null);
  }

  /**
   * Rebuilds the whole registry from scratch; calling it again discards every earlier
   * registration, including temp, general and default packages. The insertion order below sets the
   * fallback priority.
   */
  public void initLiveFactory(Context context, String code, String extra)
  {
    MyLog.d(TAG, "initLiveFactory," + code);
    // All five collections are emptied first, so no stale handler survives a re-init.
    this.defaultPackages.clear();
    this.liveMap.clear();
    this.packageList.clear();
    this.tempPackages.clear();
    this.appNameMap.clear();

    String channelId = BaseUtils.getChannelID(this.context);
    // An empty code falls back to the device channel ID, which decides the front-of-list cases
    // further down.
    if (TextUtils.isEmpty(code))
      code = channelId;
    // This package is registered only when the host version is high enough and it is installed.
    if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) >= 14130)
    {
      String huanPackage = "tv.huan.broadbandbox";
      if (BaseUtils.checkPackageInstalled(context, huanPackage))
      {
        BaseLiveAnalyse broadbandLive = new HuantvLiveHandler(context);
        this.liveMap.put(huanPackage, broadbandLive);
        this.packageList.add(huanPackage);
        this.appNameMap.put(huanPackage, "");
      }
    }
    // Each block below follows the same rule: create a handler unless isNewVersion is set and the
    // package is missing, but always add the name to packageList and appNameMap.
    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.cm.live")))
    {
      BaseLiveAnalyse liveHandlerBase1 = new VstLiveHandler(context);
      liveHandlerBase1.setPackageName("com.cm.live");
      this.liveMap.put("com.cm.live", liveHandlerBase1);
    }
    this.packageList.add("com.cm.live");
    this.appNameMap.put("com.cm.live", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.jd.live")))
    {
      BaseLiveAnalyse liveHandlerBase2 = new VstLiveHandler(context);
      liveHandlerBase2.setPackageName("com.jd.live");
      this.liveMap.put("com.jd.live", liveHandlerBase2);
    }
    this.packageList.add("com.jd.live");
    this.appNameMap.put("com.jd.live", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.live.zd")))
    {
      BaseLiveAnalyse liveHandlerBase3 = new VstLiveHandler(context);
      liveHandlerBase3.setPackageName("com.live.zd");
      this.liveMap.put("com.live.zd", liveHandlerBase3);
    }
    this.packageList.add("com.live.zd");
    this.appNameMap.put("com.live.zd", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.vst.live")))
    {
      BaseLiveAnalyse liveHandlerBase4 = new VstLiveHandler(context);
      liveHandlerBase4.setPackageName("com.vst.live");
      this.liveMap.put("com.vst.live", liveHandlerBase4);
    }
    this.packageList.add("com.vst.live");
    this.appNameMap.put("com.vst.live", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.system.miui.cool.iptv")))
    {
      LiveHandlerFactory cmLiveSource = new LiveHandlerFactory();
      BaseLiveAnalyse live = cmLiveSource.createLiveHandler(context);
      this.liveMap.put("com.system.miui.cool.iptv", live);
    }
    this.packageList.add("com.system.miui.cool.iptv");
    this.appNameMap.put("com.system.miui.cool.iptv", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.jerry.live.dszb.dsj")))
    {
      BaseLiveAnalyse live = new JerryLiveHandler(context);
      live.setPackageName("com.jerry.live.dszb.dsj");
      this.liveMap.put("com.jerry.live.dszb.dsj", live);
    }
    this.packageList.add("com.jerry.live.dszb.dsj");
    this.appNameMap.put("com.jerry.live.dszb.dsj", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.jerry.live.pro")))
    {
      BaseLiveAnalyse live = new JerryLiveHandler(context);
      live.setPackageName("com.jerry.live.pro");
      this.liveMap.put("com.jerry.live.pro", live);
    }
    this.packageList.add("com.jerry.live.pro");
    this.appNameMap.put("com.jerry.live.pro", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "bukatv.com")))
    {
      BaseLiveAnalyse live = new HdpLiveController(context);
      live.setPackageName("bukatv.com");
      this.liveMap.put("bukatv.com", live);
    }
    this.packageList.add("bukatv.com");
    this.appNameMap.put("bukatv.com", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.heibaitv.player")))
    {
      BaseLiveAnalyse live = new HdpLiveController(context);
      this.liveMap.put("com.heibaitv.player", live);
    }
    this.packageList.add("com.heibaitv.player");
    this.appNameMap.put("com.heibaitv.player", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.dazzle.tv")))
    {
      BaseLiveAnalyse live = new HdpLiveController(context);
      live.setPackageName("com.dazzle.tv");
      this.liveMap.put("com.dazzle.tv", live);
    }
    this.packageList.add("com.dazzle.tv");
    this.appNameMap.put("com.dazzle.tv", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.tv.qx")))
    {
      BaseLiveAnalyse live = new QxLiveHandler(context);
      this.liveMap.put("com.tv.qx", live);
    }
    this.packageList.add("com.tv.qx");
    this.appNameMap.put("com.tv.qx", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.qclive.tv")))
    {
      BaseLiveAnalyse live = new MetvLiveController(context);
      this.liveMap.put("com.qclive.tv", live);
    }
    this.packageList.add("com.qclive.tv");
    this.appNameMap.put("com.qclive.tv", "");

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.cloudmedia.videoplayer")))
    {
      BaseLiveAnalyse live = new LiveChannelController(context);
      this.liveMap.put("com.cloudmedia.videoplayer", live);
    }
    this.appNameMap.put("com.cloudmedia.videoplayer", "");
    // For these two codes the package is inserted at index 0, becoming the first fallback
    // candidate; otherwise it is appended.
    if (code.equals("080087"))
    {
      this.packageList.add(0, "com.cloudmedia.videoplayer");
    }
    else if (code.equals("080081"))
    {
      this.packageList.add(0, "com.cloudmedia.videoplayer");
    }
    else
    {
      this.packageList.add("com.cloudmedia.videoplayer");
    }

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.system.tcl.gold.bird.tv")))
    {
      ShenniaoLiveAnalyseFactory birdLiveSource = new ShenniaoLiveAnalyseFactory();
      BaseLiveAnalyse live = birdLiveSource.createLiveAnalyse(context);
      this.liveMap.put("com.system.tcl.gold.bird.tv", live);
    }
    this.packageList.add("com.system.tcl.gold.bird.tv");
    this.appNameMap.put("com.system.tcl.gold.bird.tv", "");

    // For this code the package goes to index 0 after the insertion above, so it then comes before
    // that one.
    if (code.equals("080193"))
      registerAppAt("com.kklive.sun", true);
    else
      registerApp("com.kklive.sun");
    // Unlike the other blocks, this package is listed only when installed, whatever the version.
    if (BaseUtils.checkPackageInstalled(this.context, "com.panora.vision_system"))
    {
      BaseLiveAnalyse liveHandlerBase = new PanoraLiveHandler(context);
      this.liveMap.put("com.panora.vision_system", liveHandlerBase);
      this.packageList.add("com.panora.vision_system");
      this.appNameMap.put("com.panora.vision_system", "");
    }

    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.qy.kktv")))
    {
      BaseLiveAnalyse liveHandlerBase = new KktvLiveController(context);
      this.liveMap.put("com.qy.kktv", liveHandlerBase);
    }
    this.packageList.add("com.qy.kktv");
    this.appNameMap.put("com.qy.kktv", "");

    // These go through registerApp, so handler creation follows the same isNewVersion rule and
    // duplicates are skipped.
    registerApp("com.itv.live");
    registerApp("com.audiovisual.live");
    registerApp("com.premium.acme");
    registerApp("com.yuansu.rjys.live");
    registerApp("com.qy.file.brower.app");
    registerApp("com.xiaojie.tv");
    registerApp("com.kukantv");
    registerApp("com.fengyun.live");
    // Packages from LiveUtils are appended after the fixed list; any already registered above keep
    // their earlier position.
    registerInstalledApps();

    // Registered last, so it has the lowest priority among the fixed packages.
    if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(context, "com.newtv.cboxtv")))
    {
      BaseLiveAnalyse live = new NewTvLiveHandler(context);
      this.liveMap.put("com.newtv.cboxtv", live);
    }
    this.packageList.add("com.newtv.cboxtv");
    this.appNameMap.put("com.newtv.cboxtv", "");
  }

  /**
   * channelName must be non-null. Returns true when the request was handled locally (home launch,
   * temp switch, or the no-app audio prompt), otherwise whatever the chosen handler's
   * handleVoiceText returns.
   */
  public boolean openByChannelName(String packageName, String channelName)
  {
    MyLog.d(TAG, "openByChannelName:" + channelName);
    // Any of these words sends the device home, and nothing is opened.
    if ((channelName.contains("\u9000\u51fa")) || (channelName.contains("\u7ed3\u675f")) || (channelName.contains("\u505c\u6b62")))
    {
      BaseUtils.baseLaunchHome(this.context);
      return true;
    }
    // An unregistered package that LiveUtils can switch directly is handled without any handler
    // and is then remembered as a temp package.
    if ((!TextUtils.isEmpty(packageName)) && (!isRegistered(packageName)) && (LiveUtils.switchChannelByName(this.context, packageName, channelName)))
    {
      registerTempApp(packageName);
      return true;
    }
    // Stored in currentLive so a later stopLive acts on the same handler.
    this.currentLive = getLive(packageName, channelName);
    if (this.currentLive != null)
    {
      boolean isLive = false;
      // The handler's app is launched first only when packageName is not registered, which includes
      // an empty packageName. A registered package is opened without launching first.
      if (!isRegistered(packageName))
      {
        try
        {
          isLive = this.currentLive.isAvailable();
          if (isLive)
          {
            this.currentLive.openDefaultLive();
            if (TextUtils.isEmpty(packageName))
            {
              // With no package given, the wait is a fixed 500 ms. With a package, it is the
              // handler's launch delay raised to at least 1000 ms: 300 becomes 1000, and 1500 stays
              // 1500.
              Thread.sleep(500L);
            }
            else
            {
              long l = this.currentLive.getTimeout();
              if (l < 1000L)
                l = 1000L;
              Thread.sleep(l);
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // The package name is passed through unchanged, so the handler sees whether the request
      // named a package.
      return this.currentLive.handleVoiceText(packageName, channelName);
    }
    else
    {
      // No handler could be found, so an audio prompt is sent to the synthesizer service and the
      // call still reports true.
      WordsUtils.sendAudioFileToSynthesizerService(this.context, "vf_no_live_tv_available_cn.mp3");
    }
    return true;
  }

  /**
   * Picks the first channel, in the map's iteration order, whose Long flags include bit 4, and
   * opens it; with no flagged entry, or a flagged entry with an empty key, channelName is used
   * instead. Values must be Long or the cast throws.
   */
  public boolean openByChannelMap(String packageName, HashMap channelMap, String channelName)
  {
    String flaggedChannel = "";
    if ((channelMap != null) && (!channelMap.isEmpty()))
    {
      Iterator iterator = channelMap.entrySet().iterator();
      // Take the first channel whose flags have bit 4 set
      while (true)
      {
        Map.Entry entry;
        if (!iterator.hasNext())
        {
          if (TextUtils.isEmpty(flaggedChannel))
            return openByChannelName(packageName, channelName);
          return openByChannelName(packageName, flaggedChannel);
        }
        entry = (Map.Entry)iterator.next();
        // For example flags 6 give 6 & 4 = 4, so that entry is chosen, while flags 3 give 0 and
        // the entry is skipped.
        long liveFlag = ((Long)entry.getValue()).longValue() & 4L;
        if (liveFlag <= 0L)
          continue;
        flaggedChannel = (String)entry.getKey();
        if (TextUtils.isEmpty(flaggedChannel))
          return openByChannelName(packageName, channelName);
        return openByChannelName(packageName, flaggedChannel);
      }
    }
    return openByChannelName(packageName, channelName);
  }

  /**
   * Uses currentLive if set, otherwise the default or first installed package's handler, then
   * calls openDefaultLive on it. Nothing happens if no handler is found.
   */
  public void stopLive()
  {
    if (this.currentLive == null)
    {
      String packageName = getDefaultPackage();
      if (TextUtils.isEmpty(packageName))
        packageName = getInstalledPackage();
      if (!TextUtils.isEmpty(packageName))
        this.currentLive = ((BaseLiveAnalyse)this.liveMap.get(packageName));
    }
    if (this.currentLive != null)
      this.currentLive.openDefaultLive();
  }

  /**
   * Registers each LiveDataInfo package not yet listed, appending it to packageList and giving it
   * a GeneralLiveHandler fed with that info.
   */
  public void registerGeneralLives(ArrayList list)
  {
    if ((list == null) || (list.size() == 0))
    {
      MyLog.d(TAG, "no general live");
      return;
    }
    for (int i = 0; i < list.size(); i++)
    {
      // Each entry has its own try, so one bad entry is skipped without stopping the rest.
      try
      {
        LiveDataInfo info = (LiveDataInfo)list.get(i);
        String packageName = info.packageName;
        if ((TextUtils.isEmpty(packageName)) || (this.packageList.contains(packageName)))
          continue;
        this.packageList.add(packageName);
        this.appNameMap.put(packageName, "");
        // When no application label is found, the package name itself becomes the display name.
        if ((!this.isNewVersion) || (BaseUtils.checkPackageInstalled(this.context, packageName)))
        {
          String appName = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
          if (TextUtils.isEmpty(appName))
            appName = packageName;
          BaseLiveAnalyse live = new GeneralLiveHandler(this.context);
          this.liveMap.put(packageName, live);
          this.appNameMap.put(packageName, appName);
          live.setPackageName(packageName);
          live.updateLiveData(info);
        }
        String nameTail = packageName.substring(packageName.length() / 2);
        MyLog.d(TAG, "register general app, **" + nameTail);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Registration only succeeds for installed packages, since force is false.
   */
  public boolean addNewApp(String packageName, String config)
  {
    return registerNewApp(packageName, config, false);
  }

  public void setChannelId(String channelId)
  {
    this.channelId = channelId;
  }

  /**
   * Removes the package from all three registry collections. Returns true even when the package
   * was not registered.
   */
  public boolean unregisterApp(String packageName)
  {
    MyLog.d(TAG, "unregister app:" + packageName);
    if (TextUtils.isEmpty(packageName))
      return false;
    try
    {
      this.liveMap.remove(packageName);
      // A String argument makes this the object overload, which removes the first matching entry
      // rather than an index.
      this.packageList.remove(packageName);
      this.appNameMap.remove(packageName);
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Only packages added through registerTempApp are unregistered; fixed and general packages are
   * left alone.
   */
  public void removeTempApp(String packageName)
  {
    if ((!TextUtils.isEmpty(packageName)) && (this.tempPackages.contains(packageName)))
    {
      this.tempPackages.remove(packageName);
      unregisterApp(packageName);
    }
  }

  /**
   * Calls updateLiveData for every listed package that is installed now; each failure is caught
   * per package.
   */
  public void updateAll()
  {
    for (int i = 0; i < this.packageList.size(); i++)
    {
      try
      {
        String packageName = (String)this.packageList.get(i);
        if (!TextUtils.isEmpty(packageName))
          if (BaseUtils.checkPackageInstalled(this.context, packageName))
            updateLiveData(packageName);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Turns on auto switching for the package's handler. A package with no handler makes the lookup
   * return null, and the resulting exception is caught and logged.
   */
  public void updateLiveData(String packageName)
  {
    try
    {
      ((BaseLiveAnalyse)this.liveMap.get(packageName)).setAutoSwitch(true);
      return;
    }
    catch (Exception e)
    {
      MyLog.d(TAG, "update live data exception," + packageName);
    }
  }

  /**
   * Replaces the default candidate list with the given names, keeping their order for
   * getDefaultPackage.
   */
  public void setDefaultPackages(ArrayList list)
  {
    try
    {
      // Cleared before reading the argument, so a null list leaves defaultPackages empty once the
      // exception is caught.
      this.defaultPackages.clear();
      for (int i = 0; i < list.size(); i++)
      {
        String packageName = (String)list.get(i);
        this.defaultPackages.add(packageName);
      }
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
