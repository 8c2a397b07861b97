/*
 * Exposes one shared AudioRecord, which captures 16 kHz mono 16-bit PCM, as an InputStream. The
 * first read(byte[],int,int) calls start() to begin recording, and later reads go straight to
 * AudioRecord.read. The validRelease flag, set through validReleaseRecorder(), decides which of
 * close() and forceClose() may stop and release the recorder. After a release, start() rebuilds
 * the recorder from the audioSource and bufferSize that the constructor saved.
 */
package com.sellator.quavador.inputstream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.io.InputStream;

public class DefaultMicInputStream extends InputStream {
    private static final String TAG = "DefaultMicInputStream";

    /**
     * Set only when a read sees the recorder in RECORDSTATE_RECORDING. It is cleared by a release
     * or by a failed read.
     */
    private boolean isStarted = false;
    private static DefaultMicInputStream instance;
    /**
     * Static, so every instance shares one recorder. It is null after close(), forceClose() or a
     * failed stop(), until start() builds a new one.
     */
    private static AudioRecord audioRecord;
    /**
     * Kept so that start() can rebuild the recorder with the same size the constructor used.
     */
    private int bufferSize;
    private int audioSource;

    /**
     * True lets close() release and makes forceClose() do nothing. False reverses both.
     */
    private boolean validRelease = true;

    private DefaultMicInputStream() {
        super();
        if (null == audioRecord) {
            // Sixteen times the platform minimum. For example, a minimum of 1280 bytes gives 20480
            // bytes, which is 10240 two-byte samples, or 0.64 s at 16000 Hz.
            bufferSize = AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 16;

            audioSource = MediaRecorder.AudioSource.MIC;
            // Above API 28 the recognition-tuned source replaces the plain MIC source.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            }
            audioRecord = new AudioRecord(audioSource, 16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
    }

    /**
     * Creation is checked again under the class lock, so only the first caller constructs. If the
     * constructor throws, the method returns null, and a later call tries again.
     */
    public static DefaultMicInputStream getInstance() {
        if (instance == null) {
            synchronized (DefaultMicInputStream.class) {
                if (instance == null) {
                    try {
                        instance = new DefaultMicInputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                        instance = null;
                        return null;
                    }
                }
            }
        }

        return instance;
    }

    /**
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        MyLog.i(TAG, "close");
        // With validRelease false, the recorder stays alive until forceClose() is called.
        if (!validRelease) {
            MyLog.i(TAG, "hold recorder.");
            return;
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                instance = null;
                audioRecord = null;
                throw ex;
            }
            // A null recorder makes the next start() build a new one. Clearing isStarted makes the
            // next read call start().
            audioRecord = null;
            isStarted = false;
        }
    }

    public void forceClose() throws IOException {
        MyLog.i(TAG, "force close");
        if (validRelease) {
            MyLog.i(TAG, "ignore.");
            return;
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                instance = null;
                audioRecord = null;
                throw ex;
            }
            audioRecord = null;
            isStarted = false;
        }
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Single-byte reads are not supported. Callers must use read(byte[], int, int).
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        MyLog.i(TAG, "reset!");
    }

    /**
     * Errors are logged, not thrown, so the caller must check the recording state itself, as
     * read() does.
     */
    public void start() {
        MyLog.i(TAG, "start recoding!");
        if (null == audioRecord) {
            try {
                audioRecord = new AudioRecord(audioSource, 16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (Exception ex) {
                ex.printStackTrace();
                audioRecord = null;
            }
        }

        try {
            if ((audioRecord == null) || (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)) {
                // The appended flag is true when the recorder is null and false when it exists but
                // failed to initialise.
                throw new IllegalStateException("startRecording() called on an "
                        + "uninitialized AudioRecord." + (audioRecord != null ? false : true));
            }

            audioRecord.startRecording();
            MyLog.i(TAG, "audio sample rate:" + audioRecord.getSampleRate());
        } catch (Exception e) {
            MyLog.e(TAG, e.getClass().getSimpleName(), e);
        }

        MyLog.i(TAG, "start recoding successfully");
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        // The flag is set only if recording began. A failing read clears it, so the next read
        // retries start().
        if (!isStarted) {
            this.start();
            isStarted = audioRecord != null
                    && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the read returns at once with whatever is buffered, possibly
                // 0 bytes. Older versions block. The result is a byte count or a negative
                // AudioRecord error code.
                return audioRecord.read(buffer, offset, byteCount, AudioRecord.READ_NON_BLOCKING);
            }
            return audioRecord.read(buffer, offset, byteCount);
        } catch (Exception ex) {
            // Any failure clears isStarted and is rethrown to the caller.
            MyLog.e(TAG, ex.getClass().getSimpleName(), ex);
            isStarted = false;
            throw ex;
        }
    }

    /**
     * Choose this before closing: true lets close() release the recorder, false holds it until
     * forceClose().
     */
    public void validReleaseRecorder(boolean avail) {
        this.validRelease = avail;
    }
}
