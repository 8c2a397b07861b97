/*
 * Routes recognized speech text to one of several registered education-app handlers, keyed by
 * package name. The singleton keeps three collections in step: a handler map, an ordered package
 * list and a label map. registerBuiltinApps fills them in a task posted from the constructor, and
 * registerNewApp and unregisterApp change them later. executeCommand picks a handler through
 * findEducationApp, may stop an app that is playing, and then passes the text on. If no handler is
 * found, it speaks an apology through the synthesizer service instead.
 */
package education;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.analyze.education.AIEducationBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import config.DebugFlags;
import app.device.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AIEducationController extends AIEducationBase {
    private static String TAG = "AIEducationController";

    private Context context;
    /**
     * Order matters: findInstalledPackage returns the first installed entry in this order, and
     * registerApp with first=true inserts at the front.
     */
    private ArrayList packageList;
    /**
     * Maps a package name to its EducationApp handler; the raw type means values are cast on every
     * read.
     */
    private HashMap educationMap;
    /**
     * Maps a package name to a display label; getLabels hands this map out directly.
     */
    private HashMap labelMap;
    private EducationApp currentEducation;
    /**
     * These packages are only registered when DebugFlags.enabled is set, and registerNewApp then
     * skips any that are not installed.
     */
    private String autoDetectPackages = "co.riiid.vida,com.udemy.android,com.hellotalk";

    private static AIEducationController instance = null;
    /**
     * The collections are created before scheduleInit, so the posted task finds them ready.
     * Registration is deferred, so the maps can still be empty just after getInstance returns.
     */
    private AIEducationController(Context context)
    {
        this.context = context;
        educationMap = new HashMap<>();
        packageList = new ArrayList();
        labelMap = new HashMap();

        scheduleInit();
    }


    private void scheduleInit() {
        try {
            // Handler() binds to the calling thread's Looper and throws if that thread has none;
            // the catch only logs it, leaving no apps registered.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initAppsFromHandler(AIEducationController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void initAppsFromHandler(AIEducationController controller) {
        controller.registerBuiltinApps();
    }
    
    /**
     * Returns null when the saved default package is empty or not installed, so callers fall back
     * to another choice.
     */
    private String getDefaultEducationPackage() {
        SharedPrefsCtl ctl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        String t = ctl.load(context, "defaultPackageEducation", AppTypeInfo.DEFAULT_PACKAGE_EDUCATION);
        if (TextUtils.isEmpty(t)) {
            return null;
        }
        if (!BaseUtils.checkPackageInstalled(context, t)) {
            return null;
        }
        return t;
    }

    /**
     * Resolution order: a recognized phrase in text overrides packageName; otherwise packageName
     * itself is looked up. For example, the phrase at 88 selects the jtb package when installed,
     * else the sharp one. If that lookup yields no handler, for example because an optional
     * package was never registered, the saved default package is tried, then the first installed
     * entry of packageList.
     */
    private EducationApp findEducationApp(String packageName, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        EducationApp education = null;
        String pkg = packageName;
        if (text.contains("在线课堂")) {
            pkg = "com.wyt.iexuetang.tv.jiaoyuyun";
        } else if (text.contains("猫头鹰课堂")) {
            pkg =  "com.edu.owlclass";
        } else if (text.contains("智慧教育")) {
            pkg =  getDefaultEducationPackage();
        } else if (text.contains("格灵课堂")) {
            if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
                pkg =  "com.wyt.iexuetang.tv.jtb";
            } else {
                pkg =  "com.wyt.iexuetang.tv.sharp";
            }
        }

        // Any exception, such as a failed cast, is swallowed and leaves education null, which
        // leads to the fallback below.
        try {
            if (!TextUtils.isEmpty(pkg)) {
                education = ((EducationApp)educationMap.get(pkg));
            }
        } catch (Exception e) {
        }

        if (education != null) {
            return education;
        }

        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String result = getDefaultEducationPackage();
        if (TextUtils.isEmpty(result)) {
            result = findInstalledPackage();
        }
        try {
            if (!TextUtils.isEmpty(result)) {
                education = ((EducationApp)educationMap.get(result));
            }
        } catch (Exception e) {
        }

        return education;
    }

    /**
     * Scans in list order and stops at the first installed package; it returns null for an empty
     * list or when none is installed.
     */
    private String findInstalledPackage() {
        if (packageList == null || packageList.isEmpty()) {
            return null;
        }

        String result = null;
        for (int i = 0; i < packageList.size(); i++) {
            String pkg = (String)packageList.get(i);
            if (BaseUtils.checkPackageInstalled(context, pkg)) {
                result = pkg;
                break;
            }
        }

        MyLog.d(TAG, "got installed:" + result);
        return result;
    }

    /**
     * Created lazily; the Context from the first call is kept for the lifetime of the singleton,
     * and later arguments are ignored.
     */
    public static AIEducationController getInstance(Context context) {
        if (instance == null)
            instance = new AIEducationController(context);

        return instance;
    }

    /**
     * The first two handlers are registered whether or not they are installed, while the next
     * three need their package installed. The jtb entry reuses the sharp label string.
     */
    private void registerBuiltinApps() {
        EducationApp education = new JiaoyuyunEducation().create(context);
        educationMap.put("com.wyt.iexuetang.tv.jiaoyuyun", education);
        packageList.add("com.wyt.iexuetang.tv.jiaoyuyun");
        labelMap.put("com.wyt.iexuetang.tv.jiaoyuyun", context.getResources().getString(R.string.education_jiaoyuyun));

        education = new SharpEducation().create(context);
        educationMap.put("com.wyt.iexuetang.tv.sharp", education);
        packageList.add("com.wyt.iexuetang.tv.sharp");
        labelMap.put("com.wyt.iexuetang.tv.sharp", context.getResources().getString(R.string.education_sharp));

        if (BaseUtils.checkPackageInstalled(context, "com.edu.owlclass")) {
            education = new OwlClassEducation().create(context);
            educationMap.put("com.edu.owlclass", education);
            packageList.add("com.edu.owlclass");
            labelMap.put("com.edu.owlclass", context.getResources().getString(R.string.education_owlclass));
        }


        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
            education = new JtbEducation().create(context);
            educationMap.put("com.wyt.iexuetang.tv.jtb", education);
            packageList.add("com.wyt.iexuetang.tv.jtb");
            labelMap.put("com.wyt.iexuetang.tv.jtb", context.getResources().getString(R.string.education_sharp));
        }


        if (BaseUtils.checkPackageInstalled(context, "com.jxw.launcher")) {
            education = new JxwLauncherEducation().create(context);
            educationMap.put("com.jxw.launcher", education);
            packageList.add("com.jxw.launcher");
            labelMap.put("com.jxw.launcher", context.getResources().getString(R.string.education_station));
        }

        // Added only if installed, with a null category; registerApp below adds its package
        // without any install check.
        registerNewApp("com.jxw.dpds", null);
        registerApp("com.tbykt.jmy", false);

        if (DebugFlags.enabled) {
            String[] patterns = autoDetectPackages.split(",");
            for (int i=0; i<patterns.length; i++) {
                registerNewApp(patterns[i], null);
            }
        }
    }

    /**
     * Does nothing if the package is already listed. Otherwise it registers a DefaultEducation
     * handler with an empty label. The log prints only the second half of the name: a 13-character
     * name is cut at index 6, showing its last 7 characters.
     */
    private void registerApp(String pkg, boolean first) {
        if (packageList.contains(pkg)) {
            return;
        }
        MyLog.d(TAG, "register app: **" + pkg.substring((pkg.length()/2)));
        EducationApp education = new DefaultEducation().create(context);
        education.setPackageName(pkg);
        educationMap.put(pkg, education);
        if (first) {
            packageList.add(0, pkg);
        } else {
            packageList.add(pkg);
        }
        labelMap.put(pkg, "");
    }

    /**
     * Stores the chosen handler in currentEducation and returns the handler's result. When no
     * handler is found it still returns true after speaking the apology.
     */
    public boolean executeCommand(String packageName, String text) {
        MyLog.d(TAG, "executeRawAsr:" + text);

        currentEducation = findEducationApp(packageName, text);
        if (currentEducation != null) {
            // stop the playing app unless the caller belongs to the education category
            if (!checkCategory(packageName)) {
                // Sleeping one second after stop blocks the calling thread before handleText runs.
                try {
                    if (currentEducation.isPlaying()) {
                        currentEducation.stop();
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return currentEducation.handleText(text);
        } else {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音教育功能");
        }

        return true;
    }

    /**
     * Without filtering it returns the live packageList itself, so changes made by a caller affect
     * the controller. With filtering it builds a new list holding only the installed entries.
     */
    public ArrayList getInstalledApps() {
        if (!SystemHelper.showInstalledAppOnly(context)) {
            return packageList;
        } else {
            ArrayList list = new ArrayList();
            for (int i=0; i<packageList.size(); i++) {
                String name = (String)packageList.get(i);
                if (BaseUtils.checkPackageInstalled(context, name)) {
                    list.add(name);
                }
            }
            return list;
        }
    }

    @Override
    public boolean checkCategory(String category) {
        // Returns false for an empty name. Otherwise it returns true if the name is a registered
        // package or one of the fixed extra names below.
        if (TextUtils.isEmpty(category)||packageList == null) {
            return false;
        }

        try {
            for (int i=0; i<packageList.size(); i++) {
                String t = (String) packageList.get(i);
                if (TextUtils.isEmpty(t)) {
                    continue;
                }
                if (t != null && t.equals(category)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // jxw
        return category.equals("com.jxw.online_study") || category.equals("com.jxw.jxwbook") || category.equals("com.jxw.mskt.video")
                || category.equals("com.jxw.singsound") || category.equals("com.jxw.vanhondictionary") || category.equals("com.example.arithmeticformula")
                || category.equals("com.jxw.letterstudynew") || category.equals("com.jxw.bishunguize") || category.equals("com.jxw.learnchinesepinyin")
                || category.equals("com.example.elementcycleapp") || category.equals("com.jxw.studydigital") || category.equals("com.jxw.characterlearning")
                || category.equals("com.lejent.zuoyeshenqi.afanti") || category.equals("com.jxw.englishsoundmark");
    }

    public HashMap getLabels() {
        return labelMap;
    }

    /**
     * Returns false for an empty or uninstalled package, and true if the package is already
     * present (nothing changes) or newly added. New packages are appended at the end with an
     * ExternalEducation handler. The label falls back to the package name when the system gives
     * none.
     */
    public boolean registerNewApp(String packageName, String category) {
        MyLog.d(TAG, "register new app education:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }

        boolean isIn = false;
        for (int i=0; i< packageList.size(); i++) {
            String t = (String)packageList.get(i);
            if (t.equals(packageName)) {
                isIn = true;
                break;
            }
        }
        if (isIn) {
            MyLog.d(TAG, "this package has been registered, " + packageName);
            return true;
        }

        String label = BaseUtils.getApplicationNameByPackageName(context, packageName);
        if (TextUtils.isEmpty(label)) {
            label = packageName;
        }
        EducationApp education = new ExternalEducation().create(context);
        educationMap.put(packageName, education);
        packageList.add(packageName);
        labelMap.put(packageName, label);
        education.setPackageName(packageName);
        education.setCategory(category);

        MyLog.d(TAG, "register new app, " + packageName + ", " + label);
        return true;
    }

    /**
     * Removes the package from all three collections and returns true even if it was never
     * registered. The String argument selects ArrayList.remove(Object), so the entry is removed by
     * equality and not by index.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(TAG, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            educationMap.remove(packageName);
            packageList.remove(packageName);
            labelMap.remove(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
