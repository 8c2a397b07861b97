package app.video2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The app's own video registry, which VideoController2 falls back to when the jar can't be used. */
@RunWith(RobolectricTestRunner.class)
public class VideoController3Test {
    private Application app;
    private ShadowApplication shadowApp;
    private VideoController3 video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        Field f = VideoController3.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        video = VideoController3.getInstance(app);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void tvboxSearchOpensItsSearchPage() {
        install("com.ella.tvbox");
        video.initApps(app, "");
        assertTrue(video.searchByRawName(null, "我要看西游记"));
        Intent search = shadowApp.getNextStartedActivity();
        assertEquals("com.github.tvbox.osc.ui.activity.FastSearchActivity", search.getComponent().getClassName());
        assertEquals("西游记", search.getStringExtra("title"));
    }

    @Test
    public void openApiAppRegistersSearchesAndUnregisters() {
        install("com.example.video");
        video.initApps(app, "");
        assertTrue(video.registerNewApp("com.example.video", "com.example.video.api"));
        assertTrue(video.containsApp(app, "com.example.video"));
        assertTrue(video.searchByRawName("com.example.video", "我要看西游记"));
        Intent search = shadowApp.getNextStartedService();
        assertEquals("com.example.video.api", search.getPackage());
        assertEquals("com.sellator.quavador.action.video", search.getAction());
        assertTrue(video.unregisterApp("com.example.video"));
        assertFalse(video.containsApp(app, "com.example.video"));
    }

    @Test
    public void noVideoAppSpeaksAndRequestsInstall() {
        video.initApps(app, "");
        assertTrue(video.searchByRawName(null, "我要看西游记"));
        assertEquals("抱歉，该设备未添加电影电视剧语音功能！", shadowApp.getNextStartedService().getStringExtra("asr.audio.text"));
        Intent install = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.app.install", install.getAction());
        assertTrue(install.getStringExtra("app.install.url.config").endsWith("/default/video/update.xml"));
    }
}
