package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class AiNavigationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AiNavigationController.class, "instance", null);
    }

    @Test
    public void moranNavigationGetsTheSpokenRoute() {
        PackageInfo moran = new PackageInfo();
        moran.packageName = "net.imoran.main.launcher";
        shadowOf(app.getPackageManager()).installPackage(moran);
        AiNavigationController controller = AiNavigationController.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isPackageSupported(app, "net.imoran.main.launcher"));
        assertTrue(controller.isPackageSupported(app, "com.baidu.BaiduMap"));
        assertFalse(controller.isPackageSupported(app, "com.android.tv.launcher"));

        assertTrue(controller.executeVoice("net.imoran.main.launcher", "导航去北京西站"));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("net.imoran.main.launcher.MorVoiceControlService", sent.getComponent().getClassName());
        assertEquals("net.imoran.action.voicectl", sent.getAction());
        assertEquals("导航去北京西站", sent.getStringExtra("asrText"));
        assertFalse(sent.getBooleanExtra("showVUI", true));
    }
}
