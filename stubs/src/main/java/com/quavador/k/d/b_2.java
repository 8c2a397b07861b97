package com.quavador.k.d;

import com.quavador.AIError;

/**
 * Stand-in for the AISpeech DUILite SDK's TTS listener: c() synthesized audio data, a() playback
 * ready, b() progress, d() playback completed, e() an error; the rest as named.
 */
public interface b_2 {
    void onInit(int status);

    void onSynthesizeStart(String utteranceId);

    void c(String utteranceId, byte[] audio);

    void onSynthesizeFinish(String utteranceId);

    void d(String utteranceId);

    void e(String utteranceId, AIError error);

    void b(int current, int total, boolean done);

    void a(String utteranceId);
}
