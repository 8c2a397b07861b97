/*
 * Routes voice food-ordering requests to a SnackHandler. A handler is looked up first by command
 * path and otherwise by the first registered package that is installed, and executeAsr hands the
 * recognized text to it. The singleton is created lazily by getInstance. Handler registration is
 * deferred by posting to a Handler on the constructing thread, so until that message runs the maps
 * are empty and every request takes the no-handler path. That path checks a licence feature mask,
 * then either starts an install from AppConfig.snacksAppUrl or speaks an apology.
 */
package app.snacks;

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

public class SnackController {
    private static String TAG = "AISnacksController";
    private static SnackController instance = null;
    private Context context;

    /**
     * handlers maps a key (a command path or a package name) to its SnackHandler. handlerPackages
     * keeps package names in registration order, so findInstalledPackage prefers the earliest one
     * registered.
     */
    private HashMap handlers;
    private ArrayList handlerPackages;
    private SnackHandler currentHandler;

    private SnackController(Context context) {
        this.context = context;
        handlers = new HashMap();
        handlerPackages = new ArrayList();
        scheduleInit();
    }

    /**
     * Returns the first registered package that is installed, or null when none is installed or
     * nothing has been registered yet.
     */
    private String findInstalledPackage(){
        String installed = null;

        if (handlerPackages == null || handlerPackages.isEmpty()) {
            return installed;
        }

        for (int i = 0; i < handlerPackages.size(); i++) {
            String pkgName = (String) handlerPackages.get(i);
            if (BaseUtils.checkPackageInstalled(context, pkgName)) {
                installed = pkgName;
                break;
            }
        }
        MyLog.d(TAG,"got installed:" + installed);

        return installed;
    }

    /**
     * The first caller's Context is kept for the life of the process; later calls ignore their
     * argument.
     */
    public static SnackController getInstance(Context context) {
        if (instance == null) {
            instance = new SnackController(context);
        }

        return instance;
    }

    /**
     * Returns null for empty asrJson before any lookup. A cmdPath that is not a key yields null
     * from the map and falls through to the installed-package lookup. For example, with only the
     * launcher registered and installed, any cmdPath resolves to the launcher's handler.
     */
    private SnackHandler findHandler(String cmdPath, String asrJson) {
        if (TextUtils.isEmpty(asrJson)) {
            return null;
        }

        SnackHandler handler = null;
        try {
            if (!TextUtils.isEmpty(cmdPath)) {
                handler = (SnackHandler) handlers.get(cmdPath);
            }
        } catch (Exception e) {
            handler = null;
        }

        if (handler != null) {
            return handler;
        }

        if (TextUtils.isEmpty(asrJson)) {
            return null;
        }

        String installedPkg = findInstalledPackage();
        try {
            // fall back to the handler of an installed snacks app
            if (!TextUtils.isEmpty(installedPkg)) {
                handler = (SnackHandler) handlers.get(installedPkg);
            }
        } catch (Exception e) {
        }

        return handler;
    }

    /**
     * Stores the factory's handler under the launcher package name and also appends that name to
     * handlerPackages, so the installed-package fallback can find it.
     */
    private void registerLauncherHandler() {
        SnackHandlerFactory factory = new SnackHandlerFactory();
        SnackHandler handler = factory.createHandler(context);
        handlers.put("net.imoran.main.launcher", handler);

        handlerPackages.add("net.imoran.main.launcher");
    }

    /**
     * On a thread without a Looper, new Handler() throws; the exception is printed and no handler
     * is ever registered.
     */
    private void scheduleInit() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    callRegisterLauncher(SnackController.this);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the handler returns. Without a handler, it returns true after speaking the
     * not-licensed message or starting an install, and false only when the feature is licensed but
     * no install URL is configured.
     */
    public boolean executeAsr(String cmdPath, String asrJson) {
        MyLog.d(TAG,"executeRawAsr:" + asrJson);
        currentHandler = findHandler(cmdPath, asrJson);
        if (currentHandler != null) {
            return currentHandler.handle( asrJson);
        }

        if(!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音订餐功能");
            return true;
        }

        String updateUrl = AppConfig.snacksAppUrl;
        if(!TextUtils.isEmpty(updateUrl)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未添加语音订餐功能！");
            com.sellator.quavador.utils.SpeechUtils.startAppInstallByUrl(context, updateUrl);
            return true;
        }
        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音订餐功能");
        return false;
    }

    /**
     * Static bridge through which the posted Runnable runs registration on the given instance once
     * the message is handled.
     */
    static void callRegisterLauncher( SnackController ins) {
        ins.registerLauncherHandler();
    }
}
