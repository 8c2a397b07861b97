package com.quavador;

/**
 * Stand-in for the AISpeech DUILite SDK's error (obfuscated SDK, served by no registry): the error
 * id the engines hand to their listeners.
 */
public class AIError {
    private final int errId;
    private final String error;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    public int getErrId() {
        return errId;
    }

    @Override
    public String toString() {
        return "{\"errId\":" + errId + ",\"error\":\"" + error + "\"}";
    }
}
