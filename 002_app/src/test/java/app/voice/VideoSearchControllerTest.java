package app.voice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.SkillRig;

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
}
