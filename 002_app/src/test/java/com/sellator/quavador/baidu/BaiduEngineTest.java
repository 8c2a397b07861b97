package com.sellator.quavador.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.MemoryFile;

import com.sellator.quavador.VoicePath;
import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.authorize.AuthorizeInfo;
import example.baidu.BaiduSpeechServer;
import example.tts.gw.ToneVoice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BaiduEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private BaiduSpeechServer server;

    @Before
    public void setUp() throws Exception {
        server = new BaiduSpeechServer();
        int port = server.start();
        // the Baidu hosts are reached through this machine's stand-in, as the HTTP proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // prepared 200 ms after prepareAsync, as on a device: the services set their listener just after that call
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 200));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void aSpokenSentenceIsRecognisedWithATokenAndReachesTheSemanticAnalysis() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device is activated: the test begins behind the licence check
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(app, "authorizeResult", true);
        VoicePath.microphoneSays("打开电视", false);
        Robolectric.buildService(BaiduAsrRecogService.class).create().get()
                .onStartCommand(new Intent().putExtra("asr.action", "asr.start"), 0, 1);
        Intent analysis = VoicePath.awaitStarted(app, SemanticAnalyzeService.class, "asr.Result");
        assertNotNull(analysis);
        assertEquals("打开电视", analysis.getStringExtra("asr.Result"));
    }

    @Test
    public void textIsSynthesizedWithATokenAndPlayed() throws Exception {
        BaiduSpeechSynthesizerService service = Robolectric.buildService(BaiduSpeechSynthesizerService.class,
                new Intent().putExtra("asr.audio.text", "今天晴")).create().startCommand(0, 1).get();
        ShadowMediaPlayer playing = null;
        for (int i = 0; i < 100 && playing == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (ShadowMediaPlayer p : new ArrayList<>(players)) {
                if (p.getState() == ShadowMediaPlayer.State.STARTED) playing = p;
            }
            Thread.sleep(30);
        }
        assertNotNull(playing);
        Field f = BaiduSpeechSynthesizerService.class.getDeclaredField("memoryFile");
        f.setAccessible(true);
        MemoryFile audio = (MemoryFile) f.get(service);
        byte[] wav = new byte[audio.length()];
        audio.readBytes(wav, 0, 0, wav.length);
        byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
        assertEquals("今天晴", ToneVoice.hear(pcm, pcm.length));
    }

    @Test
    public void musicIsNotLeftMutedAfterAPromptOnTheSystemStream() {
        Robolectric.buildService(BaiduSpeechSynthesizerService.class, new Intent().putExtra("asr.audio.play",
                "asr.audio.play.changing").putExtra("asr.audio.stream.system", true)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
