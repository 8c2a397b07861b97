package com.sellator.quavador.analyze.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The second video front end when the jar can't be used: the app's LocalVideoController serves. */
@RunWith(RobolectricTestRunner.class)
public class VideoJarControllerTest {
    private Application app;
    private VideoJarController video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {VideoJarController.class, LocalVideoController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        video = VideoJarController.getInstance(app);
        Field enabled = VideoJarController.class.getDeclaredField("loadEnabled");
        enabled.setAccessible(true);
        enabled.set(video, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void letvSearchThroughTheLocalRegistry() throws Exception {
        install("com.letv.leso");
        assertFalse(video.isJarReady());
        assertTrue(video.searchByName(null, "我要看西游记"));
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("com.letv.leso.desktop.receiver", search.getAction());
        assertEquals("西游记", new JSONObject(search.getStringExtra("value")).getString("keyword"));
    }

    @Test
    public void openApiAppRegistersSearchesAndUnregisters() {
        install("com.example.video");
        assertTrue(video.registerApp("com.example.video", "com.example.video.api"));
        assertTrue(video.checkCategory(app, "com.example.video"));
        assertTrue(video.searchByName("com.example.video", "我要看西游记"));
        Intent search = shadowOf(app).getNextStartedService();
        assertEquals("com.example.video.api", search.getPackage());
        assertEquals("com.sellator.quavador.action.video", search.getAction());
        assertTrue(video.removeApp("com.example.video"));
        assertFalse(video.checkCategory(app, "com.example.video"));
    }
}
