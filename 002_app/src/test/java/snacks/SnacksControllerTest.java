package snacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnacksControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SnacksController.class, "instance", null);
    }

    private SnacksController controller() {
        SnacksController controller = SnacksController.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void orderGoesToTheMoranLauncherWithoutItsLeadIn() {
        PackageInfo moran = new PackageInfo();
        moran.packageName = "net.imoran.main.launcher";
        shadowOf(app.getPackageManager()).installPackage(moran);
        assertTrue(controller().executeAsr("com.android.tv.launcher", "我要订一份披萨"));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("net.imoran.main.launcher.MorVoiceControlService", sent.getComponent().getClassName());
        assertEquals("net.imoran.action.voicectl", sent.getAction());
        assertEquals("asr", sent.getStringExtra("cmd"));
        assertEquals("一份披萨", sent.getStringExtra("asrText"));
        assertTrue(sent.getBooleanExtra("asrEnd", false));
    }
}
