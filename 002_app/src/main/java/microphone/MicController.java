/*
 * Decides when microphone recording starts and stops, using a Handler on the constructing thread's
 * Looper as a timer so that starts are delayed, debounced and retried. Public calls post or remove
 * message code 3, and the callback turns code 3 into startRecorder, which either hands recording
 * to KtvAppHandler along with this Handler or posts code 3 again. The language, the speech engine
 * and the volume-trigger flag are read from shared preferences once, at construction, and are then
 * shared by the setters and the callback.
 */
package microphone;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import e4.DefaultSpeechEngine;
import e4.MicPermissions;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MicController {
    private static MicController instance = null;
    private Context context;
    /**
     * Volatile so the Handler callback sees values written on other threads, such as by
     * setLanguage.
     */
    private volatile int speechEngine;
    private volatile String language;
    /**
     * Decides which branch startRecorder takes and whether stopRecorder schedules a restart; only
     * disableVolumeTrigger saves a new value to preferences.
     */
    private boolean volumeTriggerEnabled = false;
    // Message codes: 1 starts ASR, 3 starts the recorder, 5 cancels the volume trigger
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Pending code 4 messages are cleared first, and the calls after the
                    // announcement cancel synthesizer audio and other speech services that could
                    // overlap it.
                    MicController.this.handler.removeMessages(4);
                    SpeechUtils.sendTextToSynthesizerRepeated(context, speechEngine,
                            "asr.start", language);
                    SpeechUtils.sendSynthesizerAudioAction(context,
                            "asr.audio.cancel.synthesizer");
                    SpeechUtils.cancelWeatherService(context);
                    SpeechUtils.cancelInteractServiceDefault(context);
                    SpeechUtils.cancelStockService(context);
                    break;
                case 3:
                    // Removing the other queued code 3 messages leaves at most one pending start;
                    // the current volume-trigger flag is passed in as isBackgroundActive.
                    MicController.this.handler.removeMessages(3);
                    MicController.this.startRecorder(MicController.this.volumeTriggerEnabled);
                    break;
                case 5:
                    disableVolumeTrigger();
                    break;
            }
            return true;
        }
    });

    /**
     * Defaults when nothing is saved: an empty language, the DefaultSpeechEngine value, and the
     * volume trigger off.
     */
    private MicController(Context context) {
        MyLog.d("MicController", "create instance--------");
        this.context = context;

        SharedPrefsCtl preference = new SharedPrefsCtl(
                SettingInfo.getSharedPrefsFileName());
        this.language = preference.load(context, "languageLocale", "");
        this.speechEngine = preference.load(context, "speechEngine",
                DefaultSpeechEngine.get(context));
        this.volumeTriggerEnabled = preference.load(this.context,
                "enableVolumeTrigger", false);
    }

    /**
     * Lazily creates a single instance; only the context from the first call is kept.
     */
    public static MicController getInstance(Context context) {
        if (instance == null) {
            instance = new MicController(context);
        }
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVolumeTriggerEnabled(boolean enabled) {
        // The input stream is told !enabled before the flag changes. The value is not saved, so a
        // new instance still reads the stored preference.
        DefaultMicInputStream.getInstance().validReleaseRecorder(!enabled);

        this.volumeTriggerEnabled = enabled;
    }

    public void startRecording() {
        scheduleStart(false);
    }

    /**
     * A true argument hands recording to KtvAppHandler at once. Otherwise a missing permission is
     * requested without waiting for the result, models OP102 and T9 stop here, and a USB audio
     * card or an enabled volume trigger starts recording. In every other case nothing records and
     * code 3 is posted again after 5000 ms, so this retries every five seconds until a condition
     * holds or stopRecorder removes the message.
     */
    private void startRecorder(boolean isBackgroundActive) {
        MyLog.d("MicController", "startRecorder," + isBackgroundActive);
        if (isBackgroundActive) {
            KtvAppHandler.getInstance(this.context).startRecording(this.handler);
            return;
        }
        if (!MicPermissions.hasPermission(this.context)) {
            MicPermissions.requestPermission(this.context);
        }
        if (!TextUtils.isEmpty(BaseUtils.getDeviceModel())
                && (BaseUtils.getDeviceModel().equals("OP102") || BaseUtils
                .getDeviceModel().equals("T9"))) {
            return;
        }
        try {
            if (hasUsbAudioCard("USB-Audio")) {
                KtvAppHandler.getInstance(this.context).startRecording(this.handler);
                return;
            }
            if (this.volumeTriggerEnabled) {
                KtvAppHandler.getInstance(this.context).startRecording(this.handler);
            } else {
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, 5000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans /proc/asound/cards line by line for a substring: any line containing "USB-Audio" makes
     * hasUsbAudioCard("USB-Audio") return true. An empty argument, a missing file or any read
     * error gives false.
     */
    boolean hasUsbAudioCard(String cardInfo) {
        if (TextUtils.isEmpty(cardInfo)) {
            return false;
        }
        try {
            File cardFile = new File("/proc/asound/cards");
            if (!cardFile.exists()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            List<String> lines = FileUtils.readLines(new File(
                    "/proc/asound/cards"), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if ((!TextUtils.isEmpty(line)) && (line.contains(cardInfo))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Debounces starts: each call drops the pending code 3 and posts a new one 1000 ms out, so a
     * burst of calls leads to one startRecorder after the last call.
     */
    public void scheduleStart(boolean isBackgroundActive) {
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 1000L);
    }

    public void stopRecorder() {
        MyLog.d("MicController", "stopRecorder----");
        KtvAppHandler.getInstance(this.context).stopRecording();

        // Both codes are removed so an earlier delayed start cannot reopen the microphone. With
        // the volume trigger on, a new start is scheduled 16000 ms later.
        handler.removeMessages(4);
        handler.removeMessages(3);
        if (this.volumeTriggerEnabled) {
            this.handler.sendEmptyMessageDelayed(3, 16000L);
        }
    }

    /**
     * Runs on code 5: force-cancels the trigger in the monitor service, saves false so later
     * instances also start with it off, and shows a toast.
     */
    private void disableVolumeTrigger() {
        MyLog.d("MicController", "disableVolumeTrigger");
        SpeechUtils.sendActionToMonitorService(
                this.context,
                "asr.aimic.action",
                "asr.aimic.volume.trigger.force.cancel");
        SharedPrefsCtl preference = new SharedPrefsCtl(
                SettingInfo.getSharedPrefsFileName());
        preference.save(this.context, "enableVolumeTrigger", false);
        this.volumeTriggerEnabled = false;

        SpeechUtils.toastShow(
                this.context,
                this.context
                        .getString(2131755505));
    }
}
