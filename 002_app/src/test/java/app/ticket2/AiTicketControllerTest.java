package app.ticket2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.SkillRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiTicketControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void ticketRequestGoesToTheMoranLauncher() throws Exception {
        rig.install("net.imoran.main.launcher");
        Intent moran = rig.say("买两张故宫门票", SkillRig.to("net.imoran.main.launcher.MorVoiceControlService"));
        assertEquals("net.imoran.action.voicectl", moran.getAction());
        assertEquals("买两张故宫门票", moran.getStringExtra("asrText"));
    }
}
