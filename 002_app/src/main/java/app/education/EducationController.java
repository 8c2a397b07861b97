/*
 * Routes recognised speech to per-app education handlers and tracks which education packages the
 * device has. A single instance holds three parallel structures: a package-to-handler map, an
 * ordered package list and a package-to-label map. Each register and unregister call updates all
 * three together. The constructor only posts the default registration to a Handler, so the
 * structures stay empty until that message has run. executeRawAsr asks resolveHandler for a
 * handler, launches the target app when needed and then lets the handler run the command. When no
 * handler is found, it answers by speech and may start an app installation.
 */
package app.education;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.analyze.education.AIEducationBase;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import config.AppListSettings;
import config.EducationFlags;

import java.util.ArrayList;
import java.util.HashMap;

public class EducationController extends AIEducationBase {
  private static String TAG = "AIEducationController";
  /**
   * Lazily created by getInstance, with no synchronisation, and keeps the Context from the first
   * call.
   */
  private static EducationController instance = null;
  private Context context;
  private HashMap handlers;
  /**
   * Order matters: findInstalledPackage falls back to the first installed entry, and registerApp
   * can insert at the front.
   */
  private ArrayList packageNames;
  private HashMap displayNames;
  private EducationHandler currentHandler;

  private String defaultPackages = "co.riiid.vida,com.udemy.android,com.hellotalk";

  private EducationController(Context context) {
    this.context = context;
    handlers = new HashMap();
    packageNames = new ArrayList();
    displayNames = new HashMap();
    // new Handler() binds to the calling thread's Looper, and a thread without one throws. The
    // exception is only printed, and nothing gets registered.
    scheduleInit();
  }

  /**
   * Reads the user-chosen package, falling back to AppTypeInfo's default. It returns null when the
   * value is empty or the package is not installed, so callers can chain to another fallback.
   */
  private String getDefaultEducationPackage() {
    SharedPrefsCtl prefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
    String pkgName =
        prefsCtl.load(
            context,
            "defaultPackageEducation",
            AppTypeInfo.DEFAULT_PACKAGE_EDUCATION);
    if (TextUtils.isEmpty(pkgName)) {
      return null;
    }
    if (!BaseUtils.checkPackageInstalled(context, pkgName)) {
      return null;
    }
    return pkgName;
  }

  /**
   * Keywords in the input override the given package. If that package has no handler, the stored
   * default package is tried, then the first installed registered package. Without any handler it
   * returns null. An empty input always yields null.
   */
  private EducationHandler resolveHandler(String pkgName, String input) {
    if (TextUtils.isEmpty(input)) {
      return null;
    }
    if (input.contains("在线课堂")) {
      pkgName = "com.wyt.iexuetang.tv.jiaoyuyun";
    } else if (input.contains("猫头鹰课堂")) {
      pkgName = "com.edu.owlclass";
    } else if (input.contains("智慧教育")) {
      // This branch can set pkgName to null, and the lookup below is then skipped, leading to the
      // fallbacks.
      pkgName = getDefaultEducationPackage();
    } else if (input.contains("格灵课堂")) {
      // Prefers the jtb package when it is installed, because registerDefaultApps registers jtb
      // only in that case, while sharp is always registered.
      if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
        pkgName = "com.wyt.iexuetang.tv.jtb";
      } else {
        pkgName = "com.wyt.iexuetang.tv.sharp";
      }
    }
    String validPackage = null;
    EducationHandler handler = null;
    try {
      if (!TextUtils.isEmpty(pkgName)) {
        handler = (EducationHandler) handlers.get(pkgName);
      }
    } catch (Exception e) {

    }
    if (handler != null) {
      return handler;
    }

