/*
 * Decides when to run microphone volume detection and reacts to its results through one Handler.
 * The constructor loads settings from shared preferences. scheduleStart and stopRecorder post
 * MSG_REV_REQUEST, whose handling calls startRecorder; that either starts AudioRecorder's
 * detection, which later posts back what 1, 3 or 5, or posts the request again after 5 s. What 1
 * sends a start prompt to the synthesizer and cancels other running services, what 3 starts
 * detection again, and what 5 turns the volume trigger off.
 */
package app.mic;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.device.AccessibilityUtil;
import app.device.SpeechEngineUtil;
import app.language.LanguageMap;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MicController {
    private static final int MSG_REV_REQUEST = 3;
    private static final int MSG_REV_INPUTTED = 4;

    private static MicController instance;

    private Context context;
    /**
     * Read on the handler's thread when prompting; volatile makes setLanguageId writes visible
     * there.
     */
    private volatile int languageId;
    private volatile int speechEngine;
    private boolean volumeTriggerEnabled = false;

    private MicController(Context context) {
        MyLog.d("MicController", "create instance--------");
        this.context = context;
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        languageId = sharedPrefsCtl.load(context, "recLanguageId", LanguageMap.unknownCode);
        // speech engine
        speechEngine = sharedPrefsCtl.load(context, "speechEngine",
                SpeechEngineUtil.getSpeechEngine(context));
        volumeTriggerEnabled = sharedPrefsCtl.load(context, "enableVolumeTrigger", false);
    }

    /**
     * Runs on AudioRecorder's what 5 after repeated quick triggers: tells the monitor service to
     * cancel, stores false under enableVolumeTrigger and shows a tip. Only the stored preference
     * changes here; the in-memory flag keeps its value until setVolumeTriggerEnabled.
     */
    private void disableVolumeTrigger() {
        MyLog.d("MicController", "disableVolumeTrigger");
        SpeechUtils.sendActionToMonitorService(
                context, "asr.aimic.action", "asr.aimic.volume.trigger.force.cancel");
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        sharedPrefsCtl.save(context, "enableVolumeTrigger", false);
        SpeechUtils.toastShow(context, context.getString(R.string.vol_trigger_disabled_by_error_tip));
    }

    public static MicController getInstance(Context context) {
        if (instance == null) {
            instance = new MicController(context);
        }
        return instance;
    }

    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so the first
     * getInstance call must come from a thread that has one.
     */
    private Handler handler = new Handler((msg) -> {
        switch (msg.what) {
            case 1: {
                this.handler.removeMessages(MSG_REV_INPUTTED);
                SpeechUtils.sendTextToSynthesizerRepeated(context,
                        speechEngine,
                        "asr.start", languageId);
                SpeechUtils.sendSynthesizerAudioAction(context,
                        "asr.audio.cancel.synthesizer");
                SpeechUtils.cancelWeatherService(context);
                SpeechUtils.cancelInteractServiceDefault(context);
                SpeechUtils.cancelStockService(context);
                break;
            }
            case MSG_REV_REQUEST: {
                // Dropping any duplicate first keeps at most one pending request.
                this.handler.removeMessages(MSG_REV_REQUEST);
                startRecorder(volumeTriggerEnabled);
                break;
            }
            case 5: {
                disableVolumeTrigger();
            }
            default: break;
        }
        return true;
    });

    private void startRecorder(boolean enableVolumeDetect) {
        MyLog.d("MicController", "startRecorder," + enableVolumeDetect);
        // With detection requested, the accessibility, device-model and sound-card checks are all
        // skipped.
        if (enableVolumeDetect) {
            AudioRecorder.getInstance(context).startVolumeDetection(handler);
            return;
        }
        if (!AccessibilityUtil.isAccessibilityServiceEnabled(context)) {
            AccessibilityUtil.sendTvManagerAction(context);
        }
        // On the two listed device models nothing is started or posted, so the 5 s chain stops
        // here until scheduleStart or stopRecorder posts a new request.
        if (!TextUtils.isEmpty(BaseUtils.getDeviceModel()) &&
                (BaseUtils.getDeviceModel().equals("OP102") || BaseUtils.getDeviceModel().equals("T9"))) {
            return;
        }
        try {
            // A USB audio card starts detection even when the volume trigger is off.
            if (hasSoundCard("USB-Audio")) {
                AudioRecorder.getInstance(context).startVolumeDetection(handler);
            } else {
                if (volumeTriggerEnabled) {
                    AudioRecorder.getInstance(context).startVolumeDetection(handler);
                } else {
                    // Otherwise the request is posted again in 5 s, so this method keeps polling
                    // for a USB card to appear.
                    handler.removeMessages(MSG_REV_REQUEST);
                    handler.sendEmptyMessageDelayed(MSG_REV_REQUEST, 5000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans /proc/asound/cards line by line for the name; an empty name, a missing file or a read
     * error all give false.
     */
    boolean hasSoundCard(String name) {
        if (TextUtils.isEmpty(name)) return false;
        boolean hasSoundCard = false;
        try {
            if (!new File("/proc/asound/cards").exists()) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            List<String> scripts = null;
            scripts = FileUtils.readLines(new File("/proc/asound/cards"), "UTF-8");
            for(int i = 0; i < scripts.size(); i++) {
                String line = scripts.get(i);
                if (!TextUtils.isEmpty(line) && line.contains(name)) {
                    hasSoundCard = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return hasSoundCard;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    /**
     * The input stream is told first, with the negated flag; the new flag takes effect on the next
     * request.
     */
    public void setVolumeTriggerEnabled(boolean volumeTriggerEnabled) {
        DefaultMicInputStream.getInstance().validReleaseRecorder(!volumeTriggerEnabled);
        this.volumeTriggerEnabled = volumeTriggerEnabled;
    }

    public void scheduleStart() {
        scheduleDelayedStart(false);
    }

    /**
     * Replaces any pending request with one due in 1 s.
     */
    public void scheduleDelayedStart(boolean onSpeechCancelled) {
        handler.removeMessages(MSG_REV_REQUEST);
        int request_delay = 1000;
        handler.sendEmptyMessageDelayed(MSG_REV_REQUEST, request_delay);
    }

    public void stopRecorder() {
        MyLog.d("MicController", "stopRecorder----");
        AudioRecorder.getInstance(context).stop();
        handler.removeMessages(MSG_REV_INPUTTED);
        handler.removeMessages(MSG_REV_REQUEST);
        // With the trigger on, detection is started again after 16 s.
        if (volumeTriggerEnabled) {
            handler.sendEmptyMessageDelayed(MSG_REV_REQUEST, 16000);
        }
    }
}
