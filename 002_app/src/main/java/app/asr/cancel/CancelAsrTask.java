/*
 * Stops whichever speech component is currently active, and runs on its own thread. The components
 * are checked in a fixed order: recognizer, synthesizer, audio player, then media controller. The
 * first one running gets a cancel broadcast and its own cancel call with cancelTarget. When none
 * is running, a feature check decides between starting an update dialog for queryText and speaking
 * a fixed message. The thread prepares a Looper before dispatching and enters the loop only when
 * the dialog was started, so every other path lets the thread end.
 */
package app.asr.cancel;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.utils.SpeechUtils;

import app.controller.MediaController2;
import app.controller.SynthesizerController;
import app.controller.RecognizerController;

import app.player.AudioPlayerController;

public class CancelAsrTask implements Runnable {
    private Context context;
    private String queryText, cancelTarget;
    /**
     * Set to true only after an UpdateDialog has been created and checked. run() reads it after
     * dispatchCancel to decide whether to block in Looper.loop().
     */
    private boolean updateDialogStarted;

    private void dispatchCancel() {
        // Nothing happens when both strings are empty; either one being non-empty is enough to go
        // on.
        if (!TextUtils.isEmpty(queryText) || !TextUtils.isEmpty(cancelTarget)) {
            if (RecognizerController.getInstance(context).isEnabled() && RecognizerController.getInstance(context).isRunning()) {
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
                RecognizerController.getInstance(context).cancel(cancelTarget);
            } else if (SynthesizerController.getInstance(context).isRunning()) {
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
                SynthesizerController.getInstance(context).cancel(cancelTarget);
            } else if (AudioPlayerController.getInstance(context).isRunning()) {
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
                AudioPlayerController.getInstance(context).cancel(cancelTarget);
            } else if (MediaController2.getInstance(context).isEnabled() && MediaController2.getInstance(context).isRunning()) {
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
                MediaController2.getInstance(context).cancel(cancelTarget);
            } else {
                // Only the first matching branch above runs, so this fallback is reached only when
                // none of the four controllers reports running.
                if (AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                    UpdateDialog updateDialog = new UpdateDialog(context, true, queryText);
                    updateDialog.checkUpdate();
                    updateDialogStarted = true;
                } else {
                    // feature disabled;
                    SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
                    SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，未找到相关软件");
                }
            }
        }
    }

    public CancelAsrTask(Context context, String queryText, String cancelTarget) {
        this.context = context;
        this.queryText = queryText;
        this.cancelTarget = cancelTarget;
    }

    @Override
    public void run() {
        // The Looper is prepared before dispatching. Once an update dialog was started,
        // Looper.loop() below keeps this thread serving messages and does not return until that
        // Looper is quit.
        Looper.prepare();
        try {
            dispatchCancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (updateDialogStarted) {
            Looper.loop();
        }
    }
}
