/*
 * Routes recognized speech text to a per-package education handler and keeps the registry of
 * education apps that those handlers serve. Three collections stay in step: a package-to-handler
 * map, an ordered package list and a package-to-label map, all filled by the same register
 * methods. Built-in apps are registered on a posted task after construction, so the registry is
 * empty until that task runs. At command time, resolveHandler picks a handler from keywords in the
 * text, then the preferred default package, then the first installed package in registration
 * order. The chosen handler processes the text; when none is found, the user hears a spoken notice
 * instead.
 */
package education;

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

import app.device.StateFlags;
import app.device.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class EducationController extends AIEducationBase {
    private static String TAG = "AIEducationController";
    /**
     * Package name to handler; a package present here is also expected in packageOrder and
     * labelsByPackage.
     */
    private HashMap handlersByPackage;
    /**
     * Registration order; the fallback lookup and getRegisteredPackages both walk it front to
     * back, so position decides priority.
     */
    private ArrayList packageOrder;
    /**
     * Package name to display label; apps added through registerApp get an empty label.
     */
    private HashMap labelsByPackage;
    /**
     * Set on every executeRawAsr call to the handler that was resolved, including null when none
     * matched.
     */
    private EducationApp currentHandler;
    private Context context;
    /**
     * Created by the first getInstance call; the Context from that call is the one kept.
     */
    private static EducationController instance;
    /**
     * Comma-separated list split during built-in registration; each entry is added only when
     * StateFlags.enabled is true and the app is installed.
     */
    private String educationPackages = "co.riiid.vida" + ","
                                        + "com.udemy.android" + ","
                                        + "com.hellotalk";

    private EducationController(Context context) {
        this.context = context;
        handlersByPackage = new HashMap();
        packageOrder = new ArrayList();
        labelsByPackage = new HashMap();
        // Registration is posted rather than run here, so lookups made before the posted task runs
        // find no handlers.
        scheduleRegistration();
    }

    /**
     * Returns the saved default package only when it is non-empty and installed, otherwise null,
     * so callers can fall through to another choice.
     */
    private String getDefaultPackageEducation() {
        SharedPrefsCtl prefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        String app = prefs.load(context, "defaultPackageEducation", AppTypeInfo.DEFAULT_PACKAGE_EDUCATION);
        if (TextUtils.isEmpty(app)) {
            app = null;
        } else {
            if (!BaseUtils.checkPackageInstalled(context, app)) {
                app = null;
            }
        }

        return app;
    }

    /**
     * Maps the keywords in appType to a fixed package and returns its handler; with no keyword
     * match the given packageName is looked up directly. If that yields nothing, it falls back to
     * the default package and then the first installed registered package.
     */
    private EducationApp resolveHandler(String packageName, String appType) {
        if (TextUtils.isEmpty(appType)) {
            return null;
        }

        EducationApp handler = null;
        String resolvedPackage = packageName;
        // The first matching keyword wins, so text containing two keywords resolves to the earlier
        // branch.
        if (appType.contains("在线课堂")) {
            resolvedPackage = "com.wyt.iexuetang.tv.jiaoyuyun";
        } else if (appType.contains("猫头鹰课堂")) {
            resolvedPackage = "com.edu.owlclass";
        } else if (appType.contains("智慧教育")) {
            // This keyword uses the saved default package, which may be null and then skips the
            // direct lookup.
            resolvedPackage = this.getDefaultPackageEducation();
        } else if (appType.contains("格灵课堂")) {
            // The jtb package is preferred when installed, since it is registered only in that
            // case; otherwise the always-registered sharp package is used.
            if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
                resolvedPackage = "com.wyt.iexuetang.tv.jtb";
            } else {
                resolvedPackage = "com.wyt.iexuetang.tv.sharp";
            }
        }
        try {
            if (!TextUtils.isEmpty(resolvedPackage)) {
                handler = (EducationApp)handlersByPackage.get(resolvedPackage);
            }
        } catch (Exception e) {
            handler = null;
        }
        if (handler != null) {
            return handler;
        }
        if (TextUtils.isEmpty(appType)) {
            return null;
        }

        // Fallback for any text whose first lookup failed, including a keyword whose package has
        // no registered handler.
        resolvedPackage = getDefaultPackageEducation();
        if (TextUtils.isEmpty(resolvedPackage)) {
            resolvedPackage = getFirstInstalledPackage();
        }
        try {
            handler = !TextUtils.isEmpty(resolvedPackage) ? (EducationApp)handlersByPackage.get(resolvedPackage) : null;
        } catch (Exception e) {
            handler = null;
        }

        return handler;
    }

    /**
     * Scans packageOrder in order and returns the first package installed right now, or null when
     * the list is empty or nothing is installed.
     */
    private String getFirstInstalledPackage() {
        if ((this.packageOrder == null) || (packageOrder.isEmpty())) {
            return null;
        }

        String resolvedPackage = null;
        for (int i = 0; i < packageOrder.size(); i++) {
            String curPackage = (String)packageOrder.get(i);
            if (BaseUtils.checkPackageInstalled(context, curPackage)) {
                resolvedPackage = curPackage;
                break;
            }
        }

        MyLog.d(TAG, "got installed:" + resolvedPackage);
        return resolvedPackage;
    }

    /**
     * Lazy singleton with no locking; later Context arguments are ignored once the instance
     * exists.
     */
    public static EducationController getInstance(Context context) {
        if (instance == null) {
            instance = new EducationController(context);
        }
        return instance;
    }

    /**
     * The first two packages are registered whether installed or not; the rest depend on
     * installation at the moment this runs, so apps installed later need registerNewApp.
     */
    private void registerBuiltInApps() {
        // 初始化教育云
        String pn = "com.wyt.iexuetang.tv.jiaoyuyun";
        EducationApp handler = new CourseVoiceHandler(context);
        handlersByPackage.put(pn, handler);
        packageOrder.add(pn);
        labelsByPackage.put(pn, context.getResources().getString(R.string.app_name_jiaoyuyun));

        // 初始化格灵教育
        pn = "com.wyt.iexuetang.tv.sharp";
        handler = new GelingHandlerFactory2().createHandler(context);
        handlersByPackage.put(pn, handler);
        packageOrder.add(pn);
        labelsByPackage.put(pn, context.getResources().getString(R.string.app_name_sharp));

        // 初始化猫头鹰
        if (BaseUtils.checkPackageInstalled(context, "com.edu.owlclass")) {
            pn = "com.edu.owlclass";
            handler = new OwlClassHandler(context);
            handlersByPackage.put(pn, handler);
            packageOrder.add(pn);
            labelsByPackage.put(pn, context.getResources().getString(R.string.app_name_owlclass));
        }

        // 初始化jtb
        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
            pn = "com.wyt.iexuetang.tv.jtb";
            handler = new GelingClassHandler2(context);
            handlersByPackage.put(pn, handler);
            packageOrder.add(pn);
            // Reuses the sharp label, so both packages show the same name.
            labelsByPackage.put(pn, context.getResources().getString(R.string.app_name_sharp));
        }

        // 初始化 com.jxw.launcher
        if (BaseUtils.checkPackageInstalled(context, "com.jxw.launcher")) {
            pn = "com.jxw.launcher";
            handler = new EducationCommand(context);
            handlersByPackage.put(pn, handler);
            packageOrder.add(pn);
            labelsByPackage.put(pn, context.getResources().getString(R.string.app_name_jxw_launcher));
        }

        // Registered only if installed, and through the generic open handler rather than a
        // dedicated one.
        registerNewApp("com.jxw.dpds", null);

        // Registered unconditionally and appended, since insertInBegin is false.
        registerApp("com.tbykt.jmy", false);

        // 注册教育app
        if (StateFlags.enabled) {
            String[] packages = educationPackages.split(",");
            for (int i = 0; i < packages.length; i++) {
                registerNewApp(packages[i], null);
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread without one; the
     * catch then means no built-in apps are registered.
     */
    private void scheduleRegistration() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    registerBuiltInApps();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a package served by a handler from TvbEducationHandlerFactory unless the package is
     * already in packageOrder.
     */
    private void registerApp(String packageName, boolean insertInBegin) {
        if (this.packageOrder.contains(packageName)) {
            return;
        }

        // Logs only the second half of the name: for "com.tbykt.jmy", length 13, 13/2 is 6, so
        // "ykt.jmy" is printed.
        MyLog.d(TAG, "register app: **" + packageName.substring(packageName.length() / 2));
        EducationApp handler = new TvbEducationHandlerFactory().create(context);
        handler.setPackageName(packageName);

        handlersByPackage.put(packageName, handler);
        if (insertInBegin) {
            // Inserting at index 0 makes this package the first candidate in
            // getFirstInstalledPackage.
            packageOrder.add(0, packageName);
        } else {
            packageOrder.add(packageName);
        }

        labelsByPackage.put(packageName, "");
    }

    /**
     * Returns true when a handler consumed the text or a spoken notice was given instead.
     */
    public boolean executeRawAsr(String category, String asr) {
        MyLog.d(TAG, "executeRawAsr:" + asr);
        // The category is used as the package to look up and the recognized text as the keyword
        // source.
        EducationApp handler = resolveHandler(category, asr);
        currentHandler = handler;
        if (handler != null) {
            // 当前包名不属于已注册的教育应用时，先退出正在运行的应用
            if (!checkCategory(category)) {
                try {
                    if (handler.isPlaying()) {
                        // exit the running app first
                        handler.stop();

                        // wait exit previous class complete.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 由各个App自行处理语音命令
            return handler.handleText(asr);
        } else {
            // When the feature check fails, only the spoken notice is given; otherwise the notice
            // is followed by an install prompt.
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音教育功能");
                return true;
            } else {
                String updateUrl = "https://ad.data.vendor.example/apks/preinstall/default/education/update.xml";
                if (!TextUtils.isEmpty(updateUrl)) {
                    // 提醒用户下载
                    SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未添加语音教育功能！");
                    SpeechUtils.startAppInstallWithKeyword(context, updateUrl, "下载学习软件");

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Without the installed-only setting, the internal list itself is returned, so changes made by
     * the caller alter the registry.
     */
    public ArrayList getRegisteredPackages() {
        if (!SystemHelper.showInstalledAppOnly(context)) {
            return this.packageOrder;
        }

        ArrayList installedApps = new ArrayList();
        for (int i = 0; i < packageOrder.size(); i++) {
            String pn = (String)packageOrder.get(i);
            if (BaseUtils.checkPackageInstalled(context, pn)) {
                installedApps.add(pn);
            }
        }

        return installedApps;
    }

    @Override
    public boolean checkCategory(String packageName) {
        // True for any registered package or for a fixed set of built-in education package names,
        // checked in that order.
        if (TextUtils.isEmpty(packageName) || (packageOrder == null)) {
            return false;
        }

        try {
            // 检查注册包名
            for (int i = 0; i < packageOrder.size(); i++) {
                String pn = (String)packageOrder.get(i);
                if (TextUtils.isEmpty(pn)) {
                    continue;
                }

                if (pn.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 内置的教育类包名
        if (packageName.equals("com.jxw.online_study")
            || packageName.equals("com.jxw.jxwbook")
            || packageName.equals("com.jxw.mskt.video")
            || packageName.equals("com.jxw.singsound")
            || packageName.equals("com.jxw.vanhondictionary")
            || packageName.equals("com.example.arithmeticformula")
            || packageName.equals("com.jxw.letterstudynew")
            || packageName.equals("com.jxw.bishunguize")
            || packageName.equals("com.jxw.learnchinesepinyin")
            || packageName.equals("com.example.elementcycleapp")
            || packageName.equals("com.jxw.studydigital")
            || packageName.equals("com.jxw.characterlearning")
            || packageName.equals("com.lejent.zuoyeshenqi.afanti")
            || packageName.equals("com.jxw.englishsoundmark")) {
            return true;
        }

        return false;
    }

    /**
     * Returns the live label map, not a copy.
     */
    public HashMap getLabels() {
        return labelsByPackage;
    }

    /**
     * Registers an installed package with the generic open handler; returns false for empty or
     * uninstalled names and true if it was already registered.
     */
    public boolean registerNewApp(String packageName, String appType) {
        MyLog.d(TAG, "register new app education:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }

        for (int i = 0; i < packageOrder.size(); ++i) {
            if (((String)packageOrder.get(i)).equals(packageName)) {
                MyLog.d(TAG, "this package has been registered, " + packageName);
                return true;
            }
        }

        // Falls back to the package name when the system provides no app label.
        String label = BaseUtils.getApplicationNameByPackageName(context, packageName);
        if (TextUtils.isEmpty(label)) {
            label = packageName;
        }

        EducationApp handler = new OpenEducationFactory().createHandler(context);
        handlersByPackage.put(packageName, handler);
        packageOrder.add(packageName);
        labelsByPackage.put(packageName, label);
        handler.setPackageName(packageName);
        // The category may be null, as it is for every call made during built-in registration.
        handler.setCategory(appType);

        MyLog.d(TAG, "register new app, " + packageName + ", " + label);

        return true;
    }

    /**
     * Removes the package from all three collections together to keep them in step.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(TAG, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        // Returns true even when the package was never registered, since removing an absent key or
        // element is not an error.
        try {
            handlersByPackage.remove(packageName);
            packageOrder.remove(packageName);
            labelsByPackage.remove(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
