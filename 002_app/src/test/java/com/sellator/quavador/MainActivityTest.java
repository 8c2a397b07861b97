package com.sellator.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sellator.quavador.launcher.Launcher;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void splashStartsTheHubThenTheLauncher() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(2131231344)).getText().toString());

        shadowOf(Looper.getMainLooper()).idle();
        Intent hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AIMonitorService.class.getName(), hub.getComponent().getClassName());
        assertEquals("", hub.getStringExtra("from"));

        ShadowLooper.idleMainLooper(4000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), launcher.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
