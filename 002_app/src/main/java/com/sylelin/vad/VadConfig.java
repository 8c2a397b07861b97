package com.sylelin.vad;

/**
 * Settings of the voice-activity detector: sample rate, frame size, how eager it is, and how long
 * speech / silence must last before it is reported.
 */
public class VadConfig {
    public enum SampleRate {
        SAMPLE_RATE_8K(8000), SAMPLE_RATE_16K(16000);
        public final int value;
        SampleRate(int value) { this.value = value; }
    }

    public enum FrameSize {
        FRAME_SIZE_80(80), FRAME_SIZE_160(160), FRAME_SIZE_320(320);
        public final int value;
        FrameSize(int value) { this.value = value; }
    }

    /** Speech threshold over the noise floor, as an energy ratio: the more aggressive, the higher. */
    public enum Mode {
        NORMAL(2.0), LOW_BITRATE(3.0), AGGRESSIVE(4.0), VERY_AGGRESSIVE(6.0);
        public final double ratio;
        Mode(double ratio) { this.ratio = ratio; }
    }

    private final SampleRate sampleRate;
    private final FrameSize frameSize;
    private final Mode mode;
    private final int minSpeechMs;
    private final int minSilenceMs;

    private VadConfig(Builder b) {
        sampleRate = b.sampleRate;
        frameSize = b.frameSize;
        mode = b.mode;
        minSpeechMs = b.minSpeechMs;
        minSilenceMs = b.minSilenceMs;
    }

    public SampleRate getSampleRate() { return sampleRate; }
    public FrameSize getFrameSize() { return frameSize; }
    public Mode getMode() { return mode; }
    public int getMinSpeechMs() { return minSpeechMs; }
    public int getMinSilenceMs() { return minSilenceMs; }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private SampleRate sampleRate = SampleRate.SAMPLE_RATE_16K;
        private FrameSize frameSize = FrameSize.FRAME_SIZE_160;
        private Mode mode = Mode.NORMAL;
        private int minSpeechMs = 300;
        private int minSilenceMs = 300;

        public Builder setSampleRate(SampleRate v) { sampleRate = v; return this; }
        public Builder setFrameSize(FrameSize v) { frameSize = v; return this; }
        public Builder setMode(Mode v) { mode = v; return this; }
        public Builder setMinSpeechMs(int v) { minSpeechMs = v; return this; }
        public Builder setMinSilenceMs(int v) { minSilenceMs = v; return this; }

        public VadConfig build() {
            return new VadConfig(this);
        }
    }
}
