package com.quavador.k.c;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud TTS parameters (text type, save path, speaker,
 * speed, volume). The stand-in engine speaks with one voice and saves nothing, so they change
 * nothing here.
 */
public class b_2 {
    public void p(String textType) {
    }

    public void m(String savePath) {
    }

    public void n(String speaker) {
    }

    public void o(String speed) {
    }

    public void q(String volume) {
    }
}
