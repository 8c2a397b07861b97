package general.update;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sellator.quavador.general.GeneralJarService;

import example.vendor.data.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeneralJarUpdateTaskTest {
    private final UpdateServer server = new UpdateServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void newerJarIsDownloadedCheckedAndReloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] jar = "general plug-in 102".getBytes("UTF-8");
        server.publish("/apks/quavador/jar/general_jar_update.xml", "/apks/quavador/jar/aigeneral-102.jar",
                jar, "aigeneral", "102", "0");

        new GeneralJarUpdateTask(context).run();

        File dir = new File(context.getFilesDir(), "general");
        assertArrayEquals(jar, Files.readAllBytes(new File(dir, "aigeneral.jar").toPath()));
        assertTrue(new String(Files.readAllBytes(new File(dir, "general_jar_update.xml").toPath()), "UTF-8").contains("<version>102</version>"));
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeneralJarService.class.getName(), reload.getComponent().getClassName());
        assertEquals("asr.action.reload.jar.general", reload.getStringExtra("asr.action"));

        ShadowLog.clear();
        Robolectric.buildService(GeneralJarService.class, reload).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("JCtrlBase").stream().anyMatch(l -> l.msg.contains("init task")));
    }
}
