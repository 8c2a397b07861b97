/*
 * Forwards recognised navigation text to an external voice-control service through an explicit
 * service Intent. When that app cannot be launched, it speaks a fallback message or starts an
 * update install. NavigationController calls handleAsr, which goes through sendAsrText to
 * launchVoiceControl. Because shouldPauseRecorder returns false, the controller never opens the
 * app before handing the text over.
 */
package navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.AppConfig;

public class MoranNavigationProvider extends NavigationProvider {
    private Context context2;
    private String tag = "MoranNavigation";

    public MoranNavigationProvider(Context context) {
        this.context2 = context;
    }

    /**
     * Returns false for empty text, for a null context, or for any exception while starting the
     * service; true means only that the start call returned without throwing.
     */
    private boolean launchVoiceControl(Context context, String text) {
        if (!TextUtils.isEmpty(text) && context != null) {
            if (TextUtils.isEmpty(text)) {
                this.openMoranApp();
            }

            try {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "asr");
                bundle.putString("asrText", text);
                bundle.putBoolean("asrEnd", true);
                bundle.putBoolean("showVUI", false);
                intent.setClassName("net.imoran.main.launcher", "net.imoran.main.launcher.MorVoiceControlService");
                intent.setAction("net.imoran.action.voicectl");
                intent.putExtras(bundle);
                intent.addFlags(335544320);
                // From API 26 a service started from the background must use
                // startForegroundService, so the call is chosen by SDK level.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean handleAsr(String packageName, String asrText) {
        return this.sendAsrText(asrText);
    }

    @Override
    public boolean shouldPauseRecorder() {
        return false;
    }

    @Override
    public void onAsrText(String text) {
    }

    @Override
    public void openMoranApp() {
        try {
            // Any failure to launch, including a missing launch intent, goes to the catch block,
            // which chooses one spoken reply. A failed feature check gets the not-enabled reply;
            // when AppConfig holds an update URL, an install prompt is spoken and the download
            // starts; otherwise the not-found reply is spoken.
            Intent launchIntent = this.context2.getPackageManager().getLaunchIntentForPackage("net.imoran.main.launcher");
            this.context2.startActivity(launchIntent);
        } catch (Exception e) {
            if (!AuthorizeController.getInstance(this.context2).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context2, "抱歉,该设备未添加语音导航功能");
                return;
            }

            String updateUrl = AppConfig.navigationUpdateUrl;
            if (!TextUtils.isEmpty(updateUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context2, "抱歉，该设备未找到语音导航功能，请根据提示更新安装！");
                SpeechUtils.startAppInstallByUrl(this.context2, updateUrl);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context2, "抱歉,未找到语音导航软件.");
            }

            MyLog.d(this.tag, "open moran tv fail, no app installed!");
        }

    }

    /**
     * Always returns true: when launching fails, the unknown-command audio cue is played instead,
     * so callers treat the text as handled either way.
     */
    public boolean sendAsrText(String text) {
        if (this.launchVoiceControl(this.context2, text)) {
            return true;
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(this.context2, "asr.audio.play.unknown");
            return true;
        }
    }
}
