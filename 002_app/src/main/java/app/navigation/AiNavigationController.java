/*
 * Routes recognized voice text to a NavigationEngine chosen by the calling package, falling back
 * to the first installed registered package in priority order. One instance is shared through
 * getInstance, and it keeps the context from the first call. Engine registration is posted to a
 * Handler, so the package lists and engine map stay empty until that task runs on the constructing
 * thread's Looper. executeVoice remembers the engine it picked in currentEngine, and
 * forwardPoiResult later sends search results to that same engine, so results only reach an engine
 * after a voice command has matched one.
 */
package app.navigation;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.scene.TopActivityStack;

public class AiNavigationController {
    private static String logTag = "AINavigationController";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static AiNavigationController instance;
    private Context context;
    /**
     * Packages that own an engine, in the fallback priority order used by findInstalledPackage.
     */
    private ArrayList enginePackages;
    /**
     * Packages accepted by isPackageSupported that have no engine of their own, except the one
     * also added to enginePackages.
     */
    private ArrayList mapAppPackages;
    /**
     * Keys are package names from enginePackages; values are their engines.
     */
    private HashMap enginesByPackage;
    /**
     * Engine picked by the latest executeVoice call, or null when that call found none.
     */
    private NavigationEngine currentEngine;

    /**
     * Returns the first registered engine package that is installed, or null. The order in
     * registerEngines sets the priority, so com.sellator.aimap wins whenever it is installed.
     */
    private String findInstalledPackage() {
        String installedPackage = null;
        if (enginePackages == null || enginePackages.isEmpty()) {
            return installedPackage;
        }
        for (int j = 0; j < enginePackages.size(); j++) {
            String enginePkg = (String) enginePackages.get(j);
            if (BaseUtils.checkPackageInstalled(context, enginePkg)) {
                installedPackage = enginePkg;
                break;
            }
        }
        MyLog.d(logTag, "got installed:" + installedPackage);
        return installedPackage;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static AiNavigationController getInstance(Context context) {
        if (instance == null) {
            instance = new AiNavigationController(context);
        }
        return instance;
    }

    /**
     * The collections are created here so that they are never null, even before the posted
     * registration runs.
     */
    private AiNavigationController(Context context) {
        this.context = context;
        this.enginesByPackage = new HashMap();
        this.enginePackages = new ArrayList();
        this.mapAppPackages = new ArrayList();
        postInit();
    }

    /**
     * Returns the engine registered for the caller's own package if there is one, whether or not
     * it is the preferred installed package; otherwise returns the engine of the first installed
     * registered package. Returns null for empty text.
     */
    private NavigationEngine findEngine(String callingPackageName, String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            return null;
        }
        NavigationEngine engine = null;
        try {
            if (!TextUtils.isEmpty(callingPackageName)) {
                engine = (NavigationEngine) enginesByPackage.get(callingPackageName);
            }

        } catch (Exception e) {
        }
        if (engine != null) {
            return engine;
        }
        if (TextUtils.isEmpty(inputText)) {
            return null;
        }
        // Example: a caller from mapAppPackages has no entry in enginesByPackage, so the engine is
        // taken from the highest-priority installed package instead.
        String installedPkg = findInstalledPackage();
        try {
            if (!TextUtils.isEmpty(installedPkg)) {
                engine = (NavigationEngine) enginesByPackage.get(installedPkg);
            }
        } catch (Exception e) {
            engine = null;
        }
        return engine;
    }

    /**
     * Order sets fallback priority: the first engine package always, then two optional ones, then
     * the package that also appears in mapAppPackages.
     */
    private void registerEngines() {
        mapAppPackages.add("com.autonavi.amapauto");
        mapAppPackages.add("com.autonavi.minimap");
        mapAppPackages.add("com.baidu.BaiduMap");
        mapAppPackages.add("com.tencent.map");
        mapAppPackages.add("com.google.android.apps.maps");

        NavigationEngine voiceMapEngine = new MibetoMapNavigationFactory().createHandler(context);
        this.enginesByPackage.put("com.sellator.aimap", voiceMapEngine);
        this.enginePackages.add("com.sellator.aimap");

        // These two engines are registered only when their package is installed at registration
        // time, so installing one later needs a new process.
        if (BaseUtils.checkPackageInstalled(context, "net.imoran.main.launcher")) {
            NavigationEngine launcherEngine = new MoranNavigationFactory().createHandler(context);
            this.enginesByPackage.put("net.imoran.main.launcher", launcherEngine);
            this.enginePackages.add("net.imoran.main.launcher");
        }
        if (BaseUtils.checkPackageInstalled(context, "com.zhilianmao.tvmall")) {
            NavigationEngine tvMallEngine = new ShijieboxNavigationFactory().createHandler(context);
            this.enginesByPackage.put("com.zhilianmao.tvmall", tvMallEngine);
            this.enginePackages.add("com.zhilianmao.tvmall");
        }

        NavigationEngine autoMapEngine = new GaodeAutoMapNavigationFactory().createEngine(context);
        this.enginesByPackage.put("com.autonavi.amapauto", autoMapEngine);
        this.enginePackages.add("com.autonavi.amapauto");
    }

    /**
     * The Handler is bound to the calling thread's Looper; without one the constructor throws, the
     * exception is printed, and no engines are ever registered.
     */
    private void postInit() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AiNavigationController.this.registerEngines();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the caller is in either package list, or in one special case checked after both
     * lists. Before registration has run, both lists are empty and only that special case can
     * return true.
     */
    public boolean isPackageSupported(Context context, String callerPackage) {
        if (TextUtils.isEmpty(callerPackage)) {
            return false;
        }
        if (this.enginePackages == null) {
            return false;
        }

        try {
            for (int i = 0; i < this.enginePackages.size(); i++) {
                String pkg = (String) this.enginePackages.get(i);
                if (!TextUtils.isEmpty(pkg) && pkg.equals(callerPackage)) {
                    return true;
                }
            }
            for (int i = 0; i < this.mapAppPackages.size(); i++) {
                String pkg = (String) this.mapAppPackages.get(i);
                if (!TextUtils.isEmpty(pkg) && pkg.equals(callerPackage)) {
                    return true;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        // This caller is accepted only while the top activity class name contains one of two
        // screens, read through the given context.
        if (callerPackage.equals("com.shijiebox.tv")) {
            String topClass = TopActivityStack.getInstance().getValidTop(context);
            if (!TextUtils.isEmpty(topClass) && (topClass.contains("com.shijiebox.tv.ui.andr.installActive.GoodsListActivity") ||
                    topClass.contains("com.shijiebox.tv.ui.andr.widgets.CustomLoading"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the engine's own result, or false after a spoken apology when no engine matches.
     */
    public boolean executeVoice(String callerPackage, String inputText) {
        MyLog.d(logTag, "executeRawAsr:" + inputText);
        currentEngine = findEngine(callerPackage, inputText);
        if (currentEngine != null) {
            try {
                // Launching first and waiting one second on the calling thread gives the target
                // app time to start before the command is sent; a launch failure is printed and
                // the command is still sent.
                if (currentEngine.requiresLaunch()) {
                    currentEngine.launchApp();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return currentEngine.handleVoiceCommand(callerPackage, inputText);
        }
        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音导航功能");
        return false;
    }

    /**
     * Always returns true; results are dropped when no engine was picked.
     */
    public boolean forwardPoiResult(String poiInfo) {
        if (this.currentEngine != null) {
            this.currentEngine.updatePoiResult(poiInfo);
        }
        return true;
    }
}
