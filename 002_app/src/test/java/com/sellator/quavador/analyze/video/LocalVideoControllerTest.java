package com.sellator.quavador.analyze.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registry VideoJarController falls back to when the jar can't be used. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoControllerTest {
    private Application app;
    private LocalVideoController video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = LocalVideoController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        video = LocalVideoController.getInstance(app);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void letvSearch() throws Exception {
        install("com.letv.leso");
        video.initVideoFactory(app, "");
        assertTrue(video.searchByRawName(null, "我要看西游记"));
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("com.letv.leso.desktop.receiver", search.getAction());
        assertEquals("西游记", new JSONObject(search.getStringExtra("value")).getString("keyword"));
    }

    @Test
    public void openApiAppRegistersSearchesAndUnregisters() {
        install("com.example.video");
        video.initVideoFactory(app, "");
        assertTrue(video.registerApp("com.example.video", "com.example.video.api"));
        assertTrue(video.isRegistered(app, "com.example.video"));
        assertTrue(video.searchByRawName("com.example.video", "我要看西游记"));
        Intent search = shadowOf(app).getNextStartedService();
        assertEquals("com.example.video.api", search.getPackage());
        assertEquals("com.sellator.quavador.action.video", search.getAction());
        assertTrue(video.unregisterApp("com.example.video"));
        assertFalse(video.isRegistered(app, "com.example.video"));
    }
}
