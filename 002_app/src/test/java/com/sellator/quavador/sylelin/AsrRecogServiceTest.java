package com.sellator.quavador.sylelin;

import static com.sellator.quavador.VoicePath.awaitStarted;
import static com.sellator.quavador.VoicePath.microphoneHears;
import static com.sellator.quavador.VoicePath.microphoneSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.R;
import com.sellator.quavador.StartUpSequence;
import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.authorize.AuthorizeInfo;
import example.speech.asr.AsrServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AsrRecogServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AsrServer server;

    @Before
    public void setUp() throws Exception {
        server = new AsrServer();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device is activated: the tests begin behind the licence check
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(app, "authorizeResult", true);
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        StartUpSequence.stop();
    }

    private void recognise(Intent start) throws Exception {
        AsrRecogService service = Robolectric.buildService(AsrRecogService.class, start).create().get();
        Field url = AsrRecogService.class.getDeclaredField("serverUrl");
        url.setAccessible(true);
        url.set(service, server.url());
        service.onStartCommand(start, 0, 1);
    }

    @Test
    public void voiceKeyRecordsAndTheSentenceReachesTheSemanticAnalysis() throws Exception {
        String sentence = "讲个故事";
        microphoneSays(sentence, true);

        Intent key = new Intent(app, AIMonitorService.class).putExtra("asr.input.action", "asr.input.keyevent")
                .putExtra("keyCode", KeyEvent.KEYCODE_SEARCH).putExtra("keyAction", KeyEvent.ACTION_DOWN);
        Robolectric.buildService(AIMonitorService.class, key).create().startCommand(0, 1);
        Intent start = awaitStarted(app, AsrRecogService.class, "asr.action");
        assertEquals("asr.start", start.getStringExtra("asr.action"));

        recognise(start);
        Intent result = awaitStarted(app, SemanticAnalyzeService.class, "asr.Result");
        assertNotNull(result);
        assertEquals(sentence, result.getStringExtra("asr.Result"));
        assertEquals("chinese", server.languages.get(0));

        // the overlay that listened shows what was heard
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        AsrAnimationView overlay = null;
        for (View v : wm.getViews()) {
            if (v instanceof AsrAnimationView) overlay = (AsrAnimationView) v;
        }
        assertEquals(sentence, ((TextView) overlay.findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void silenceGivesTheNoVoicePrompt() throws Exception {
        microphoneHears(new byte[0], false);
        recognise(new Intent(app, AsrRecogService.class).putExtra("asr.action", "asr.start"));

        Intent prompt = awaitStarted(app, SpeechSynthesizerService.class, "asr.audio.play");
        assertNotNull(prompt);
        assertTrue(prompt.getStringExtra("asr.audio.play")
                .matches("vf_(no_voice_detected|speak_again|speak_lower|pls_speak_loudly)_(cn|en)\\.mp3"));
        assertTrue(server.languages.isEmpty());
    }
}
