package com.quavador.k.b;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import example.tts.gw.ToneVoice;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud TTS engine: c() creates it, e() sets its config
 * and listener, f() synthesizes the text and plays it, g() stops, d() releases. The cloud voice is
 * stood in for by ToneVoice: the speech is handed to the listener's data callback c() and played
 * through an AudioTrack, as the SDK plays what it synthesizes. The listener is called on the main
 * thread.
 */
public class b_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private com.quavador.k.d.b_2 listener;
    private AudioTrack track;

    public static b_2 c() {
        return new b_2();
    }

    public void e(com.quavador.k.a.b_2 config, final com.quavador.k.d.b_2 listener) {
        this.listener = listener;
        main.post(() -> listener.onInit(0));
    }

    public void f(com.quavador.k.c.b_2 params, final String text, final String id) {
        g();
        final com.quavador.k.d.b_2 l = listener;
        final AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, ToneVoice.RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(ToneVoice.RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        synchronized (this) {
            track = t;
        }
        new Thread(() -> {
            main.post(() -> l.onSynthesizeStart(id));
            final byte[] pcm = ToneVoice.speak(text);
            main.post(() -> l.c(id, pcm));
            main.post(() -> l.onSynthesizeFinish(id));
            main.post(() -> l.a(id));
            t.play();
            for (int off = 0; off < pcm.length; ) {
                int n = t.write(pcm, off, Math.min(3200, pcm.length - off));
                if (n <= 0) {
                    return;
                }
                off += n;
            }
            main.post(() -> l.b(pcm.length, pcm.length, true));
            main.post(() -> l.d(id));
        }).start();
    }

    public synchronized void g() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    public void d() {
        g();
        listener = null;
    }
}
