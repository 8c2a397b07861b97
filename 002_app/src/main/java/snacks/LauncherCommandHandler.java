/*
 * Forwards recognized speech text to an external launcher's voice-control service as an "asr"
 * command, and falls back to spoken prompts when that fails. handle calls sendAsrIntent, and if
 * the service cannot be started it plays an "unknown" audio cue. openLauncher starts the launcher
 * app itself. If that throws, it either tells the user the feature is not enabled on this device
 * or offers an install from the configured URL.
 */
package snacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.device.AppConfig;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

public class LauncherCommandHandler extends CommandHandler {
    private Context context;
    private String tag = "MoranSnacks";

    public LauncherCommandHandler(Context context) {
        this.context = context;
    }

    private boolean sendAsrIntent(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // The longer phrases are passed before their shorter prefixes, so "我要订" is tried as a
        // whole before "我要" can match inside it; each call works on the previous result.
        String orderText = WordsUtils.deleteSpecialWord(text, "我要订");
        orderText = WordsUtils.deleteSpecialWord(orderText, "我想订");
        orderText = WordsUtils.deleteSpecialWord(orderText, "我要");
        orderText = WordsUtils.deleteSpecialWord(orderText, "我想");

        if (TextUtils.isEmpty(orderText)) {
            openLauncher();
        }

        try {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "asr");
            bundle.putString("asrText", orderText);
            bundle.putBoolean("asrEnd", true);
            bundle.putBoolean("showVUI", false);
            intent.setClassName("net.imoran.main.launcher", "net.imoran.main.launcher.MorVoiceControlService");
            intent.setAction("net.imoran.action.voicectl");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android O on, an app in the background must use startForegroundService to start
            // a service; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            // A missing target is reported only as false, while any other exception is also
            // printed.
            return false;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean handle(String text) {
        // Both paths return true, so a caller never sees this handler decline a command.
        if (sendAsrIntent(context, text)) {
            return true;
        }

        SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        return true;
    }

    public void openLauncher() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("net.imoran.main.launcher");
            context.startActivity(intent);
        } catch (Exception e) {
            // The install URL is consulted only when the feature check passes; otherwise it speaks
            // and returns without logging.
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音订餐功能");
                return;
            }

            String appURL = AppConfig.snacksAppUrl;
            if (!TextUtils.isEmpty(appURL)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音订餐功能，请根据提示更新安装！");
                SpeechUtils.startAppInstallByUrl(context, appURL);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到语音订餐软件.");
            }
            MyLog.d(tag, "open moran tv fail, no app installed!");
        }
    }
}
