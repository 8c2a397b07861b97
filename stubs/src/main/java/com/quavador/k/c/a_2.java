package com.quavador.k.c;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud ASR start options. Of them the stand-in engine
 * uses T, the silence in ms after speech that ends it; the server URL, the result and audio
 * formats and the other switches change nothing here.
 */
public class a_2 {
    public enum a_3 {
        WAV
    }

    private int pauseTime = 300;

    public void W(boolean a, boolean b) {
    }

    public void V(String serverUrl) {
    }

    public void Q(boolean b) {
    }

    public void P(boolean b) {
    }

    public void U(String resource) {
    }

    public void O(boolean b) {
    }

    public void N(a_3 audioType) {
    }

    public void T(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void S(int i) {
    }

    public void R(int i) {
    }

    public int pauseTime() {
        return pauseTime;
    }
}
