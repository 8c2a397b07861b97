package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import app.SkillRig;
import app.voice.ipc.IControlInterface;
import app.voice.ipc.IDataCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void psVideoSearchGoesToTheVideoService() throws Exception {
        rig.install("com.sellator.uvideo");
        Intent search = rig.say("我想看老年大学的视频", SkillRig.to("com.sellator.uvideo.services.VoiceService"));
        assertEquals("老年大学", search.getStringExtra("KEYWORD"));
    }

    @Test
    public void inTheRajarcenAppTheTextGoesToItsVoiceService() throws Exception {
        rig.install("com.rajarcen.tvapp");
        List<String> sent = new ArrayList<>();
        shadowOf(rig.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sellator.quavador.ACTION_VOICE_SERVICE").setPackage("com.rajarcen.tvapp"),
                new ComponentName("com.rajarcen.tvapp", "com.rajarcen.tvapp.VoiceService"),
                new IControlInterface.Stub() {
                    { attachInterface(this, "com.mibeto.voice.IControlInterface"); }
                    public void registerCallback(IDataCallback cb) { }
                    public int sendCommand(String text) { sent.add(text); return 1; }
                    public void unregisterCallback(IDataCallback cb) { }
                    public IBinder asBinder() { return this; }
                });
        RajarcenController.getInstance(rig.app).setEnabled(true); // as the start-up task does
        RajarcenController.getInstance(rig.app).connectService();
        VideoSearchController search = VideoSearchController.getInstance(rig.app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(search.searchByRawName("com.rajarcen.tvapp", "我想看经济论坛的视频"));
        assertEquals(Arrays.asList("经济论坛"), sent);
    }
}
