package com.sellator.quavador.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.StartUpSequence;
import com.sellator.quavador.sylelin.AsrRecogService;
import com.sellator.quavador.sylelin.SpeechSynthesizerService;

import app.device.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BaiduAsrWakeUpServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        StartUpSequence.stop();
    }

    /** The last intent started for the class with the given extra. */
    private Intent started(Class<?> cls, String key) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())
                    && intent.getExtras() != null && intent.getExtras().get(key) != null) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void wakeUpOpensHearsTheWordStartsRecognitionAndCloses() {
        // the wake-up word runs on the kws channel only
        Bundle meta = new Bundle();
        meta.putString("QD_CHANNEL_ID", AppConfig.channelKws);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        Intent open = new Intent(app, AIMonitorService.class).putExtra("asr.wakeup", "asr.wakeup.open");
        Robolectric.buildService(AIMonitorService.class, open).create().startCommand(0, 1);
        Intent toKws = started(BaiduAsrWakeUpService.class, "asr.wakeup");
        assertEquals("asr.wakeup.open", toKws.getStringExtra("asr.wakeup"));

        ServiceController<BaiduAsrWakeUpService> kws = Robolectric.buildService(BaiduAsrWakeUpService.class, toKws)
                .create().startCommand(0, 1);
        EventManager engine = EventManagerFactory.getLast("wp");
        assertTrue(engine.getRunningParams().contains("kws-file"));

        engine.deliver("wp.data", "{\"word\":\"小麦小麦\"}");
        assertNull(engine.getRunningParams());
        Intent asr = started(AsrRecogService.class, "asr.wakeup");
        assertEquals("asr.start", asr.getStringExtra("asr.action"));
        assertEquals(1, asr.getIntExtra("asr.wakeup", 0));
        assertTrue(started(SpeechSynthesizerService.class, "asr.audio.play").getStringExtra("asr.audio.play").startsWith("vf_wp_"));

        kws.withIntent(toKws).startCommand(0, 2);
        engine = EventManagerFactory.getLast("wp");
        assertNotNull(engine.getRunningParams());
        kws.withIntent(new Intent(app, BaiduAsrWakeUpService.class).putExtra("asr.wakeup", "asr.wakeup.close"))
                .startCommand(0, 3);
        assertNull(engine.getRunningParams());
    }
}
