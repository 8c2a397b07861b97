package app.mic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.sellator.quavador.sylelin.AsrRecogService;

import app.SkillRig;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MicControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig(MicController.class, AudioRecorder.class);

    @Test
    public void aLoudSoundStartsRecognitionWhenTheVolumeTriggerIsOn() throws Exception {
        shadowOf(rig.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone hears a loud square wave
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                for (int i = 0; i < len; i += 2) {
                    short s = (short) ((n++ / 20) % 2 == 0 ? 8000 : -8000);
                    buf[off + i] = (byte) s;
                    buf[off + i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        });
        // as the monitor service does on "asr.aimic.volume.trigger.force.enable"
        MicController.getInstance(rig.app).setVolumeTriggerEnabled(true);
        MicController.getInstance(rig.app).scheduleStart();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the recorder starts a second later

        Intent start = rig.await(SkillRig.to(AsrRecogService.class.getName()));
        assertNotNull(start);
        assertEquals("asr.start", start.getStringExtra("asr.action"));

        // quiet again, and the recorder stopped, so nothing triggers after this test
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { });
        AudioRecorder.getInstance(rig.app).stop();
    }
}
