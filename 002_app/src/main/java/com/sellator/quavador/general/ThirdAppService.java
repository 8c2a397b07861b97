/*
 * Receives broadcasts and dispatches on the intent action: a speech action hands the extras'
 * speech_text to SpeechUtils for synthesis, and a register action reads a package name and
 * category from the extras. Actions other than these two are ignored.
 */
package com.sellator.quavador.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.utils.SpeechUtils;

public class ThirdAppService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // -1 means no recognised action; the switch sets 0 for register and 1 for play_speech.
        int actionIdx = -1;
        // Each case confirms the action with equals, so a matching hash alone never selects an
        // index and actionIdx stays -1.
        switch (action.hashCode()) {
            case -1349519015:
                if (action.equals("com.sellator.quavador.register")) {
                    actionIdx = 0;
                    break;
                }
            case -922752553:
                if (action.equals("com.sellator.quavador.play_speech")) {
                    actionIdx = 1;
                    break;
                }
        }
        if (actionIdx != 0) {
            if (actionIdx != 1) {
                return;
            }
            if (bundle != null) {
                String text = bundle.getString("speech_text");
                // Null or empty text is skipped, so the synthesizer only receives a non-empty string.
                if (!TextUtils.isEmpty(text)) {
                    // The application context is passed on, not the context given to onReceive.
                    SpeechUtils.sendAudioTextToSynthesizerService(context.getApplicationContext(), text);
                }
            }
        } else {
            if (bundle != null) {
                // Registration data is read but not acted on.
                String packageName = bundle.getString("package_name");
                // A missing category key yields -1.
                long category = bundle.getLong("category", -1L);
                if (!TextUtils.isEmpty(packageName)) {
                }
            }
        }
    }
}
