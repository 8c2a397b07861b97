package com.quavador;

/**
 * Stand-in for the AISpeech DUILite SDK's auth config: the app's keys (api key, product id,
 * product key, product secret), the auth timeout C, the audio-recorder type A (read back by c())
 * and the device-mic options D; the timeout and mic options change nothing here.
 */
public class b_2 {
    final String apiKey;
    final String productId;
    final String productKey;
    final String productSecret;
    private int recorderType;

    public b_2(String apiKey, String productId, String productKey, String productSecret) {
        this.apiKey = apiKey;
        this.productId = productId;
        this.productKey = productKey;
        this.productSecret = productSecret;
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
