package karaoke;

import android.content.Context;

import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;

import java.io.InputStream;

/**
 * Reads 16 kHz mono 16-bit PCM from the shared microphone stream on its own thread and hands each
 * chunk to the listener until stop. A second start while running is ignored.
 */
public class AudioRecorder {
    private static final String TAG = "KaraokeAudioRecorder";
    private Context context;
    private int bufferSize = 320;
    private volatile boolean recording = false;
    private volatile Thread thread = null;

    public interface AudioDataListener {
        void onAudioData(byte[] data, int size);
    }

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public synchronized void start(final AudioDataListener listener) {
        if (recording) {
            MyLog.d(TAG, "task running,ignore");
            return;
        }
        final InputStream inputStream = DefaultMicInputStream.getInstance();
        if (inputStream == null) {
            return;
        }
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (recording && thread == Thread.currentThread()) {
                    try {
                        int size = inputStream.read(buffer, 0, bufferSize);
                        if (size > 0 && listener != null) {
                            listener.onAudioData(buffer, size);
                        } else {
                            Thread.sleep(10);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                synchronized (AudioRecorder.this) {
                    // A reader started after this one's stop owns the shared stream; leave it open.
                    if (thread == null || thread == Thread.currentThread()) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    public synchronized void stop() {
        recording = false;
        thread = null;
    }
}
