package com.quavador;

/**
 * Stand-in for the AISpeech DUILite SDK's device-microphone options (AEC resource file and channel
 * counts), handed to the auth config for a 4-mic device. The stand-in engines hear fed PCM only,
 * so the options change nothing.
 */
public class a_2 {
    public void g(String resource) {
    }

    public void h(int micChannels) {
    }

    public void i(int echoChannels) {
    }

    public void j(int outChannels) {
    }
}
