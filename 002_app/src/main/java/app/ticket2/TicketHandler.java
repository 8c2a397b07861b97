/*
 * Voice handler that strips leading request phrases from recognized text and forwards the text to
 * a voice-control service in another package by an explicit service intent. It plays an audio
 * prompt when sending fails. If no text is left, it also tries to open that package's launcher
 * activity. If that launch fails, it speaks a not-available message and may start an install.
 */
package app.ticket2;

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

public class TicketHandler extends VoiceHandler {
    private Context context;
    private String tag = "MoranTicket";

    public TicketHandler(Context context) {
        this.context = context;
    }

    private boolean sendAsrIntent(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        } else if (context == null) {
            return false;
        } else {
            // The three-character phrases are removed before the two-character phrases they begin
            // with.
            text = WordsUtils.deleteSpecialWord(text, "我要订");
            text = WordsUtils.deleteSpecialWord(text, "我想订");
            text = WordsUtils.deleteSpecialWord(text, "我要");
            text = WordsUtils.deleteSpecialWord(text, "我想");
            // Launching does not end the method; the service intent below is still sent, carrying
            // the empty text.
            if (TextUtils.isEmpty(text)) this.launchTicketApp();

            try {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "asr");
                bundle.putString("asrText", text);
                bundle.putBoolean("asrEnd", true);
                bundle.putBoolean("showVUI", false);
                // Explicit component plus action; the extras carry the command "asr", the text,
                // asrEnd true and showVUI false.
                intent.setClassName("net.imoran.main.launcher", "net.imoran.main.launcher.MorVoiceControlService");
                intent.setAction("net.imoran.action.voicectl");
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // From API 26, background apps may not start services with startService, so
                // startForegroundService is used there, and the target service must then call
                // startForeground promptly.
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
        }
    }

    @Override
    public boolean handleText(String text) {
        // Always returns true: if the intent could not be sent, an audio prompt is played so the
        // request still counts as answered.
        if (sendAsrIntent(this.context, text)) {
            return true;
        }
        SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
        return true;
    }

    public void launchTicketApp() {
        try {
            // If the package is not installed, getLaunchIntentForPackage returns null and
            // startActivity throws; every start failure lands in the catch and is handled the same
            // way.
            Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage("net.imoran.main.launcher");
            this.context.startActivity(launchIntent);
        } catch (Exception e) {
            // Same order as in AiTicketController.executeRawAsr: feature flag first, then install
            // URL, then a plain spoken apology.
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音订票功能");
                return;
            }
            
            String installUrl = AppConfig.APP_INSTALL_URL;
            if (!TextUtils.isEmpty(installUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到语音订票功能，请根据提示更新安装！");
                SpeechUtils.startAppInstallByUrl(this.context, installUrl);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到语音订票软件.");
            }
            MyLog.d(this.tag, "open moran tv fail, no app installed!");
        }

    }
}
