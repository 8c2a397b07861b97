package education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sellator.quavador.aiopen.AIOpenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EducationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private EducationController controller() {
        EducationController controller = EducationController.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void assertControl(String packageName, String action) {
        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedService();
        } while (sent != null && !"com.sellator.quavador.action.education".equals(sent.getAction()));
        assertEquals(packageName, sent.getPackage());
        assertEquals("com.sellator.quavador.action.education", sent.getAction());
        assertEquals("control", sent.getStringExtra("common"));
        assertEquals(action, sent.getStringExtra("action"));
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(EducationController.class, "instance", null);
    }

    @Test
    public void commandsReachTheThreeEducationApps() {
        install("com.wyt.iexuetang.tv.jiaoyuyun");
        install("com.wyt.iexuetang.tv.sharp");
        install("com.wyt.iexuetang.tv.jtb");
        EducationController controller = controller();
        for (String app : new String[]{"com.wyt.iexuetang.tv.jiaoyuyun", "com.wyt.iexuetang.tv.sharp", "com.wyt.iexuetang.tv.jtb"}) {
            assertTrue(controller.checkCategory(app));
            assertTrue(controller.executeRawAsr(app, "下一集"));
            assertControl(app, "ToNext");
        }
    }

    @Test
    public void aRegisteredAppGetsItsCommandsOnItsApiPackage() {
        install("com.example.edu");
        EducationController controller = controller();
        new AIOpenReceiver().onReceive(app, new Intent("com.sellator.quavador.action.app.register")
                .putExtra("package_name", "com.example.edu").putExtra("category", 65536L)
                .putExtra("api_package", "com.example.edu.voice"));
        assertTrue(controller.getRegisteredPackages().contains("com.example.edu"));
        assertTrue(controller.executeRawAsr("com.example.edu", "暂停"));
        assertControl("com.example.edu.voice", "Pause");
    }

    @Test
    public void owlClassMissingFallsBackToTheFirstInstalledApp() {
        install("com.wyt.iexuetang.tv.jiaoyuyun");
        EducationController controller = controller();
        // 猫头鹰课堂 is not installed, so no handler is registered for it: the first installed app
        // takes the command
        assertTrue(controller.executeRawAsr("com.android.launcher", "猫头鹰课堂下一集"));
        assertControl("com.wyt.iexuetang.tv.jiaoyuyun", "ToNext");
    }

    private Intent nextSearch() {
        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedService();
        } while (sent != null && !"search".equals(sent.getStringExtra("common")));
        return sent;
    }

    @Test
    public void aJuniorHighFirstYearCourseIsSearchedAsSeventhGrade() {
        install("com.wyt.iexuetang.tv.jiaoyuyun");
        EducationController controller = controller();
        assertTrue(controller.executeRawAsr("com.wyt.iexuetang.tv.jiaoyuyun", "初中一年级数学"));
        assertEquals("数学七年级", nextSearch().getStringExtra("keyword"));
    }

    @Test
    public void aBareLearnRequestOpensTheAppWithoutSearching() {
        install("com.wyt.iexuetang.tv.jiaoyuyun");
        EducationController controller = controller();
        assertTrue(controller.executeRawAsr("com.wyt.iexuetang.tv.jiaoyuyun", "我要学习"));
        assertEquals(null, nextSearch());
    }

    private String installUrl() {
        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedService();
        } while (sent != null && !sent.hasExtra("app.install.url.config"));
        return sent.getStringExtra("app.install.url.config");
    }

    @Test
    public void noEducationAppOffersTheInstallOverHttps() {
        EducationController controller = controller();
        assertTrue(controller.executeRawAsr("com.android.launcher", "我要学习"));
        assertEquals("https://ad.data.vendor.example/apks/preinstall/default/education/update.xml", installUrl());
    }

    @Test
    public void owlClassThatCannotBeOpenedOffersTheInstallOverHttps() {
        // installed without a launch entry, so opening it fails
        install("com.edu.owlclass");
        EducationController controller = controller();
        assertTrue(controller.executeRawAsr("com.android.launcher", "打开猫头鹰课堂"));
        assertEquals("https://ad.data.vendor.example/apks/preinstall/com.edu.owlclass/update.xml", installUrl());
    }

    @Test
    public void gelingClassThatCannotBeOpenedOffersTheInstallOverHttps() {
        // installed without a launch entry, so opening it fails
        install("com.wyt.iexuetang.tv.jtb");
        EducationController controller = controller();
        assertTrue(controller.executeRawAsr("com.android.launcher", "打开格灵课堂教育软件"));
        assertEquals("https://ad.data.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml",
                installUrl());
    }
}
