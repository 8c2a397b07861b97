package com.aw;

/**
 * Stands for the vendor's sound-pairing encoder (native libSoundAutentication_jni, which no registry
 * serves; 002_app's com/aw/SoundAuthentication is its JNI binding). Encodes a string as a tone
 * sequence: a header tone, then two tones per byte, one for each 4-bit half, 16-bit mono PCM.
 */
public class SoundAuthentication {
    private static final int SYMBOL_MS = 40;
    private static final int BASE_HZ = 1800;
    private static final int STEP_HZ = 150;

    private int header = 128;
    private int sampleRate = 16000;
    private boolean debug;

    public void setEnDecoderParameters(int endder, int samplerate, int channel, int threshold, int rate, int mSkipLen) {
        header = endder;
        sampleRate = samplerate;
    }

    public void setDebugFlag(boolean debug) {
        this.debug = debug;
    }

    public short[] nativeEncodeStrToPcm(String strToEncode) {
        if (strToEncode == null || sampleRate <= 0) {
            return null;
        }
        byte[] bytes = strToEncode.getBytes();
        int symbol = sampleRate * SYMBOL_MS / 1000;
        short[] pcm = new short[symbol * (1 + bytes.length * 2)];
        tone(pcm, 0, symbol, BASE_HZ + 16 * STEP_HZ + (header & 0xff));
        for (int i = 0; i < bytes.length; i++) {
            tone(pcm, symbol * (1 + 2 * i), symbol, BASE_HZ + ((bytes[i] >> 4) & 0xf) * STEP_HZ);
            tone(pcm, symbol * (2 + 2 * i), symbol, BASE_HZ + (bytes[i] & 0xf) * STEP_HZ);
        }
        return pcm;
    }

    private void tone(short[] pcm, int start, int length, int hz) {
        for (int i = 0; i < length; i++) {
            pcm[start + i] = (short) (Math.sin(2 * Math.PI * hz * i / sampleRate) * 12000);
        }
    }
}
