/*
 * Routes recognized speech text to a VoiceHandler chosen by package name. When the given package
 * has no handler, it falls back to the first registered package that is installed. When neither
 * yields one, it speaks a not-available message or starts an install. The single instance
 * registers its only handler asynchronously: the constructor posts registration to a Handler on
 * the constructing thread's Looper. Calls processed before that message runs find an empty map and
 * get no handler.
 */
package app.ticket2;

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

public class AiTicketController {
    private static AiTicketController instance;
    private Context context;
    private static String TAG = "AITicketController";
    /**
     * packageNames keeps registration order, which decides the fallback in findInstalledPackage;
     * handlerMap maps each package name to its handler.
     */
    private ArrayList packageNames;
    private VoiceHandler currentHandler;
    private HashMap handlerMap;

    public static AiTicketController getInstance(Context context) {
        if (instance == null) {
            instance = new AiTicketController(context);
        }

        return instance;
    }

    /**
     * Empty text always yields null. Otherwise the handler registered for packageName wins;
     * without one, the first installed entry of packageNames is looked up instead, and the result
     * can still be null.
     */
    private VoiceHandler resolveHandler(String packageName, String text) {
        VoiceHandler handler = null;
        if (TextUtils.isEmpty(text)) {
            return null;
        } else {
            try {
                if (!TextUtils.isEmpty(packageName)) {
                    handler = (VoiceHandler) handlerMap.get(packageName);
                }
            } catch (Exception e) {
            }
            if (handler != null) return handler;

            if (TextUtils.isEmpty(text)) {
                return null;
            } else {
                // fall back to the first registered app that is installed
                packageName = findInstalledPackage();

                try {
                    if (!TextUtils.isEmpty(packageName)) {
                        handler = (VoiceHandler) handlerMap.get(packageName);
                    }
                } catch (Exception e) {
                }

                return handler;
            }
        }
    }

    private AiTicketController(Context context) {
        this.context = context;
        this.handlerMap = new HashMap();
        this.packageNames = new ArrayList();
        this.scheduleInit();
    }

    public boolean executeRawAsr(String packageName, String text) {
        MyLog.d(TAG, "executeRawAsr:" + text);
        VoiceHandler handler = resolveHandler(packageName, text);
        // Overwritten on every call, with null when no handler was found.
        this.currentHandler = handler;
        if (handler != null) return handler.handleText(text);

        // True means the request was answered: by the handler, by the spoken message when this
        // feature flag is absent, or by starting an install from AppConfig.APP_INSTALL_URL. False
        // is returned only when there is no handler, the feature is enabled, and no install URL is
        // set.
        if (!AuthorizeController.getInstance(this.context).checkFeatures(33554432L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音订餐功能");
            return true;
        }

        String installUrl = AppConfig.APP_INSTALL_URL;
        if (!TextUtils.isEmpty(installUrl)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加语音订餐功能！");
            SpeechUtils.startAppInstallByUrl(this.context, installUrl);
            return true;
        }

        return false;
    }

    private void scheduleInit() {
        try {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    AiTicketController.this.registerLauncherHandler();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerLauncherHandler() {
        VoiceHandler handler = (new HandlerFactory()).createHandler(this.context);
        this.handlerMap.put("net.imoran.main.launcher", handler);
        this.packageNames.add("net.imoran.main.launcher");
    }

    private String findInstalledPackage() {
        String installed = null;
        if (this.packageNames != null && !this.packageNames.isEmpty()) {
            // Stops at the first installed package, so earlier registrations take precedence.
            for (int i = 0; i < this.packageNames.size(); ++i) {
                String packageName = (String) this.packageNames.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, packageName)) {
                    installed = packageName;
                    break;
                }
            }

            MyLog.d(TAG, "got installed:" + installed);
        }

        return installed;
    }
}
