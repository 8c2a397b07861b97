package com.quavador.k.d;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Stand-in for the AISpeech DUILite SDK's ASR listener: e() ready for speech, c() a result,
 * a() an error, d()/f() audio buffers, b() not-one-shot; the rest as named.
 */
public interface a_2 {
    void onInit(int status);

    void e();

    void b();

    void onBeginningOfSpeech();

    void onRmsChanged(float rmsdB);

    void d(byte[] buffer, int size);

    void f(byte[] buffer, int size);

    void c(AIResult result);

    void onEndOfSpeech();

    void a(AIError error);
}
