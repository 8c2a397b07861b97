package app.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import example.vendor.data.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SemanticUpdateTaskTest {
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
    public void newerSemanticPackageIsUnpackedIntoTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("stockInfo"));
            out.write("上证 贵州茅台 600519\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        server.publish("/apks/quavador/semantic_update.xml", "/apks/quavador/semantic-20.zip",
                zip.toByteArray(), "semantic", "20", "0");

        new SemanticUpdateTask(context).run();

        File cache = context.getCacheDir();
        assertEquals("上证 贵州茅台 600519\n",
                new String(Files.readAllBytes(new File(cache, "stockInfo").toPath()), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(new File(cache, "semantic_update.xml").toPath()), StandardCharsets.UTF_8)
                .contains("<version>20</version>"));
    }
}
