package app.scene2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sellator.quavador.aiopen.AIOpenService;

import app.SkillRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void sceneKeywordOfARegisteredAppReachesThatApp() throws Exception {
        rig.install("com.example.lamp");
        Intent register = new Intent("com.sellator.quavador.action.app.register").putExtra("package_name", "com.example.lamp")
                .putExtra("category", 576460752303423488L).putExtra("keywords", new String[]{"阅读灯", "夜灯"});
        Robolectric.buildService(AIOpenService.class, register).create().startCommand(0, 1);

        Intent scene = rig.say("把夜灯关了", it -> "com.sellator.quavador.action.device.scene".equals(it.getAction()));
        assertEquals("com.example.lamp", scene.getPackage());
        assertEquals("夜灯", scene.getStringExtra("keyword"));
    }
}