    if (TextUtils.isEmpty(input)) {
      return null;
    }
    // fall back to the default package, then to the first installed one
    validPackage = getDefaultEducationPackage();
    if (TextUtils.isEmpty(validPackage)) {
      validPackage = findInstalledPackage();
    }
    try {
      if (!TextUtils.isEmpty(validPackage)) {
        handler = (EducationHandler) handlers.get(validPackage);
      }
    } catch (Exception e) {
    }
    return handler;
  }

  /**
   * Scans packageNames in order and returns the first one reported installed, or null if none is
   * installed or the list is empty.
   */
  private String findInstalledPackage() {
    String pkgName = null;
    if (packageNames == null || packageNames.isEmpty()) {
      return pkgName;
    }
    for (int j = 0; j < packageNames.size(); j++) {
      String validPkgName = (String) packageNames.get(j);
      if (BaseUtils.checkPackageInstalled(context, validPkgName)) {
        pkgName = validPkgName;
        break;
      }
    }
    MyLog.d(TAG, "got installed:" + pkgName);
    return pkgName;
  }

  public static EducationController getInstance(Context context) {
    if (instance == null) {
      instance = new EducationController(context);
    }
    return instance;
  }

  /**
   * When the setting is off, this returns the live internal list, so a caller that changes it
   * changes the controller's state.
   */
  public ArrayList getInstalledApps() {
    if (!AppListSettings.showInstalledAppOnly(context)) {
      return packageNames;
    }

    ArrayList ret = new ArrayList();
    for (int i = 0; i < packageNames.size(); i++) {
      String pkgName = (String) packageNames.get(i);
      if (BaseUtils.checkPackageInstalled(context, pkgName)) {
        ret.add(pkgName);
      }
    }
    return ret;
  }

  /**
   * A package counts as owned if it is registered or is in the fixed list below. The fixed list
   * applies even before registration has run.
   */
  @Override
  public boolean checkCategory(String pkgName) {
    boolean isOwned = false;
    if (TextUtils.isEmpty(pkgName) || packageNames == null) {
      return isOwned;
    }

    try {
      for (int i = 0; i < packageNames.size(); i++) {
        String pkg = (String) packageNames.get(i);
        if (!TextUtils.isEmpty(pkg) && pkg.equals(pkgName)) {
          isOwned = true;
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (pkgName.equals("com.jxw.online_study")
        || pkgName.equals("com.jxw.jxwbook")
        || pkgName.equals("com.jxw.mskt.video")
        || pkgName.equals("com.jxw.singsound")
        || pkgName.equals("com.jxw.vanhondictionary")
        || pkgName.equals("com.example.arithmeticformula")
        || pkgName.equals("com.jxw.letterstudynew")
        || pkgName.equals("com.jxw.bishunguize")
        || pkgName.equals("com.jxw.learnchinesepinyin")
        || pkgName.equals("com.example.elementcycleapp")
        || pkgName.equals("com.jxw.studydigital")
        || pkgName.equals("com.jxw.characterlearning")
        || pkgName.equals("com.lejent.zuoyeshenqi.afanti")
        || pkgName.equals("com.jxw.englishsoundmark")) {
      isOwned = true;
    }
    return isOwned;
  }

  public boolean executeRawAsr(String pkgName, String cmd) {
    MyLog.d(TAG, "executeRawAsr:" + cmd);
    currentHandler = resolveHandler(pkgName, cmd);
    if (currentHandler != null) {
      // Launches only when the spoken package is not owned, or when it is registered with a
      // handler other than the one resolved. If the user is already inside the target app, no
      // relaunch happens.
      if (!checkCategory(pkgName)
          || (handlers.containsKey(pkgName) && handlers.get(pkgName) != currentHandler)) {
        try {
          if (currentHandler.needsLaunch()) {
            currentHandler.launch();
            // Waits one second so the launched app can start before the command is executed; this
            // blocks the calling thread.
            Thread.sleep(1000);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return currentHandler.execute(cmd);
    } else {
      // Runs only when no handler could be resolved. The feature flag decides between a plain
      // apology and an apology followed by an install prompt.
      boolean isAuthorized =
          AuthorizeController.getInstance(context)
              .checkFeatures(33554432L);
      if (!isAuthorized) {
        SpeechUtils.sendAudioTextToSynthesizerService(
            context,
            "抱歉,该设备未添加语音教育功能");
        // Returns true even though nothing ran, so the caller treats the request as handled after
        // the apology.
        return true;
      }

      String mUrl =
          "http://ad.data.speechvendor.example/apks/preinstall/default/education/update.xml";
      if (!TextUtils.isEmpty(mUrl)) {
        SpeechUtils.sendAudioTextToSynthesizerService(
            context,
            "抱歉，该设备未添加语音教育功能！");
        SpeechUtils.startAppInstallWithKeyword(
            context, mUrl, "下载学习软件");
        return true;
      }
      return false;
    }
  }

  public HashMap getDisplayNames() {
    return displayNames;
  }

  /**
   * Requires an installed package. A duplicate returns true without changes, so repeated calls
   * keep only the first handler and URL.
   */
  public boolean registerNewApp(String pkgName, String url) {
    MyLog.d(TAG, "register new app education:" + pkgName);
    if (TextUtils.isEmpty(pkgName)) {
      return false;
    }

    if (!BaseUtils.checkPackageInstalled(context, pkgName)) {
      return false;
    }
    for (int i = 0; i < packageNames.size(); i++) {
      if (((String) packageNames.get(i)).equals(pkgName)) {
        MyLog.d(TAG, "this package has been registered, " + pkgName);
        return true;
      }
    }

    // The label falls back to the package name when no application name is found.
    String appName = BaseUtils.getApplicationNameByPackageName(context, pkgName);
    if (TextUtils.isEmpty(appName)) {
      appName = pkgName;
    }
    EducationHandler handler4RegisteredApp = new GenericAppHandler().create(context);
    handlers.put(pkgName, handler4RegisteredApp);
    packageNames.add(pkgName);
    displayNames.put(pkgName, appName);
    handler4RegisteredApp.setPackageName(pkgName);
    handler4RegisteredApp.setUrl(url);
    MyLog.d(TAG, "register new app, " + pkgName + ", " + appName);
    return true;
  }

  /**
   * Returns true whether or not the package was registered. ArrayList.remove(Object) drops only
   * the first matching entry.
   */
  public boolean unregisterApp(String pkgName) {
    MyLog.d(TAG, "unregister app:" + pkgName);
    if (TextUtils.isEmpty(pkgName)) {
      return false;
    }

    try {
      handlers.remove(pkgName);
      packageNames.remove(pkgName);
      displayNames.remove(pkgName);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private void scheduleInit() {
    try {
      Handler mainHandler = new Handler();
      mainHandler.post(
          new Runnable() {
            @Override
            public void run() {
              initAppsOnMain(EducationController.this);
            }
          });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs from the message posted in scheduleInit, after the constructor has returned.
   */
  static void initAppsOnMain(EducationController controller) {
    controller.registerDefaultApps();
  }

  /**
   * The first two handlers are registered whether or not their apps are installed. The others are
   * added only when installed, and registerNewApp also checks installation itself.
   */
  private void registerDefaultApps() {
    EducationHandler jiaoyuyunHandler = new JiaoyuyunHandler().create(context);
    handlers.put("com.wyt.iexuetang.tv.jiaoyuyun", jiaoyuyunHandler);
    packageNames.add("com.wyt.iexuetang.tv.jiaoyuyun");
    displayNames.put(
        "com.wyt.iexuetang.tv.jiaoyuyun", context.getResources().getString(R.string.edu_sw_jyy));

    EducationHandler sharpHandler = new SharpHandler().create(context);
    handlers.put("com.wyt.iexuetang.tv.sharp", sharpHandler);
    packageNames.add("com.wyt.iexuetang.tv.sharp");
    displayNames.put(
        "com.wyt.iexuetang.tv.sharp", context.getResources().getString(R.string.edu_sw_gl));

    if (BaseUtils.checkPackageInstalled(context, "com.edu.owlclass")) {
      EducationHandler owlClassHandler = new OwlClassHandler().create(context);
      handlers.put("com.edu.owlclass", owlClassHandler);
      packageNames.add("com.edu.owlclass");
      displayNames.put(
          "com.edu.owlclass", context.getResources().getString(R.string.edu_sw_owlclass));
    }

    if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
      EducationHandler jtbHandler = new JtbHandler().create(context);
      handlers.put("com.wyt.iexuetang.tv.jtb", jtbHandler);
      packageNames.add("com.wyt.iexuetang.tv.jtb");
      // Shares its label resource with the sharp package, so both show the same name.
      displayNames.put(
          "com.wyt.iexuetang.tv.jtb", context.getResources().getString(R.string.edu_sw_gl));
    }

    if (BaseUtils.checkPackageInstalled(context, "com.jxw.launcher")) {
      EducationHandler jxwHandler = new JxwLauncherHandler().create(context);
      handlers.put("com.jxw.launcher", jxwHandler);
      packageNames.add("com.jxw.launcher");
      displayNames.put(
          "com.jxw.launcher", context.getResources().getString(R.string.edu_sw_launcher));
    }

    registerNewApp("com.jxw.dpds", null);

    registerApp("com.tbykt.jmy", false);
    // Extra packages come from the comma-separated defaultPackages string. Each one passes through
    // registerNewApp, which skips any that are not installed.
    if (EducationFlags.enableExtraApps) {
      String[] registeredApps = defaultPackages.split(",");
      for (int i = 0; i < registeredApps.length; i++) {
        registerNewApp(registeredApps[i], null);
      }
    }
  }

  /**
   * Unlike registerNewApp, this does not check installation and uses a search-type handler. A
   * duplicate is ignored.
   */
  private void registerApp(String pkgName, boolean first) {
    if (packageNames.contains(pkgName)) {
      return;
    }
    // only the second half of the package name is logged
    MyLog.d(TAG, "register app: **" + pkgName.substring(pkgName.length() / 2));
    EducationHandler searchHandler = new JxwSearchHandler().create(context);
    searchHandler.setPackageName(pkgName);
    handlers.put(pkgName, searchHandler);
    // With first set, the package goes to the front of the list and wins the findInstalledPackage
    // fallback whenever it is installed.
    if (first) {
      packageNames.add(0, pkgName);
    } else {
      packageNames.add(pkgName);
    }
    // Stores an empty label, unlike the other registration paths.
    displayNames.put(pkgName, "");
  }
}
