package app.livedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sellator.quavador.analyze.live.LiveDexController;

import example.vendor.data.DataServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live app list and a general app's channel data come from the data server and are used. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataUpdateTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DataServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    private void serve(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        String live = "data.vendor.example/apks/preinstall/default/live/";
        serve(live + "livecontrolversion.json", "{\"version\":2,\"url\":\"http://" + live + "livecontrol.json\"}");
        serve(live + "livecontrol.json", "{\"applist\":[{\"package_name\":\"com.example.general\",\"app_name\":\"General TV\","
                + "\"data_file\":\"general_channels\",\"data_version\":3,\"data_url\":\"http://" + live + "general_channels\",\"description\":\"\"}]}");
        serve(live + "general_channels", "{\"version\":3,\"appid\":\"com.example.general\",\"channels\":[{\"name\":\"CCTV-5 体育\",\"num\":\"105\"}]}");
        server = new DataServer(tmp.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        for (String cls : new String[]{"com.sellator.quavador.analyze.live.LiveDexController",
                "com.sellator.quavador.analyze.live.LiveController",
                "com.sellator.quavador.analyze.live.utils.LiveConfigureController"}) {
            Field f = Class.forName(cls).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void channelDataIsDownloadedAndUsed() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.general";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Settings.Secure.putString(app.getContentResolver(), "default_input_method", app.getPackageName() + "/.Ime");
        LiveDexController live = LiveDexController.getInstance(app);
        Field jar = LiveDexController.class.getDeclaredField("jarEnabled");
        jar.setAccessible(true);
        jar.set(live, false);
        shadowOf(Looper.getMainLooper()).idle();

        new LiveDataUpdateTask(app).run();
        File data = new File(app.getCacheDir(), "general_channels");
        for (int i = 0; i < 100 && !data.exists(); i++) Thread.sleep(100);
        assertTrue(data.exists());
        assertTrue(live.checkCategory("com.example.general"));

        assertTrue(live.openByChannelName("com.example.general", null, "我要看体育频道"));
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < 60 && keys.size() < 3; i++) {
            Thread.sleep(100);
            Intent key;
            while ((key = shadowOf(app).getNextStartedService()) != null) {
                if ("com.sellator.quavador.action.inputmethod".equals(key.getAction())) keys.add(key.getIntExtra("KeyCode", 0));
            }
        }
        assertEquals(List.of(8, 7, 12), keys); // "105"
    }
}
