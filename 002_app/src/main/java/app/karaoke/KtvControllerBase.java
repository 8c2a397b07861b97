/*
 * Keeps the local table of karaoke apps that voice requests can be handed to: an ordered list of
 * package names, a map from package to VoiceAppHandler, and a map from package to display label.
 * initApps, reached through initCustomer, rebuilds all three, puts one karaoke package first and
 * then reorders by customer ID. openByRawName picks a handler from the spoken text, launches the
 * app when needed and passes the text on. When nothing fits, it announces that and starts an
 * install from an update URL. The lazily created singleton has its state replaced wholesale by
 * each initApps call.
 */
package app.karaoke;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KtvControllerBase {
  private static String TAG= KtvControllerBase.class.getSimpleName();
  private static KtvControllerBase instance= null;

  private Context context= null;
  /**
   * Whether karaoke apps take precedence; loaded from preferences, forced true by initApps in one
   * case, and overridable through setPriority.
   */
  private boolean ktvFirst= false;
  /**
   * Ordered package names; this order decides which installed app findInstalledApp picks and the
   * order getAppList returns.
   */
  private ArrayList appList= null;
  /**
   * Package name to handler; when newVersion is true, a package that is not installed stays in
   * appList with no entry here.
   */
  private HashMap appMap= null;
  /**
   * volatile because updateSuggestedAppList may run on a different thread from the readers; it is
   * cleared and refilled in place.
   */
  private volatile ArrayList suggestedApps= null;
  /**
   * Package name to display label; an empty label keeps an uninstalled package out of getAppList.
   */
  private HashMap appLabels= null;
  /**
   * Handler chosen by the latest openByRawName, reused by openHomePage.
   */
  private VoiceAppHandler currentApp= null;
  private String customerId= null;

  /**
   * True when this app's own version code is at least 14306; handlers are then created only for
   * installed packages, otherwise for every known package.
   */
  private boolean newVersion= false;

  private KtvControllerBase(Context context) {
    this.context= context;
    currentApp= null;
    ktvFirst= false;

    suggestedApps= new ArrayList();
    appMap= new HashMap();
    appList= new ArrayList();
    appLabels= new HashMap();

    String packageName= context.getPackageName();
    int code= BaseUtils.getPackageVersionCode(context, packageName);
    if (code >= 14306) {
      newVersion= true;
    }
  }

  /**
   * Uses the stored default package, or else the first installed entry of suggestedApps, and
   * returns null unless the result is installed. Example: stored value empty, suggestions [a, b]
   * with only b installed, result b.
   */
  private String getDefaultPackage() {
    SharedPrefsCtl prefs= new SharedPrefsCtl("com.sellator.quavador.setting");
    String pkgName= prefs.load(context,
                               "defaultPackageKtv",
                               AppTypeInfo.DEFAULT_PACKAGE_KTV);
    if (TextUtils.isEmpty(pkgName)) {
      if (suggestedApps != null) {
        for (int i = 0; i < suggestedApps.size(); i++) {
          String item= (String) suggestedApps.get(i);
          if (KaraokeUtils.isPackageInstalled(context,
              item)) {
            pkgName= item;
            break;
          }
        }
      }
    }

    if (TextUtils.isEmpty(pkgName))
      return null;

    // validate it...
    if (!KaraokeUtils.isPackageInstalled(context,
        pkgName)) {
      return null;
    }

    return pkgName;
  }

  /**
   * Tries the customer-specific update URL with 200 as the reachability limit, and otherwise
   * returns the generic URL.
   */
  private String getUpdateUrl() {
    String URL_DOWNLOAD_APP_PREINSTALL_CUSTOMER_KARAOK = "https://ad.data.vendor.example/apks/preinstall/default/karaok/%s/update.xml";

    String url= String.format(URL_DOWNLOAD_APP_PREINSTALL_CUSTOMER_KARAOK,
        customerId);

    if (KaraokeUtils.isUrlReachable(url, 200))
      return url;

    return "https://ad.data.vendor.example/apks/preinstall/default/karaok/update.xml";
  }

  /**
   * Returns the first installed package in appList order, or null when none is installed or the
   * list is empty.
   */
  private String findInstalledApp() {
    String target= null;

    if (appList ==  null || appList.isEmpty())
      return target;

    for (int i = 0; i < appList.size(); i++) {
      String item= (String) appList.get(i);
      if (KaraokeUtils.isPackageInstalled(context, item)) {
        target= item;
        break;
      }
    }

    MyLog.d(TAG, "got installed:" + target);

    return target;
  }

  /**
   * Not synchronized; the Context passed on the first call is the one kept.
   */
  public static KtvControllerBase getInstance(Context context) {
    if (instance == null) {
      instance= new KtvControllerBase(context);
    }

    return instance;
  }

  /**
   * Known app names found in the text override intentName, and the handler registered under the
   * resulting name is returned. Otherwise the default package, then the first installed listed
   * app, is tried. Returns null for empty text or when no candidate has a handler.
   */
  private VoiceAppHandler selectApp(String intentName, String data) {
    if (TextUtils.isEmpty(data)) {
      return null;
    }

    if (data.contains("咪咕爱唱")) {
      intentName= "com.iflytek.aichang.tv";
    } else if (data.contains("全民K歌")
               || data.contains("全民k歌")) {
      intentName= "com.tencent.karaoketv";
    } else if (data.contains("金麦客")
               || data.equalsIgnoreCase("雷石K歌")) {
      // The OTT package is chosen only when a handler for it exists; otherwise the box package is
      // tried.
      if (appMap.get("cn.jmake.karaoke.box.ott") == null)
        intentName= "cn.jmake.karaoke.box";
      else
        intentName= "cn.jmake.karaoke.box.ott";
    } else if (data.contains("想唱就唱")) {
      intentName= "com.origjoy.local.ktv";
    } else if ((data.contains("唱") || data.contains("K歌")
                || data.contains("k歌")) && !data.contains("我要")) {
      if (data.contains("我想")) {
      }
    }

    VoiceAppHandler appHandler= null;

    try {
      // Lookup errors are swallowed so the default-package fallback still runs.
      if (!TextUtils.isEmpty(intentName)) {
        appHandler= (VoiceAppHandler) appMap.get(intentName);
      }
    } catch (Exception e) {
    }

    // when we want it and we have it...
    if (appHandler != null) {
      return appHandler;
    }

    if (TextUtils.isEmpty(data)) {
      return appHandler;
    }

    // just return the default application
    String defaultIntentName= getDefaultPackage();

    // If neither a stored nor a suggested package is installed, the first installed entry of
    // appList is used.
    if (TextUtils.isEmpty(defaultIntentName)) {
      defaultIntentName= findInstalledApp();
    }

    appHandler= null;
    try {
      if (!TextUtils.isEmpty(defaultIntentName)) {
        appHandler= (VoiceAppHandler) appMap.get(defaultIntentName);
      }
    } catch (Exception e) {
    }

    return appHandler;
  }

  /**
   * Moves listed packages to the front for specific customer IDs. Each remove-then-insert at index
   * 0 puts the later move ahead, so moving A and then B yields [B, A, ...]. A package absent from
   * the list is still inserted, because removing it is a no-op and the add always runs.
   */
  private void prioritizeApps(String customerId) {
    if (!TextUtils.isEmpty(customerId)) {
      // 调整应用顺序
      if (customerId.equals("080142")
          || customerId.equals("080314")) {
        appList.remove("kugou.haiyin.vod.tv");
        appList.add(0, "kugou.haiyin.vod.tv");
        appList.remove("com.huasheng.vod.tv.hd");
        appList.add(0, "com.huasheng.vod.tv.hd");
      }
      if (customerId.equals("080193")) {
        appList.remove("com.changba.sd");
        appList.add(0, "com.changba.sd");
        appList.remove("com.changxiang.ktv");
        appList.add(0, "com.changxiang.ktv");
        appList.remove("cn.jmake.karaoke.box.ott");
        appList.add(0, "cn.jmake.karaoke.box.ott");
        appList.remove("com.iflytek.aichang.tv");
        appList.add(0, "com.iflytek.aichang.tv");
      }
      if (customerId.equals("080211")) {
        appList.remove("com.singtagbox.tvktv");
        appList.add(0, "com.singtagbox.tvktv");
      }
      if (customerId.equals("080300")) {
        appList.remove("com.yc.tvwn");
        appList.add(0, "com.yc.tvwn");
        appList.remove("com.player.wesing.karaok");
        appList.add(0, "com.player.wesing.karaok");
      }
      if (customerId.equals("080357")) {
        appList.remove("com.shinektv.vod");
        appList.add(0, "com.shinektv.vod");
      }
      if (customerId.equals("080361")) {
        appList.remove("com.iflytek.aichang.tv");
        appList.add(0, "com.iflytek.aichang.tv");
      }
    }
  }

  /**
   * Exact, case-sensitive match against appList; null or empty input and a null list give false.
   */
  public boolean containsApp(String intentName) {
    if (TextUtils.isEmpty(intentName)) {
      return false;
    }

    if (appList ==  null)
      return false;

    try {
      for (int i= 0; i < appList.size(); i++) {
        String item= (String) appList.get(i);
        if (!TextUtils.isEmpty(item)
            && item.equals(intentName)) {
          return true;
        }
      }
    } catch (Exception ce) {
      ce.printStackTrace();
      return false;
    }

    return false;
  }

  // 1. 返回已安装的app列表
  // 2. 再追加有名称的未安装app
  public ArrayList getAppList() {
    MyLog.d(TAG, "getAppList");

    // A new list is returned each call, and uninstalled packages registered with empty labels are
    // left out.
    ArrayList list= new ArrayList();

    for (int i= 0; i < appList.size(); i++) {
      String item= (String) appList.get(i);
      if (KaraokeUtils.isPackageInstalled(context, item)) {
        list.add(item);
      }
    }

    for (int i= 0; i < appList.size(); i++) {
      String item= (String) appList.get(i);
      if (!KaraokeUtils.isPackageInstalled(context, item)) {
        if(!TextUtils.isEmpty((String)appLabels.get(item)))
         list.add(item);
      }
    }

    return list;
  }

  public HashMap getAppListMap() {
    MyLog.d(TAG, "getAppListMap");
    // Returns the live map, not a copy, so a caller's changes affect this object.
    return appLabels;
  }

  public boolean isKtvFirst() {
    return ktvFirst;
  }

  /**
   * customerID may be null or empty; initApps then substitutes the channel ID.
   */
  public void initCustomer(Context context, String customerID) {
    // load customer based ktv priority
    initApps(context, customerID, null);
  }

  /**
   * Rebuilds every table from scratch in a fixed order. The installed checks use the context
   * argument, while preferences use the stored context. The karaoke package chosen below is
   * inserted at index 0, and prioritizeApps may then move other entries ahead of it.
   */
  public void initApps(Context context, String customerID,
      String extra) {
    ktvFirst= false;

    suggestedApps= new ArrayList();
    appMap= new HashMap();
    appList= new ArrayList();
    appLabels= new HashMap();

    {
      SharedPrefsCtl prefs= new SharedPrefsCtl("com.sellator.quavador.setting");
      // Only a stored value overrides the default of false.
      if (prefs.contains(this.context, "ktvFirst")) {
        ktvFirst= prefs.load(this.context,
                             "ktvFirst",
                             false);
      }
      MyLog.d(TAG, "ktvFirst," +ktvFirst);
    }

    // After this substitution, customerID is read only by the check that picks the karaoke package
    // below.
    if (TextUtils.isEmpty(customerID)) {
      customerID= BaseUtils.getChannelID(this.context);
    }

    {
      //*1.全民K歌
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.tencent.karaoketv")) {
        // Pattern repeated for each package: a handler is registered only if newVersion is false
        // or the package is installed, while the name and label are always added, so appList can
        // list apps that have no handler.
        VoiceAppHandler appHandler= new KaraokeHandlerFactory().create(this.context);
        appMap.put("com.tencent.karaoketv", appHandler);
      }

      appList.add("com.tencent.karaoketv");
      appLabels.put("com.tencent.karaoketv", "全民K歌[TV]");
    }

    {
      //*2.唱吧
      if (!newVersion
          || KaraokeUtils.isPackageInstalled(context,
              "com.changba.sd")) {
        VoiceAppHandler appHandler= new DefaultMusicHandlerFactory().createHandler(this.context);
        appMap.put("com.changba.sd", appHandler);
      }

      appList.add("com.changba.sd");
      appLabels.put("com.changba.sd", "唱吧[TV]");
    }

    {
      //*3.快唱K歌
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.boosoo.kcktv")) {
        VoiceAppHandler appHandler= new KaraokeFactory().createController(this.context);
        appMap.put("com.boosoo.kcktv", appHandler);
      }

      appList.add("com.boosoo.kcktv");
      appLabels.put("com.boosoo.kcktv", "快唱K歌[TV]");
    }

    {
      //*4.咪咕爱唱
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.iflytek.aichang.tv")) {
        VoiceAppHandler appHandler= new AdapterFactory().createAdapter(this.context);
        appMap.put("com.iflytek.aichang.tv", appHandler);
      }

      appList.add("com.iflytek.aichang.tv");
      appLabels.put("com.iflytek.aichang.tv", "咪咕爱唱[TV]");
    }

    //*优先使用原版雷石K歌
    String karaokPackageName= "cn.jmake.karaoke.box.ott";
    // Having the first package installed, or one specific customer ID, switches to that package
    // and sets ktvFirst, overriding the stored preference.
    if (KaraokeUtils.isPackageInstalled(this.context, "com.jmake.karaoke")
        || customerID.equals("080068")) {
      ktvFirst= true;
      MyLog.d(TAG, "set ktvFirst " + ktvFirst);

      karaokPackageName= "com.jmake.karaoke";
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
        karaokPackageName)) {
        // The same handler type serves several packages, and setSource tells each instance which
        // one it drives.
        VoiceAppHandler hanlder= new AltHandlerFactory().create(this.context);
        hanlder.setSource(karaokPackageName);
        appMap.put(karaokPackageName, hanlder);
      }

      // Index 0 places this package ahead of every entry added before or after it, until
      // prioritizeApps reorders.
      appList.add(0, karaokPackageName);
      appLabels.put(karaokPackageName, "雷石K歌");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
                "cn.jmake.karaoke.box")) {
        VoiceAppHandler hanlder= new AltHandlerFactory().create(this.context);
        hanlder.setSource("cn.jmake.karaoke.box");
        appMap.put("cn.jmake.karaoke.box", hanlder);
      }

      appList.add("cn.jmake.karaoke.box");
      appLabels.put("cn.jmake.karaoke.box", "雷石K歌[TV]");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
          "com.thunder.ktvplayer")) {
        VoiceAppHandler hanlder= new ThunderAgentFactory().createAgent(this.context);
        hanlder.setSource("com.thunder.ktvplayer");
        appMap.put("com.thunder.ktvplayer", hanlder);
      }

      appList.add("com.thunder.ktvplayer");
      // An empty label keeps this package out of getAppList while it is not installed.
      appLabels.put("com.thunder.ktvplayer", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
          "com.huiaichang.sdmmax.desktop")) {
        VoiceAppHandler hanlder= new ThunderAgentFactory().createAgent(this.context);
        hanlder.setSource("com.huiaichang.sdmmax.desktop");
        appMap.put("com.huiaichang.sdmmax.desktop", hanlder);
      }

      appList.add("com.huiaichang.sdmmax.desktop");
      appLabels.put("com.huiaichang.sdmmax.desktop", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
          "com.huiaichang.sdm.desktop")) {
        VoiceAppHandler hanlder= new ThunderAgentFactory().createAgent(this.context);
        hanlder.setSource("com.huiaichang.sdm.desktop");
        appMap.put("com.huiaichang.sdm.desktop", hanlder);
      }

      appList.add("com.huiaichang.sdm.desktop");
      appLabels.put("com.huiaichang.sdm.desktop", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
          "com.huiaichang.sdmpro.desktop")) {
        VoiceAppHandler hanlder= new ThunderAgentFactory().createAgent(this.context);
        hanlder.setSource("com.huiaichang.sdmpro.desktop");
        appMap.put("com.huiaichang.sdmpro.desktop", hanlder);
      }

      appList.add("com.huiaichang.sdmpro.desktop");
      appLabels.put("com.huiaichang.sdmpro.desktop", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
          "com.huiaichang.sdmhome.desktop")) {
        VoiceAppHandler hanlder= new ThunderAgentFactory().createAgent(this.context);
        hanlder.setSource("com.huiaichang.sdmhome.desktop");
        appMap.put("com.huiaichang.sdmhome.desktop", hanlder);
      }

      appList.add("com.huiaichang.sdmhome.desktop");
      appLabels.put("com.huiaichang.sdmhome.desktop", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
          "com.dangbei.dbmusic")) {
        VoiceAppHandler appHandler= new DbMusicHandlerFactory().create(this.context);
        appMap.put("com.dangbei.dbmusic", appHandler);
      }

      appList.add("com.dangbei.dbmusic");
      appLabels.put("com.dangbei.dbmusic", "当贝酷狗音乐[TV]");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.changxiang.ktv")) {
        VoiceAppHandler hanlder= new DefaultAgentFactory().createAgent(this.context);
        hanlder.setSource("com.changxiang.ktv");
        hanlder.setTargetPackage("com.changxiang.ktv");
        hanlder.setCustomized(true);
        appMap.put("com.changxiang.ktv", hanlder);
      }

      appList.add("com.changxiang.ktv");
      appLabels.put("com.changxiang.ktv", "唱享K歌");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "cn.booslink.kg")) {
        VoiceAppHandler appHandler= new BooslinkHandlerFactory().create(this.context);
        appMap.put("cn.booslink.kg", appHandler);
      }

      appList.add("cn.booslink.kg");
      appLabels.put("cn.booslink.kg", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.origjoy.local.ktv")) {
        VoiceAppHandler appHandler= new HandlerFactory().create(this.context);
        appMap.put("com.origjoy.local.ktv", appHandler);
      }

      appList.add("com.origjoy.local.ktv");
      appLabels.put("com.origjoy.local.ktv", "想唱就唱");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "kugou.haiyin.vod.tv")) {
        VoiceAppHandler hanlder= new HandlerFactory().create(this.context);
        hanlder.setSource("kugou.haiyin.vod.tv");
        appMap.put("kugou.haiyin.vod.tv", hanlder);
      }

      appList.add("kugou.haiyin.vod.tv");
      appLabels.put("kugou.haiyin.vod.tv", "和音K歌");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.huasheng.vod.tv.hd")) {
        VoiceAppHandler hanlder= new HandlerFactory().create(this.context);
        hanlder.setSource("com.huasheng.vod.tv.hd");
        appMap.put("com.huasheng.vod.tv.hd", hanlder);
      }

      appList.add("com.huasheng.vod.tv.hd");
      appLabels.put("com.huasheng.vod.tv.hd", "");
    }

    {
      // registerNewApp skips packages already listed and otherwise appends them with a generic
      // handler and an empty label.
      registerNewApp("com.baosheng.ktv", null);
      registerNewApp("com.player.boxplayer.karaok", null);
      registerNewApp("com.player.wesing.karaok", null);
    }

    {
      registerNewApp("com.yc.tv", null);
      registerNewApp("com.star.star_client", null);
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.singtagbox.tvktv")) {
        VoiceAppHandler appHandler= new KaraokeHandlerFactory2().createHandler(this.context);
        appMap.put("com.singtagbox.tvktv", appHandler);
      }

      appList.add("com.singtagbox.tvktv");
      appLabels.put("com.singtagbox.tvktv", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.cxys.imi.ktv")) {
        VoiceAppHandler appHandler= new GenericAppHandlerFactory().create(this.context);
        appMap.put("com.cxys.imi.ktv", appHandler);
      }

      appList.add("com.cxys.imi.ktv");
      appLabels.put("com.cxys.imi.ktv", "");
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(context,
              "com.shinektv.vod")) {
        VoiceAppHandler appHandler= new OtherHandlerFactory().create(this.context);
        appMap.put("com.shinektv.vod", appHandler);
      }

      appList.add("com.shinektv.vod");
      appLabels.put("com.shinektv.vod", "");
    }

    {
      registerNewApp("com.tvata.smartv.ktv", null);
    }

    {
      if (!newVersion || KaraokeUtils.isPackageInstalled(
              this.context, "com.yc.tvwn")) {
        VoiceAppHandler appHandler= new KaraokeControllerFactory().createHandler(this.context);
        appMap.put("com.yc.tvwn", appHandler);
      }

      appList.add("com.yc.tvwn");
      appLabels.put("com.yc.tvwn", "");
    }

    // 按客户调整应用顺序
    try {
      // Reads the customerId field set by setCustomerId, not the argument; an exception is logged
      // and the unreordered list kept.
      prioritizeApps(this.customerId);
    } catch (Exception e) {
      MyLog.d(TAG, e.getMessage());
    }
  }

  /**
   * If intentName is not a listed package and the handler needs launching, the app is opened
   * first. The calling thread then sleeps for the handler's delay, at least 1000 ms (a delay of
   * 300 becomes 1000), before handleText receives the text.
   */
  public boolean openByRawName(String intentName, String data) {
    MyLog.d(TAG, "openByRawName:" + data);

    currentApp = selectApp(intentName, data);
    if (currentApp != null) {
      if (!containsApp(intentName)) {
        try {
          if (currentApp.needLaunchFirst()
                && currentApp.isAvailable(currentApp.getPackageName())) {
            currentApp.openApp();
            long delay= currentApp.getDelay();
            if (delay < 1000) {
              delay= 1000;
            }
            Thread.sleep(delay);
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }

      return currentApp.handleText(data);
    } else {
      // download and install
      String url= getUpdateUrl();
      // With no handler, the user hears a spoken notice and an install service starts with the
      // update URL; true is returned.
      if (!TextUtils.isEmpty(url)) {
        WordsUtils.sendAudioTextToSynthesizerService(
            context, "抱歉，该设备未添加音乐K歌语音功能！");

        BaseUtils.startAppInstallServiceForce(
            context, url, "下载K歌软件");

        return true;
      }

      return false;
    }
  }

  /**
   * Delegates to the handler chosen by the last openByRawName; returns false before one has been
   * chosen.
   */
  public boolean openHomePage(String pkg) {
    if (currentApp != null) {
      return currentApp.openHomePage(pkg);
    }

    return false;
  }

  // 支持各种app的注册调用
  public boolean registerNewApp(String intentName, String name) {
    if (TextUtils.isEmpty(intentName)) {
      return false;
    }
    // Logs only the last third of the name: for "com.yc.tv" (9 characters) the substring starts at
    // 9*2/3 = 6, giving ".tv".
    MyLog.d(TAG, "register new app: **"
            + intentName.substring(intentName.length()*2/3));

    // Already listed packages return true without any change.
    for (int i = 0; i < appList.size(); i++) {
      String item= (String) appList.get(i);
      if (item.equals(intentName)) {
        MyLog.d(TAG, "this package has been registered");
        return true;
      }
    }

    // Same newVersion-or-installed rule as initApps; name becomes the handler's target package and
    // may be null.
    if (!newVersion || KaraokeUtils.isPackageInstalled(context,
        intentName)) {
      VoiceAppHandler appHandler= new KaraokeFactory2().createHandler(this.context);
      appMap.put(intentName, appHandler);
      appHandler.setSource(intentName);
      appHandler.setTargetPackage(name);
    }

    appList.add(intentName);
    // The empty label means the app appears in getAppList only while installed.
    appLabels.put(intentName, "");
    return true;
  }

  /**
   * Must be called before initCustomer for the customer-specific ordering and update URL to apply.
   */
  public void setCustomerId(String customerID) {
    this.customerId= customerID;
  }

  /**
   * Changes only the in-memory flag; preferences are not written.
   */
  public void setPriority(boolean priority) {
    ktvFirst= priority;
  }

  /**
   * Removing a package that is not registered changes nothing and still returns true.
   */
  public boolean unregisterApp(String intentName) {
    MyLog.d(TAG, "unregister app:" + intentName);
    if (TextUtils.isEmpty(intentName)) {
      return false;
    }

    try {
      appMap.remove(intentName);
      appList.remove(intentName);
      appLabels.remove(intentName);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Copies the elements into the existing list. A null argument or a non-String element is caught
   * and logged, which leaves the list cleared or only partly filled.
   */
  public void updateSuggestedAppList(ArrayList apps) {
    try {
      suggestedApps.clear();

      for (int i= 0; i < apps.size(); i++) {
        String item= (String) apps.get(i);
        suggestedApps.add(item);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
