package com.quavador.k.a;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud ASR engine config; e() switches the local VAD
 * resource, which the stand-in engine does not have (it detects speech by energy).
 */
public class a_2 {
    public void e(boolean localVad) {
    }
}
