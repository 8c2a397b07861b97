/*
 * Passes a recognized food-ordering utterance to an external launcher's voice-control service
 * after stripping leading request phrases, and falls back to a spoken unknown-command prompt when
 * the hand-off fails. Because of that fallback, handle always returns true, so the caller treats
 * every command as consumed. openLauncher brings the launcher up directly. If that throws, it
 * chooses between a not-licensed message, an install from AppConfig.snacksAppUrl, or a not-found
 * message.
 */
package app.snacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.AppConfig;

public class MoranSnacksHandler extends SnackHandler {
    private Context context;
    private String tag = "MoranSnacks";

    public MoranSnacksHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean handle(String cmd) {
        if (sendToLauncher(context, cmd)) {
            return true;
        }
        com.sellator.quavador.utils.SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        return true;
    }

    /**
     * Returns false for empty text, a null context or a failed start, which makes handle play the
     * fallback audio.
     */
    private boolean sendToLauncher(Context context, String asrText) {
        if (TextUtils.isEmpty(asrText) || (null == context)) {
            return false;
        }

        // 先把"我要订"、"我想订"、"我要"、"我想"文复制并清除
        String strUpdate = asrText;
        // The longer phrases go first. If 我要 were removed first, 我要订 could no longer match and 订
        // would be left at the front of the text.
        strUpdate = WordsUtils.deleteSpecialWord(strUpdate, "我要订");
        strUpdate = WordsUtils.deleteSpecialWord(strUpdate, "我想订");
        strUpdate = WordsUtils.deleteSpecialWord(strUpdate, "我要");
        strUpdate = WordsUtils.deleteSpecialWord(strUpdate, "我想");

        // When nothing is left after stripping, the launcher is brought to the front. Execution
        // then continues and still sends the empty text to the service.
        if (TextUtils.isEmpty(strUpdate)) {
            openLauncher();
        }

        try {
            Intent intentService = new Intent();

            Bundle bundle = new Bundle();
            bundle.putString("cmd", "asr"); // 主要数据
            bundle.putString("asrText", strUpdate); // 关键数据
            bundle.putBoolean("asrEnd", true); // 关键数据
            bundle.putBoolean("showVUI", false); // 关键数据
            // The target is fixed by explicit package and class name, plus an action string, so no
            // other app can receive this intent.
            intentService.setClassName("net.imoran.main.launcher", "net.imoran.main.launcher.MorVoiceControlService");
            intentService.setAction("net.imoran.action.voicectl");
            intentService.putExtras(bundle);
            intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 26 (Android 8.0), background service starts are restricted, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
        } catch (ActivityNotFoundException ent) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void openLauncher() {
        try {
            // When the launcher is not installed this returns null and startActivity throws, which
            // is how the branch below is reached.
            Intent intent3 = context.getPackageManager().getLaunchIntentForPackage("net.imoran.main.launcher");
            context.startActivity(intent3);
        }catch (Exception e) {
            // Checks the same feature mask that SnackController.executeAsr checks; without it the
            // user hears that the device lacks voice ordering, and nothing is installed.
            if(!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音订餐功能");
                return;
            }

            // A non-empty snacksAppUrl gets a spoken update prompt and an install from that URL;
            // an empty one only speaks that the app was not found.
            String updateUrl = AppConfig.snacksAppUrl;
            if(!TextUtils.isEmpty(updateUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音订餐功能，请根据提示更新安装！");
                com.sellator.quavador.utils.SpeechUtils.startAppInstallByUrl(context, updateUrl);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到语音订餐软件.");
            }
            MyLog.d(tag, "open moran tv fail, no app installed!");
        }
    }
}
