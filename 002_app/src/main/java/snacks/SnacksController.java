/*
 * Routes recognized food-ordering speech text to a registered CommandHandler. One shared instance
 * keeps a map from package name to handler and an ordered list of candidate packages, and a task
 * posted from the constructor fills both. executeAsr asks findHandler for a handler, first by the
 * caller's package and then by the first installed candidate. When neither is found it speaks a
 * feature-unavailable prompt and may start an install.
 */
package snacks;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.device.AppConfig;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SnacksController {
    private static String logTag = "AISnacksController";
    private static SnacksController instance;
    private Context context;
    private HashMap handlers;
    private ArrayList candidatePackages;
    private CommandHandler currentHandler;

    private SnacksController(Context context) {
        this.context = context;
        handlers = new HashMap();
        candidatePackages = new ArrayList();
        // Registration is deferred through a posted task, so until that task runs both collections
        // are empty and executeAsr takes the fallback path.
        scheduleRegistration();
    }

    static void registerHandlers(SnacksController controller) {
        controller.registerLauncherHandler();
    }

    /**
     * Returns the first installed package in candidatePackages order, or null when none is
     * installed or the list is empty; the log line is written only for a non-empty list.
     */
    private String findInstalledPackage() {
        String installedPackageName = null;
        if (candidatePackages != null && !candidatePackages.isEmpty()) {
            for (int i = 0; i < candidatePackages.size(); i++) {
                String packageName = (String) candidatePackages.get(i);
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    installedPackageName = packageName;
                    break;
                }
            }
            MyLog.d(logTag, new StringBuilder().append("got installed:").append(installedPackageName).toString());
        }
        return installedPackageName;
    }

    public static SnacksController getInstance(Context context) {
        if (instance == null) {
            instance = new SnacksController(context);
        }
        return instance;
    }

    /**
     * Example: with the launcher registered, a caller package of "net.imoran.main.launcher" is
     * found directly. An empty or unknown caller falls back to scanning candidates, which yields
     * the same handler only if the launcher is installed, and null otherwise.
     */
    private CommandHandler findHandler(String callerPackage, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        CommandHandler commandHandler = null;
        try {
            if (!TextUtils.isEmpty(callerPackage)) {
                commandHandler = (CommandHandler) handlers.get(callerPackage);
            }
        } catch (Exception e) {
        }

        if (commandHandler != null) {
            return commandHandler;
        }
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String packageName = findInstalledPackage();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                commandHandler = (CommandHandler) handlers.get(packageName);
            } catch (Exception e2) {
            }
        }
        return commandHandler;
    }

    private void registerLauncherHandler() {
        CommandHandler commandHandler = new CommandHandlerFactory().createHandler(context);
        handlers.put("net.imoran.main.launcher", commandHandler);
        // The order of additions to candidatePackages decides which installed package
        // findInstalledPackage prefers.
        candidatePackages.add("net.imoran.main.launcher");
    }

    private void scheduleRegistration() {
        try {
            // new Handler() binds to the calling thread's Looper; on a thread without one it
            // throws, the exception is printed, and no handler is ever registered.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    SnacksController.registerHandlers(SnacksController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean executeAsr(String callerPackage, String text) {
        MyLog.d(logTag, new StringBuilder().append("executeRawAsr:").append(text).toString());

        CommandHandler commandHandler = findHandler(callerPackage, text);
        currentHandler = commandHandler;
        if (commandHandler != null) {
            return commandHandler.handle(text);
        }

        // Returns true after the not-enabled prompt or after starting an install. It returns false
        // only when no handler exists, the feature is enabled and no install URL is set.
        if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音订餐功能");
            return true;
        }

        String appURL = AppConfig.snacksAppUrl;
        if (!TextUtils.isEmpty(appURL)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未添加语音订餐功能！");
            SpeechUtils.startAppInstallByUrl(context, appURL);
            return true;
        }

        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音订餐功能");
        return false;
    }
}
