package app.training;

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
public class TrainingControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void trainingCommandGoesToTheRegisteredTrainingApp() throws Exception {
        rig.install("com.example.training");
        Intent register = new Intent("com.sellator.quavador.action.app.register").putExtra("package_name", "com.example.training")
                .putExtra("category", 1073741824L);
        Robolectric.buildService(AIOpenService.class, register).create().startCommand(0, 1);

        Intent training = rig.say("训练下一个", it -> "com.sellator.quavador.action.training".equals(it.getAction()));
        assertEquals("com.example.training", training.getPackage());
        assertEquals("control", training.getStringExtra("common"));
    }
}
