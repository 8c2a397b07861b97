package com.sellator.quavador.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.authorize.AuthorizeInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class GoogleEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void activated() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device is activated: the test begins behind the licence check
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(app, "authorizeResult", true);
    }

    @Test
    public void thePlatformRecognizersSentenceReachesTheSemanticAnalysis() {
        // a recognition service is installed
        ComponentName recognizer0 = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer0);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer0,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        GoogleAsrRecogService service = Robolectric.setupService(GoogleAsrRecogService.class);
        service.onStartCommand(new Intent().putExtra("asr.action", "asr.start"), 0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        Bundle results = new Bundle();
        ArrayList<String> heard = new ArrayList<>();
        heard.add("打开电视");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        shadowOf(recognizer).triggerOnResults(results);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent analysis = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && SemanticAnalyzeService.class.getName().equals(intent.getComponent().getClassName())) {
                analysis = intent;
            }
        }
        assertNotNull(analysis);
        assertEquals("打开电视", analysis.getStringExtra("asr.Result"));
    }

    @Test
    public void textIsSpokenByThePlatformTextToSpeech() {
        GoogleSpeechSynthesizerService service = Robolectric.setupService(GoogleSpeechSynthesizerService.class);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service.onStartCommand(new Intent().putExtra("asr.audio.text", "你好"), 0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void textThatComesBeforeTheEngineIsReadyIsSpokenOnceItIs() {
        GoogleSpeechSynthesizerService service = Robolectric.setupService(GoogleSpeechSynthesizerService.class);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        service.onStartCommand(new Intent().putExtra("asr.audio.text", "你好"), 0, 1);
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void musicIsNotLeftMutedAfterAPromptOnTheSystemStream() {
        // prepared 200 ms after prepareAsync, as on a device: the services set their listener just after that call
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 200));
        GoogleSpeechSynthesizerService service = Robolectric.setupService(GoogleSpeechSynthesizerService.class);
        service.onStartCommand(new Intent().putExtra("asr.audio.play", "asr.audio.play.changing")
                .putExtra("asr.audio.stream.system", true), 0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
