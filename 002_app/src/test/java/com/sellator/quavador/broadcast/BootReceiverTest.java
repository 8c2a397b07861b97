package com.sellator.quavador.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sellator.quavador.AIMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootStartsTheHubAndSystemEventsReachIt() {
        Application app = RuntimeEnvironment.getApplication();
        BootReceiver receiver = new BootReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent hub = shadowOf(app).getNextStartedService();
        assertEquals(AIMonitorService.class.getName(), hub.getComponent().getClassName());

        receiver.onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        hub = shadowOf(app).getNextStartedService();
        assertEquals(AIMonitorService.class.getName(), hub.getComponent().getClassName());
        assertEquals("msg.action.locale.change", hub.getStringExtra("msg.action"));
    }
}
