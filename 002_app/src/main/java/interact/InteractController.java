/*
 * Routes recognized speech text through a chain of handlers and reports whether any took it. In
 * order it tries the share command manager (only when a given package is installed), the ASR and
 * key command controllers, app-opening phrases, and exit phrases. Anything left with three or more
 * characters is handed to InteractService. The first handler that returns true ends the chain. The
 * controller is a lazily created singleton that keeps the context it was first given.
 */
package interact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.interact.InteractService;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import app.voice.KeyCommandController;
import voice.AsrCommandController;
import share.ShareCommandManager;

public class InteractController {
    private static String TAG = "InteractController";
    private static InteractController instance = null;
    private Context context;
    private String customerId = null;

    /**
     * The customer id falls back to the channel ID when the customer controller returns an empty
     * value.
     */
    private InteractController(Context context) {
        this.context = context;
        customerId = CustomerController.getInstance(context).getCustomerId();
        if (TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(this.context);
        }
    }

    /**
     * Only the first call's context is kept; later contexts are ignored.
     */
    public static InteractController getInstance(Context context) {
        if (instance == null) {
            instance = new InteractController(context);
        }
        return instance;
    }


    /**
     * The query travels to the service in a Bundle under the key "asr.interact.query".
     */
    public static void startInteractService(Context context, String query) {
        Intent intent = new Intent(context, InteractService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.interact.query", query);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    /**
     * An open verb plus a target keyword is needed; for screen mirroring, three packages are tried
     * in turn and any success returns true. "打开浏览器" without Chrome installed falls through to the
     * 播放 check and returns false.
     */
    private boolean handleOpenCommand(String text) {
        boolean opened = false;
        if (text.contains("打开") || text.contains("OPEN") || text.contains("启动") || text.contains("启用")) {
            if (text.contains("投屏") || text.contains("同屏")) {
                opened = BaseUtils.openAppPure(context, "com.ecloud.eshare.server", null);
                if (!opened) {
                    opened = BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw", null);
                    if (!opened) {
                        opened = BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw.new", null);
                        if (!opened) {
                            return false;
                        }
                    }
                }
                return true;
            } else if (text.contains("太极")) {
                opened = BaseUtils.openAppPure(context, "com.hanlang.taijitv", null);
                return opened;
            } else if (text.contains("浏览器")) {
                boolean hasChrome = BaseUtils.checkPackageInstalled(context, "com.android.chrome");
                if (hasChrome) {
                    opened = BaseUtils.openAppPure(context, "com.android.chrome", null);
                    return opened;
                }
            }
        }


        // Any text containing 播放 is answered with a spoken prompt and counted as handled, even
        // when it had no open verb.
        if (text.contains("播放")) {
            String prompt = "您还是直接告诉我是要看电影、还是听音乐吧?";
            SpeechUtils.showInteractDisplay(context, text, prompt);
            SpeechUtils.sendAudioTextToSynthesizerService(context, prompt);
            return true;
        }
        return opened;
    }

    /**
     * AsrCommandController is asked first; KeyCommandController only sees text the first one
     * refused.
     */
    private boolean handleLocalCommand(String text) {
        if (AsrCommandController.getInstance(context).handleAsr(text)) {

            return true;
        }
        if (KeyCommandController.getInstance(context).handleAsrText(text)) {
            return true;
        }
        return false;
    }

    public boolean handleRecognizedText(String text) {
        MyLog.d(TAG, "asr " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Because of short-circuit evaluation, handleCommand is not called at all unless the
        // package is installed.
        if (BaseUtils.checkPackageInstalled(context, "com.mibeto.aidldemo") &&
                ShareCommandManager.getInstance(context).handleCommand(text)) {
            return true;
        } else if (handleLocalCommand(text)) {
            return true;
        } else if (handleOpenCommand(text)) {
            return true;
        } else if (text.equals("退出") || text.equals("关闭") || text.equals("结束")) {
                // Only the exact words are matched here; longer phrases go to the next branch.
                SpeechUtils.cancelInteractService(context, true);
            return true;
        } else if ((text.startsWith("退出") || text.startsWith("关闭") || text.startsWith("结束"))
                && (text.endsWith("模式") || text.endsWith("对话"))) {
            // Phrases such as "退出模式" or "结束对话" also end the service.
            SpeechUtils.cancelInteractService(context, true);

            return true;
        } else {
            // Text that is too short is refused, so a two-character "你好" returns false.
            if (text.length() < 3) {
                return false;
            }
            if (text.equals("我不知道")) {
                return false;
            }
            // All remaining text is forwarded to the service and counted as handled.
            InteractController.startInteractService(context, text);
            return true;
        }
    }

}
