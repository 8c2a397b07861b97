package com.sellator.quavador.aiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sellator.quavador.sylelin.SpeechSynthesizerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AIOpenReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences registered() {
        return app.getSharedPreferences("com.sellator.quavador.open.applist", 0);
    }

    private Intent open(String action) {
        return new Intent(action).putExtra("package_name", "com.example.caller");
    }

    @Test
    public void registerAndUnregisterThroughBothEntries() {
        new AIOpenReceiver().onReceive(app, open("com.sellator.quavador.action.app.register")
                .putExtra("category", 1073741824L).putExtra("api_package", "com.example.api"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1073741824L, registered().getLong("com.example.api", -1));

        new AIOpenReceiver().onReceive(app, open("com.sellator.quavador.action.app.unregister")
                .putExtra("category", 1073741824L).putExtra("api_package", "com.example.api"));
        assertFalse(registered().contains("com.example.api"));

        AIOpenService service = Robolectric.setupService(AIOpenService.class);
        service.onStartCommand(open("com.sellator.quavador.action.app.register").putExtra("category", 65536L), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65536L, registered().getLong("com.example.caller", -1));
    }

    @Test
    public void anUnknownCategoryRegistersNothing() {
        new AIOpenReceiver().onReceive(app, open("com.sellator.quavador.action.app.register").putExtra("category", 3L));
        assertFalse(registered().contains("com.example.caller"));
    }

    @Test
    public void queryAnswersTheCallerWithTheDeviceInfo() {
        new AIOpenReceiver().onReceive(app, open("com.sellator.quavador.action.query").putExtra("query_type", "device"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("com.sellator.quavador.action.query.recieve", reply.getAction());
        assertEquals("com.example.caller", reply.getPackage());
        assertTrue(reply.getStringExtra("result").contains("\"type\":\"device_info\""));
    }

    @Test
    public void playSpeechHandsTheTextToSpeechThroughBothEntries() {
        new AIOpenReceiver().onReceive(app, open("com.sellator.quavador.action.play_speech").putExtra("speech_text", "你好"));
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals(SpeechSynthesizerService.class.getName(), speak.getComponent().getClassName());
        assertEquals("你好", speak.getStringExtra("asr.audio.text"));

        AIOpenService service = Robolectric.setupService(AIOpenService.class);
        service.onStartCommand(open("com.sellator.quavador.action.play_speech").putExtra("speech_text", "再见"), 0, 1);
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (next != null && !SpeechSynthesizerService.class.getName().equals(next.getComponent().getClassName()));
        assertEquals("再见", next.getStringExtra("asr.audio.text"));
    }
}
