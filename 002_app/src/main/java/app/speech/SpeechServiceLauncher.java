/*
 * Static helpers that turn speech requests into Intents for the recognition and synthesis
 * services. Each builds a Bundle under a fixed "asr.*" key, attaches it and calls startService, so
 * every request reaches its service as a start command. Every method locks the class, so calls
 * from several threads are issued one at a time. Errors are printed and swallowed everywhere
 * except startWakeup.
 */
package app.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.device.AppConfig;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.sylelin.AsrRecogService;
import com.sellator.quavador.sylelin.SpeechSynthesizerService;

public abstract class SpeechServiceLauncher {
    public static int defaultFlag = 1;

    public static synchronized void stopRecogService(Context context) {
        try {
            Intent intent = new Intent(context, AsrRecogService.class);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the caller's bundle unchanged, so the caller chooses every key, unlike the helpers
     * below, which build their own bundle.
     */
    public static synchronized void startRecogService(Context context, Bundle bundle) {
        try {
            Intent intent = new Intent(context, AsrRecogService.class);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void startRecogAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, AsrRecogService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.action", action);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startRecogAction, but also sends an int language code under "asr.lang" next to the
     * action.
     */
    public static synchronized void startRecogWithLang(Context context, String action, int lang) {
        try {
            Intent intent = new Intent(context, AsrRecogService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.action", action);
            bundle.putInt("asr.lang", lang);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sendAudioAction, playAudio, speakText and playAudioUrl all target the synthesizer service
     * and differ only in the bundle key the string is sent under: an action, a file path, text to
     * speak or a URL.
     */
    public static synchronized void sendAudioAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio", action);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the wakeup service only when the channel ID equals AppConfig.channelKws; an empty or
     * different channel just logs. The service is named by a class-name string, and this method
     * has no try block, so startService failures reach the caller.
     */
    public static synchronized void startWakeup(Context context, String action) {
        String channelId = BaseUtils.getChannelID(context);
        if (TextUtils.isEmpty(channelId) || !channelId.equals(AppConfig.channelKws)) {
            MyLog.e("SYLELIN", "wakeup service has been disable!!!");
        } else {
            Intent intent = new Intent();
            intent.setClassName(context, "com.sellator.quavador.baidu.BaiduAsrWakeUpService");
            Bundle bundle = new Bundle();
            bundle.putString("asr.wakeup", action);
            intent.putExtras(bundle);
            context.startService(intent);
        }
    }

    public static synchronized void playAudio(Context context, String path) {
        try {
            Intent intent = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.play", path);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void speakText(Context context, String text, String lang) {
        try {
            Intent intent = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.text", text);
            // Leaves the language key out entirely when lang is null or empty, rather than sending
            // an empty value.
            if (!TextUtils.isEmpty(lang)) {
                bundle.putString("asr.audio.text.language", lang);
            }
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void playAudioUrl(Context context, String path) {
        try {
            Intent intent = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.url", path);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the action, voice source, wakeup type and delay into one request. Here "asr.wakeup"
     * carries an int to the recognition service, whereas startWakeup sends a String under the same
     * key to a different service.
     */
    public static synchronized void startRecordingWithDelay(Context context, String action, String voiceSource, int wakeupType, long delay) {
        try {
            Intent intent = new Intent(context, AsrRecogService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.action", action);
            bundle.putString("asr.voice.input.source", voiceSource);
            bundle.putInt("asr.wakeup", wakeupType);
            bundle.putLong("asr.deylay.recording", delay);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
