/*
 * Builds intents that drive two speech services from anywhere in the app. Recognition requests go
 * to AsrRecogService, and playback or text-to-speech requests go to SpeechSynthesizerService, each
 * carrying its command under an asr.* extra key. Every method is a synchronized static, so calls
 * from different threads are serialized on the class object. Every call is a fresh startService,
 * so each command reaches a service as a new start intent rather than through a binding. The
 * wake-up service is started only on builds whose channel ID matches the keyword-spotting channel.
 */
package app.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.sylelin.AsrRecogService;
import com.sellator.quavador.sylelin.SpeechSynthesizerService;

import app.device.AppConfig;

public abstract class AsrServiceHelper {
    public static int serviceState = 1;

    /**
     * Stops the recognition service outright; any exception is printed and swallowed, so the
     * caller gets no sign that the stop failed.
     */
    public synchronized static void stopAsrService(Context context) {
        try {
            //stop ASR service
            Intent service = new Intent(context, AsrRecogService.class);
            context.stopService(service);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a bundle built by the caller, merging all its keys into the start intent, for
     * requests the single-key helpers below do not cover.
     */
    public synchronized static void startAsrService(Context context, Bundle bundle) {
        try {
            //start AsrRecogService
            Intent service = new Intent(context, AsrRecogService.class);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static void startAsrAction(Context context, String action) {
        try {
            //start AsrRecogService
            Intent service = new Intent(context, AsrRecogService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.action", action);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startAsrAction, but also passes the locale string under asr.lang.locale in the same
     * start intent.
     */
    public synchronized static void startAsrActionWithLocale(Context context, String action, String locale) {
        try {
            //start AsrRecogService
            Intent service = new Intent(context, AsrRecogService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.action", action);
            bundle.putString("asr.lang.locale", locale);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the asr prefix, this targets the synthesizer service, not the recognizer; the action
     * string travels under asr.audio.
     */
    public synchronized static void sendAudioAction(Context context, String action) {
        try {
            // start SpeechSynthesizerService
            Intent service = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio", action);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null channel ID, or any channel other than AppConfig.channelKws, only logs an
     * error. The service is addressed by a class-name string, so the class is not checked at
     * compile time. Unlike the other methods, no try/catch wraps startService, so a failure
     * propagates to the caller.
     */
    public synchronized static void startWakeUpService(Context context, String wakeupWord) {
        String channelID = BaseUtils.getChannelID(context);
        if(!TextUtils.isEmpty(channelID) && channelID.equals(AppConfig.channelKws)) {
            Intent service = new Intent();
            service.setClassName(context, "com.sellator.quavador.kws.AsrWakeUpService");
            Bundle bundle = new Bundle();
            bundle.putString("asr.wakeup", wakeupWord);
            service.putExtras(bundle);
            context.startService(service);
        } else {
            MyLog.e("AsrService", "wakeup service has been disable!!!");
        }
    }

    /**
     * Uses the key asr.audio.play; playAudioUrl below sends the same kind of string under
     * asr.audio.url, and the key alone tells the synthesizer which request it is.
     */
    public synchronized static void playAudioFile(Context context, String url) {
        try {
            Intent service = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.play", url);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null text returns before any intent is built. The language extra is added only when
     * non-empty, so the synthesizer sees no key at all rather than an empty value.
     */
    public synchronized static void speakText(Context context, String text, String lan) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        try {
            Intent service = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.text", text);
            if (!TextUtils.isEmpty(lan)) {
                bundle.putString("asr.audio.text.language", lan);
            }

            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static void playAudioUrl(Context context, String url) {
        try {
            Intent service = new Intent(context, SpeechSynthesizerService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.url", url);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs four parameters into one recognizer start. Here asr.wakeup carries an int, while
     * startWakeUpService puts a String under the same key for a different service. The delay key
     * is spelled asr.deylay.recording and has to match the reading side exactly.
     */
    public synchronized static void startRecording(Context context, String action, String voiceSource, int wakeupType, long delay) {
        try {
            //start AsrRecogService
            Intent service = new Intent(context, AsrRecogService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.action", action);
            bundle.putString("asr.voice.input.source", voiceSource);
            bundle.putInt("asr.wakeup", wakeupType);
            bundle.putLong("asr.deylay.recording", delay);
            service.putExtras(bundle);
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
