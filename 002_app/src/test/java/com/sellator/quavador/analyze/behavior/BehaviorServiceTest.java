package com.sellator.quavador.analyze.behavior;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import app.scene.SceneController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The activity on top, as the hub reports it, reaches the scene tracker. */
@RunWith(RobolectricTestRunner.class)
public class BehaviorServiceTest {

    @Test
    public void topActivityReachesTheSceneTracker() throws Exception {
        Field instance = SceneController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BehaviorService.class).putExtra("asr.behavior.activity",
                "{\"pkgName\":\"com.example.tvhome\",\"className\":\"com.example.tvhome.Main\",\"time\":1}");
        Robolectric.buildService(BehaviorService.class, intent).create().startCommand(0, 1);
        assertEquals("com.example.tvhome", SceneController.getInstance(app).getSceneInfo().topPackage);
        assertEquals("com.example.tvhome.Main", SceneController.getInstance(app).getSceneInfo().topActivity);
    }
}
