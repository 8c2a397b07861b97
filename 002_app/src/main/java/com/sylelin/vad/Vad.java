package com.sylelin.vad;

/**
 * Energy-based voice-activity detector in plain Java. Each frame's mean energy is compared with a
 * noise floor that follows the quiet frames; speech begins after minSpeechMs of loud frames and
 * ends after minSilenceMs of quiet ones that follow speech.
 */
public class Vad extends VadBase {
    private static final double MIN_FLOOR = 1.0e4;   // about -50 dBFS: keeps digital silence from counting as a floor

    private final VadConfig config;
    private final int frameMs;
    private boolean running;
    private boolean speech;
    private double noiseFloor;
    private int loudMs;
    private int quietMs;

    public Vad(VadConfig config) {
        this.config = config;
        this.frameMs = config.getFrameSize().value * 1000 / config.getSampleRate().value;
    }

    public boolean isReady() {
        return config != null && frameMs > 0;
    }

    public void start() {
        running = true;
        speech = false;
        noiseFloor = MIN_FLOOR;
        loudMs = 0;
        quietMs = 0;
    }

    public void stop() {
        running = false;
    }

    public void feed(short[] frame, VadCallback callback) {
        if (!running || frame == null || frame.length == 0) return;
        double energy = 0;
        for (short s : frame) energy += (double) s * s;
        energy /= frame.length;

        // Like a continuous VAD, each frame past the thresholds reports its state again: the
        // caller acts on the first start, and on an end once the speech has lasted long enough.
        if (energy > noiseFloor * config.getMode().ratio) {
            loudMs += frameMs;
            quietMs = 0;
            if (loudMs >= config.getMinSpeechMs()) {
                speech = true;
                if (callback != null) callback.onSpeechStart();
            }
        } else {
            noiseFloor = Math.max(MIN_FLOOR, noiseFloor * 0.95 + energy * 0.05);
            quietMs += frameMs;
            loudMs = 0;
            if (speech && quietMs >= config.getMinSilenceMs()) {
                if (callback != null) callback.onSpeechEnd();
            }
        }
    }
}
