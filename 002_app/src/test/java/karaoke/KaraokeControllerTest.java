package karaoke;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;


import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class KaraokeControllerTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** "asr.karaoke" open/close: the microphone's PCM is played on the speaker until stopped. */
    @Test
    public void micLoopPlaysTheMicrophoneUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        final CountDownLatch played = new CountDownLatch(3);
        ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                if (data.length > 0 && data[0] == 7) {
                    played.countDown();
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        KaraokeController controller = KaraokeController.getInstance(context);
        controller.startRecord();
        controller.startRecord(); // GeneralService repeats the open every 3 s
        assertTrue(controller.isRecording());
        assertTrue(played.await(5, TimeUnit.SECONDS));

        controller.stopRecord();
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertFalse(controller.isRecording());
    }
}
