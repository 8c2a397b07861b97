/*
 * Listens to the shared microphone stream on a background thread and reports the first loud
 * 320-byte block to a caller's Handler. getInstance creates one recorder lazily, and
 * startVolumeDetection resets the stream. A worker thread then reads blocks, decodes them as
 * little-endian 16-bit samples and sums their squares. Once the sum passes a threshold, the worker
 * closes the stream through stopRecording and posts what 1, or what 5 after repeated quick
 * triggers, with the level in dB in arg1. A read failure while still recording posts what 3 after
 * a pause, and stop ends the loop from outside.
 */
package app.mic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorder {
    private boolean recording;
    private static AudioRecorder instance;

    private Context context;
    private int bufferSize;
    private InputStream inputStream;
    /**
     * Counts loud blocks found within 200 ms of a detection start; it is static, so it carries
     * over between runs.
     */
    private static int triggerCount = 0;

    Object lock;

    private AudioRecorder(Context context) {
        this.context = context;
        recording = false;
        bufferSize = 320;
        inputStream = DefaultMicInputStream.getInstance();
        lock = new Object();
    }

    public static AudioRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecorder(context);
        }
        return instance;
    }

    /**
     * Clearing recording first lets the worker treat a read failure caused by this close as a
     * normal end and exit quietly. An IllegalStateException from close drops the stream, after
     * which startVolumeDetection returns at once.
     */
    private synchronized void stopRecording() {
        recording = false;
        if (inputStream == null) {
            return;
        }

        try {
            inputStream.close();
        } catch (IllegalStateException e) {
            inputStream = null;
        } catch (Exception e) {
        }
    }

    /** 启动录音功能 */
    public void startVolumeDetection(final Handler handler) {
        if (recording) {
            MyLog.d("AudioRecorder", "task running,ignore");
            return;
        }

        if (inputStream == null) {
            return;
        }

        try {
            inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 320 bytes hold 160 samples of 16 bits, and ssbuf is sized to match, so get fills it
        // exactly.
        bufferSize = 320;
        final byte[] buffer = new byte[bufferSize];
        final short[] ssbuf = new short[bufferSize / 2];
        final long s = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    recording = true;
                    while (recording) {
                        int bufferReadResult = 0;
                        try {
                            bufferReadResult = inputStream.read(buffer, 0, bufferSize);
                            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ssbuf);
                        } catch (Exception e) {
                            // A failure after stop has cleared the flag is the expected result of
                            // closing the stream and just ends the loop; otherwise it goes to the
                            // outer handler.
                            if (recording) {
                                throw e;
                            }
                            break;
                        }
                        long v = 0;
                        // Only the samples actually read are counted; for example, 160 samples all
                        // equal to 10 give v = 16000, which is above 3000.
                        int size = bufferReadResult / 2;
                        for (int i = 0; i < size; i++) {
                            v += (ssbuf[i] * ssbuf[i]);
                        }
                        if (v > 3000) {
                            long t = System.currentTimeMillis();
                            long d = t - s;
                            MyLog.i("AudioRecorder", "s " + s + ", t " + t + ", d " + d);
                            int msgWhat;
                            // d is time since detection started, not since the last trigger. A
                            // quick loud block raises the count and a slow one lowers it, never
                            // below 0; four quick starts with no slow one between push it past 3,
                            // and what becomes 5.
                            if (d < 200) {
                                triggerCount++;
                                if (triggerCount > 3) {
                                    msgWhat = 5;
                                    MyLog.e("AudioRecorder", "volume trigger error, force disable now!");
                                } else {
                                    msgWhat = 1;
                                }
                            } else {
                                triggerCount--;
                                triggerCount = Math.max(triggerCount, 0);
                                msgWhat = 1;
                            }
                            // Mean square in decibels: v = 16000 over 160 samples gives 10 *
                            // log10(100) = 20, sent as arg1 20.
                            double volume = 10 * Math.log10(v / (double) size);
                            Message message = new Message();
                            message.what = msgWhat;
                            message.arg1 = (int) volume;
                            MyLog.d("AI", "sz:" + size + ",v:" + v + ",vol:" + message.arg1);

                            stopRecording();

                            handler.sendMessage(message);
                            recording = false;
                            break;
                        }
                    }
                    stopRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                    stopRecording();
                    // Waits up to 5 s on lock unless notified sooner, then posts what 3 so the
                    // receiver starts detection again.
                    synchronized (lock) {
                        try {
                            lock.wait(5000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    stopRecording();
                    handler.sendEmptyMessage(3);
                }
            }
        }).start();
    }

    /** 停止录音的功能 */
    public void stop() {
        stopRecording();
    }
}
