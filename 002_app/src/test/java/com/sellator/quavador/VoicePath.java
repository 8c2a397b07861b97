package com.sellator.quavador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import example.tts.gw.ToneVoice;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** The tests' side of the voice path: what the microphone hears, and the wait for what the program starts. */
public final class VoicePath {
    private VoicePath() {
    }

    /** The microphone hears a second of silence, the sentence in the stand-in voice, then silence. */
    public static void microphoneSays(String sentence, boolean realTime) {
        byte[] spoken = ToneVoice.speak(sentence);
        byte[] pcm = new byte[16000 + spoken.length];
        System.arraycopy(spoken, 0, pcm, 16000, spoken.length);
        microphoneHears(pcm, realTime);
    }

    /** The microphone hears the given PCM, then silence; in real time, or as fast as it is read. */
    public static void microphoneHears(byte[] pcm, boolean realTime) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                for (int i = 0; i < len; i++) buf[off + i] = pos < pcm.length ? pcm[pos++] : 0;
                if (realTime) {
                    try {
                        Thread.sleep(len / 32);   // 16 kHz, 16-bit: 32 bytes a millisecond
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                return len;
            }
        });
    }

    /** The first service of the class started with the extra, waited for up to about 16 s; null if none. */
    public static Intent awaitStarted(Application app, Class<?> cls, String key) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())
                        && !TextUtils.isEmpty(intent.getStringExtra(key))) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }
}
