package com.quavador.k.b;

import android.os.Handler;
import android.os.Looper;

import com.quavador.AIResult;

import example.tts.gw.ToneVoice;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud ASR engine: b() creates it, f() sets its config and
 * listener, g() starts a session, d() feeds 16 kHz 16-bit PCM, h() stops feeding and answers,
 * a() cancels, c() releases, e() is its state. The cloud recogniser is stood in for by ToneVoice:
 * the fed audio is heard on stop. Speech begins at the first loud buffer and ends after the
 * options' pause of silence. The listener is called on the main thread, as the SDK does.
 */
public class a_2 {
    private static final int LOUD = 500;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private com.quavador.k.d.a_2 listener;
    private boolean started;
    private boolean speaking;
    private boolean ended;
    private int silentMs;
    private int pauseMs;

    public static a_2 b() {
        return new a_2();
    }

    public void f(com.quavador.k.a.a_2 config, final com.quavador.k.d.a_2 listener) {
        this.listener = listener;
        main.post(() -> listener.onInit(0));
    }

    public synchronized void g(com.quavador.k.c.a_2 options) {
        audio.reset();
        pauseMs = options.pauseTime();
        started = true;
        speaking = false;
        ended = false;
        silentMs = 0;
    }

    public synchronized void d(byte[] buffer, int length) {
        if (!started || ended || length <= 0) {
            return;
        }
        audio.write(buffer, 0, length);
        final com.quavador.k.d.a_2 l = listener;
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int s = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += (long) s * s;
        }
        if (Math.sqrt(sum / Math.max(1, length / 2)) > LOUD) {
            if (!speaking) {
                speaking = true;
                main.post(l::onBeginningOfSpeech);
            }
            silentMs = 0;
        } else if (speaking) {
            silentMs += length / (ToneVoice.RATE * 2 / 1000);
            if (silentMs >= pauseMs) {
                ended = true;
                main.post(l::onEndOfSpeech);
            }
        }
    }

    public synchronized void h() {
        if (!started) {
            return;
        }
        started = false;
        final com.quavador.k.d.a_2 l = listener;
        JSONObject json = new JSONObject();
        try {
            json.put("eof", 1);
            json.put("result", new JSONObject().put("rec", ToneVoice.hear(audio.toByteArray(), audio.size())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final AIResult result = new AIResult(true, AIResult.TYPE_JSON, json);
        main.post(() -> l.c(result));
    }

    public synchronized void a() {
        started = false;
        audio.reset();
    }

    public synchronized void c() {
        a();
        listener = null;
    }

    public synchronized int e() {
        return started ? 1 : 0;
    }
}
