/*
 * Keeps one process-wide registry that maps training app packages to handlers and routes
 * recognized text to them. Apps enter through registerApp, called from outside or from a channel
 * check posted once when the instance is built, and leave through unregisterApp. executeAsr picks
 * a handler for the named package and hands it the text. When no package is named, it falls back
 * to the first installed registered package. A false result tells the caller that no training
 * handler took the text.
 */
package app.training;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainingController {

    private static String TAG = "AITrainingController";
    private static TrainingController instance;

    private Context context;
    /**
     * Maps package to handler. registerApp and unregisterApp keep it in step with
     * registeredPackages and appNames.
     */
    private HashMap handlers;
    /**
     * Insertion order decides which package findInstalledApp picks.
     */
    private ArrayList registeredPackages;
    private TrainingHandler currentHandler;
    private HashMap appNames;

    private TrainingController(Context context) {
        this.context = context;
        this.handlers = new HashMap();
        this.registeredPackages = new ArrayList();
        this.appNames = new HashMap();
        scheduleChannelCheck();
    }

    /**
     * Returns the first registered package that is still installed, or null.
     */
    private String findInstalledApp() {
        String pkg = null;
        if (registeredPackages == null || registeredPackages.isEmpty()) {
            return null;
        }
        for (int i = 0; i < registeredPackages.size(); i++) {
            String packageName = (String) registeredPackages.get(i);
            if (BaseUtils.checkPackageInstalled(context, packageName)) {
                pkg = packageName;
                break;
            }
        }
        MyLog.d(TAG, "got installed:" + pkg);
        return pkg;
    }

    /**
     * Built on the first call; later calls ignore their context argument.
     */
    public static TrainingController getInstance(Context context) {
        if (instance == null) {
            instance = new TrainingController(context);
        }
        return instance;
    }

    /**
     * Empty text gives null. A named package without a handler also gets null, with no fallback.
     * Only an empty name falls back, e.g. ('', '暂停') uses the first installed registered package.
     */
    private TrainingHandler getHandler(String packageName, String asrText) {
        if (TextUtils.isEmpty(asrText)) {
            return null;
        }

        TrainingHandler handler = null;
        try {
            if (!TextUtils.isEmpty(packageName)) {
                handler = (TrainingHandler) this.handlers.get(packageName);
            }
        } catch (Exception ex) {

        }

        if (handler != null) {
            return handler;
        }

        if (TextUtils.isEmpty(asrText)) {
            return null;
        }

        if (TextUtils.isEmpty(packageName)) {
            packageName = findInstalledApp();
        }

        try {
            if (!TextUtils.isEmpty(packageName)) {
                handler = (TrainingHandler) this.handlers.get(packageName);
            }
        } catch (Exception ex) {

        }

        return handler;
    }

    /**
     * new Handler() binds to the calling thread's looper, so registration runs after the
     * constructor returns. On a thread without a looper it throws, and the check is skipped with a
     * printed stack trace.
     */
    private void scheduleChannelCheck() {
        try {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    registerChannelApps();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only for the two configured channel ids, and then registers whichever of two fixed
     * packages is installed.
     */
    private void registerChannelApps() {
        String channel = BaseUtils.getChannelID(context);
        if (AppConfig.trainingChannel.equals(channel) || AppConfig.trainingChannelAlt.equals(channel)) {
            if (BaseUtils.checkPackageInstalled(context, "com.bm001.ehome.tv")) {
                registerApp("com.bm001.ehome.tv");
            }
            if (BaseUtils.checkPackageInstalled(context, "com.mibeto.trainingdemo")) {
                registerApp("com.mibeto.trainingdemo");
            }
        }
    }

    public boolean isRegistered(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (registeredPackages == null) {
            return false;
        }
        try {
            for (int i = 0; i < registeredPackages.size(); i++) {
                String pkg = (String) registeredPackages.get(i);
                if (TextUtils.isEmpty(pkg)) {
                    continue;
                }
                if (pkg.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the handler's result when one is found. Otherwise, a device without the feature bit
     * hears a refusal and gets true, and any other device gets false.
     */
    public boolean executeAsr(String packageName, String text) {
        MyLog.d(TAG, "executeRawAsr:" + text);
        currentHandler = getHandler(packageName, text);
        if (currentHandler != null) {
            // Reached only through the fallback, when no package was named. The one-second sleep
            // blocks the caller while a launched app starts. Factory-built handlers return false
            // from needsLaunch and skip it.
            if (!isRegistered(packageName)) {
                try {
                    if (currentHandler.needsLaunch()) {
                        currentHandler.launchApp();
                        Thread.sleep(1000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return currentHandler.handleText(text);
        }
        // not authorized
        if (!AuthorizeController.getInstance(context).checkFeatures(0x2000000L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音培训功能");
            return true;
        }
        // handle open asr
        return false;
    }

    /**
     * Returns false for an empty or uninstalled package. A duplicate returns true and keeps its
     * existing handler. A new package gets its own handler bound to it, plus its label, or the
     * package name when no label is found.
     */
    public boolean registerApp(String packageName) {
        MyLog.d(TAG, "register new app training:"+packageName);

        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }

        for (int i = 0; i < this.registeredPackages.size(); i++) {
            if (((String) this.registeredPackages.get(i)).equals(packageName)) {
                MyLog.d(TAG, "this package has been registered, " + packageName);
                return true;
            }
        }

        String appName = BaseUtils.getApplicationNameByPackageName(context, packageName);
        if (TextUtils.isEmpty(appName)) {
            appName = packageName;
        }
        TrainingHandler handler = new TrainingHandlerFactory().createHandler(context);

        handlers.put(packageName, handler);
        registeredPackages.add(packageName);
        appNames.put(packageName, appName);
        handler.setPackageName(packageName);
        MyLog.d(TAG, "register new app, " + packageName+", "+appName);

        return true;
    }

    /**
     * Returns true even when the package was not registered. The list removal uses the String
     * overload and drops the first match.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(TAG, "unregister app:"+packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            handlers.remove(packageName);
            registeredPackages.remove(packageName);
            appNames.remove(packageName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
