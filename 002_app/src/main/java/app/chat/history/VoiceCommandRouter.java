/*
 * Routes a recognized speech text to the first handler that claims it and reports whether any did.
 * The order is: an external app matcher, used only when a certain package is installed; the local
 * app and skill matchers; hard-coded open-app and play phrases; exit phrases that end the
 * interactive service; and finally the interactive service itself for the remaining text. One
 * shared instance keeps the context and a customer id that falls back to the channel id when
 * empty.
 */
package app.chat.history;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import interact.InteractController;

import external.ExternalAppMatcher;
import matcher.LocalAppMatcher;
import matcher.LocalSkillMatcher;

public class VoiceCommandRouter {
    private Context context;
    private static String TAG = "InteractController";
    private static VoiceCommandRouter instance;
    private String customerId;

    private VoiceCommandRouter(Context context) {
        this.context = context;

        customerId = CustomerController.getInstance(context).getCustomerId();
        if (TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(this.context);
        }
    }

    /**
     * Creates the shared instance on first use; later calls reuse it and ignore their context
     * argument.
     */
    public static VoiceCommandRouter getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceCommandRouter(context);
        }
        return instance;
    }

    /**
     * Returns true only when an app was opened or the play prompt was spoken. For an open-type
     * phrase that mentions screen casting, three packages are tried in order and the first that
     * opens wins. A browser request opens Chrome only if it is installed; otherwise control falls
     * through to the play check.
     */
    private boolean handleAppCommand(String text) {
        if (text.contains("打开") || text.contains("OPEN") || text.contains("启动") ||
                text.contains("启用")) {
            if (text.contains("投屏") || text.contains("同屏")) {
                if (BaseUtils.openAppPure(context, "com.ecloud.eshare.server", null)) {
                    return true;
                }
                if (BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw", null)) {
                    return true;
                }
                if (BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw.new", null)) {
                    return true;
                }
                return false;
            } else if (text.contains("太极")) {
                return BaseUtils.openAppPure(context, "com.hanlang.taijitv", null);
            } else if (text.contains("浏览器")) {
                if (BaseUtils.checkPackageInstalled(context, "com.android.chrome")) {
                    return BaseUtils.openAppPure(context,
                            "com.android.chrome", null);
                }
            }
        }
        // Any text containing the play word, with or without an open word, is answered on screen
        // and by voice with a question asking whether to watch a movie or listen to music, and
        // counts as handled.
        if (text.contains("播放")) {
            SpeechUtils.showInteractDisplay(context, text,
                    "您还是直接告诉我是要看电影、还是听音乐吧?");
            SpeechUtils.sendAudioTextToSynthesizerService(context,
                    "您还是直接告诉我是要看电影、还是听音乐吧?");
            return true;
        }
        return false;
    }

    /**
     * App matching runs before skill matching, and the first match wins.
     */
    private boolean matchLocalCommand(String text) {
        if (LocalAppMatcher.getInstance(context).match(text)) {
            return true;
        }
        if (LocalSkillMatcher.getInstance(context).match(text)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when nothing claimed the text, so the caller can treat it as unhandled;
     * returns true otherwise.
     */
    public boolean onAsrResult(String text) {
        MyLog.d(TAG, "asr " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (BaseUtils.checkPackageInstalled(context, "com.mibeto.aidldemo")) {
            if (ExternalAppMatcher.getInstance(context).match(text)) {
                return true;
            }
        }

        if (matchLocalCommand(text)) {
            return true;
        }

        if (handleAppCommand(text)) {
            return true;
        }

        // The bare exit words end the interactive service. So do longer phrases that start with an
        // exit word and end with the word for mode or dialog, for example "关闭对话".
        if (text.equals("退出") || text.equals("关闭") || text.equals("结束")) {
            SpeechUtils.cancelInteractService(context, true);
            return true;
        } else if ((text.startsWith("退出") || text.startsWith("关闭") || text.startsWith("结束"))
                && (text.endsWith("模式") || text.endsWith("对话"))) {
            SpeechUtils.cancelInteractService(context, true);
            return true;
        }

        if (text.length() < 3) {
            return false;
        }
        if (text.equals("我不知道")) {
            return false;
        }

        InteractController.startInteractService(context, text);
        return true;
    }
}
