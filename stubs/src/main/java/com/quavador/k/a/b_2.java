package com.quavador.k.a;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud TTS engine config (nothing set by the app).
 */
public class b_2 {
}
