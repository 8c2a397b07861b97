package com.sellator.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sellator.quavador.analyze.behavior.BehaviorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenServiceTest {
    @Test
    public void anotherAppsReportOfTheTopActivityReachesTheBehaviourService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(OpenService.class,
                new Intent().putExtra("asr.behavior.activity", "com.example.tv/com.example.tv.Player"))
                .create().startCommand(0, 1);
        Intent behavior = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && BehaviorService.class.getName().equals(intent.getComponent().getClassName())) {
                behavior = intent;
            }
        }
        assertNotNull(behavior);
        JSONObject activity = new JSONObject(behavior.getStringExtra("asr.behavior.activity"));
        assertEquals("com.example.tv", activity.getString("pkgName"));
        assertEquals("com.example.tv.Player", activity.getString("className"));
    }
}
