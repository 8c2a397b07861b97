package com.quavador;

/**
 * Stand-in for the AISpeech DUILite SDK's auth config: the app's keys (the authorisation
 * stand-in refuses whatever they are), the auth timeout C, the audio-recorder type A (read back
 * by c()) and the device-mic options D; the timeout and mic options change nothing here.
 */
public class b_2 {
    private int recorderType;

    public b_2(String apiKey, String productId, String productKey, String productSecret) {
    }

    public void C(int timeout) {
    }

    public void A(int recorderType) {
        this.recorderType = recorderType;
    }

    public int c() {
        return recorderType;
    }

    public void D(a_2 micOptions) {
    }
}
