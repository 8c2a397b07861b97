package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.SkillRig;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiNavigationControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void navigationGoesToMoranAndThenToTheMibetoMap() throws Exception {
        rig.install("net.imoran.main.launcher");
        Intent moran = rig.say("导航到天安门", SkillRig.to("net.imoran.main.launcher.MorVoiceControlService"));
        assertEquals("net.imoran.action.voicectl", moran.getAction());
        assertEquals("asr", moran.getStringExtra("cmd"));
        assertEquals("导航到天安门", moran.getStringExtra("asrText"));

        // the map app, once installed, comes first
        rig.install("com.sellator.aimap");
        Intent map = rig.say("导航到天安门", SkillRig.to("com.sellator.aimap.search.SearchService"));
        JSONObject keyword = new JSONObject(map.getStringExtra("AIMAP_KEYWORD"));
        assertEquals("SEARCH", keyword.getString("type"));
        assertEquals("导航到天安门", keyword.getString("obj"));
    }

    @Test
    public void openingTheTrafficLayerOnGaodeAutoOpensIt() throws Exception {
        rig.installApp("com.autonavi.amapauto", "高德地图");
        AiNavigationController nav = AiNavigationController.getInstance(rig.app);
        shadowOf(Looper.getMainLooper()).idle(); // the engines register on the main looper
        nav.executeVoice("com.autonavi.amapauto", "打开路况");
        Intent layer = shadowOf(rig.app).getBroadcastIntents().get(shadowOf(rig.app).getBroadcastIntents().size() - 1);
        assertEquals(10027, layer.getIntExtra("KEY_TYPE", -1));
        assertEquals(0, layer.getIntExtra("EXTRA_OPERA", -1));
    }
}
