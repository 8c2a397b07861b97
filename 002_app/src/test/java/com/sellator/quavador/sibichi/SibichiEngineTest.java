package com.sellator.quavador.sibichi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.sellator.quavador.VoicePath;
import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.authorize.AuthorizeInfo;
import example.tts.gw.ToneVoice;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SibichiEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, audio, format) -> {
        synchronized (played) {
            played.writeBytes(audio);
        }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(player);
    }

    @Test
    public void aSpokenSentenceIsRecognisedByTheSdkAndReachesTheSemanticAnalysis() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device is activated: the test begins behind the licence check
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(app, "authorizeResult", true);
        VoicePath.microphoneSays("打开电视", false);
        Robolectric.buildService(SibichiAsrRecogService.class).create().get()
                .onStartCommand(new Intent().putExtra("asr.action", "asr.start"), 0, 1);
        Intent analysis = VoicePath.awaitStarted(app, SemanticAnalyzeService.class, "asr.Result");
        assertNotNull(analysis);
        assertEquals("打开电视", analysis.getStringExtra("asr.Result"));
    }

    @Test
    public void textIsSynthesizedByTheSdkAndPlayed() throws Exception {
        ShadowAudioTrack.addAudioDataListener(player);
        String expected = "今天晴";
        Robolectric.buildService(SibichiSpeechSynthesizerService.class,
                new Intent().putExtra("asr.audio.text", expected)).create().startCommand(0, 1);
        int want = ToneVoice.speak(expected).length;
        for (int i = 0; i < 100 && played.size() < want; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        byte[] audio;
        synchronized (played) {
            audio = played.toByteArray();
        }
        assertEquals(expected, ToneVoice.hear(audio, audio.length));
    }

    @Test
    public void musicIsNotLeftMutedAfterAPromptOnTheSystemStream() {
        // prepared 200 ms after prepareAsync, as on a device: the services set their listener just after that call
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 200));
        Robolectric.buildService(SibichiSpeechSynthesizerService.class, new Intent().putExtra("asr.audio.play",
                "asr.audio.play.changing").putExtra("asr.audio.stream.system", true)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
