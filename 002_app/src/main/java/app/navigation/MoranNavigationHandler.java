/*
 * Forwards recognised speech text to an external voice-control service as a finished ASR result,
 * and opens that service's app on request. handleVoiceCommand goes through handleCommand, which
 * plays the unknown-command audio when the service cannot be started. When the app cannot be
 * opened, launchApp checks a licence feature and may offer an install from a configured URL.
 */
package app.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.AppConfig;
import app.karaoke2.MusicUtils;

public class MoranNavigationHandler extends NavigationEngine {
    private String tag = "MoranNavigation";
    private Context context;

    public MoranNavigationHandler(Context context) {
        this.context = context;
    }

    /**
     * Always returns true; a failed start is reported by voice, not to the caller.
     */
    public boolean handleCommand(String text) {
        if (startVoiceService(context, text)) {
            return true;
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(context,
                        "asr.audio.play.unknown");
        }
        return true;
    }


    @Override
    public boolean handleVoiceCommand(String topPkg, String text) {
        return handleCommand(text);
    }

    @Override
    public boolean requiresLaunch() {
        return false;
    }

    @Override
    public void updatePoiResult(String topPkg) {

    }

    /**
     * Returns false for empty text, a null context, or when starting the service throws; returns
     * true once the start call returns.
     */
    private boolean startVoiceService(Context context, String text) {
        if (TextUtils.isEmpty(text) || (context == null)) {
            return false;
        }
        if (TextUtils.isEmpty(text)) {
            launchApp();
        }
        try {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The extras mark the text as a completed ASR result (asrEnd true) and ask for no
            // voice UI (showVUI false), addressed by both class name and action.
            bundle.putString("cmd", "asr");
            bundle.putString("asrText", text);
            bundle.putBoolean("asrEnd", true);
            bundle.putBoolean("showVUI", false);
            intent.setClassName("net.imoran.main.launcher","net.imoran.main.launcher.MorVoiceControlService");
            intent.setAction("net.imoran.action.voicectl");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 26 the service is started with startForegroundService; on older versions,
            // with startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

    @Override
    public void launchApp() {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent it = packageManager.getLaunchIntentForPackage("net.imoran.main.launcher");
            context.startActivity(it);
        } catch (Exception e) {
            // When opening fails, a device without feature bit 33554432 hears an apology and
            // returns here, before the log line.
            AuthorizeController auth = AuthorizeController.getInstance(context);
            if (!auth.checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,该设备未添加语音导航功能");
                return;
            }
            String packageName = AppConfig.navigationUpdateUrl;
            // An install is started only when the configured URL is non-empty and reachable, with
            // 1000 passed to the reachability check. Otherwise only a not-found message is spoken.
            if (!TextUtils.isEmpty(packageName)
                    && MusicUtils.isUrlReachable(packageName, 1000)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉，该设备未找到语音导航功能，请根据提示更新安装！");
                SpeechUtils.startAppInstallByUrl(context, packageName);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,未找到语音导航软件.");
            }
            MyLog.d(tag, "open moran tv fail, no app installed!");
        }
    }
}
