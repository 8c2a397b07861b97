package karaoke;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.os.Looper;

import com.sellator.quavador.analyze.general.GeneralService;

import java.time.Duration;


import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private void startGeneralService(String karaoke) {
        Intent intent = new Intent().putExtra("asr.karaoke", karaoke);
        Robolectric.buildService(GeneralService.class, intent).create().startCommand(0, 1);
    }

    /** GeneralService "asr.karaoke" open/close: the microphone's PCM is played on the speaker until closed. */
    @Test
    public void micLoopPlaysTheMicrophoneUntilClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sellator.smartcontrol";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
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
        startGeneralService("asr.karaoke.open");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the open repeats every 3 s
        KaraokeController controller = KaraokeController.getInstance(app);
        assertTrue(controller.isRecording());
        assertTrue(played.await(5, TimeUnit.SECONDS));

        startGeneralService("asr.karaoke.close");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertFalse(controller.isRecording());
    }

    /** A start right after a stop, while the old reader is still in its listener, leaves only the new reader. */
    @Test
    public void startRightAfterStopLeavesOnlyTheNewReader() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return size;
            }
        });
        AudioRecorder recorder = new AudioRecorder(RuntimeEnvironment.getApplication());
        final CountDownLatch inOld = new CountDownLatch(1);
        final CountDownLatch oldAgain = new CountDownLatch(2);
        final CountDownLatch release = new CountDownLatch(1);
        recorder.start(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data, int size) {
                inOld.countDown();
                oldAgain.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        assertTrue(inOld.await(5, TimeUnit.SECONDS));
        recorder.stop();
        final CountDownLatch newRead = new CountDownLatch(1);
        recorder.start(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data, int size) {
                newRead.countDown();
            }
        });
        release.countDown();
        assertFalse(oldAgain.await(500, TimeUnit.MILLISECONDS));
        assertTrue(newRead.await(5, TimeUnit.SECONDS));
        recorder.stop();
    }
}
