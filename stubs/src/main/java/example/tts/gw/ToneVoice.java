package example.tts.gw;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in "voice" shared by the TTS and ASR server stand-ins: 16 kHz 16-bit mono PCM in which each
 * character is spoken as four 60 ms tones, one per hex digit of its UTF-16 code (600 + 200*d Hz),
 * about a person's pace of a quarter of a second a character. The TTS stand-in synthesizes it, the
 * ASR stand-in recognizes it again with a Goertzel filter on each tone's middle 20 ms block, so a
 * sentence can travel through the program's own recording and recognition path.
 */
public final class ToneVoice {
    public static final int RATE = 16000;
    public static final int BLOCK = 320;           // 20 ms
    private static final int TONE = 3 * BLOCK;     // 60 ms
    private static final double AMPLITUDE = 8000;

    private ToneVoice() {
    }

    private static double freq(int digit) {
        return 600 + 200 * digit;
    }

    /** Little-endian PCM of the text, no silence around it. */
    public static byte[] speak(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            for (int shift = 12; shift >= 0; shift -= 4) {
                double f = freq((c >> shift) & 0xf);
                for (int n = 0; n < TONE; n++) {
                    short s = (short) (AMPLITUDE * Math.sin(2 * Math.PI * f * n / RATE));
                    out.write(s & 0xff);
                    out.write((s >> 8) & 0xff);
                }
            }
        }
        return out.toByteArray();
    }

    /** A RIFF/WAVE file around the PCM. */
    public static byte[] wav(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + pcm.length, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, RATE, 4);
        le(out, RATE * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("data".getBytes());
        le(out, pcm.length, 4);
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    /** Recognizes the text spoken in the PCM; silence before, between and after is skipped. */
    public static String hear(byte[] pcm, int length) {
        int samples = length / 2;
        short[] x = new short[samples];
        for (int i = 0; i < samples; i++) x[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        StringBuilder text = new StringBuilder();
        int pos = 0;
        while (pos < samples) {
            if (Math.abs(x[pos]) < 200) {   // silence, or the zero a tone starts with
                pos++;
                continue;
            }
            int start = Math.max(0, pos - 1);
            if (start + 4 * TONE > samples) break;
            int c = 0;
            for (int k = 0; k < 4; k++) c = (c << 4) | digit(x, start + k * TONE + BLOCK);
            text.append((char) c);
            pos = start + 4 * TONE;
        }
        return text.toString();
    }

    private static int digit(short[] x, int pos) {
        int best = 0;
        double bestPower = -1;
        for (int d = 0; d < 16; d++) {
            double coeff = 2 * Math.cos(2 * Math.PI * freq(d) / RATE);
            double s1 = 0, s2 = 0;
            for (int n = 0; n < BLOCK; n++) {
                double s = x[pos + n] + coeff * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = d;
            }
        }
        return best;
    }
}
