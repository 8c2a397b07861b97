package com.sellator.quavador.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.MemoryFile;

import example.tts.gw.TtsServer;
import example.tts.gw.ToneVoice;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private TtsServer server;

    @Before
    public void setUp() throws Exception {
        server = new TtsServer();
        Field url = SpeechSynthesizerService.class.getDeclaredField("SERVER_TTS_URL");
        url.setAccessible(true);
        url.set(null, server.url());
        // prepared 200 ms after prepareAsync, as on a device: the services set their listener just after that call
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 200));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowMediaPlayer awaitPlaying() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (ShadowMediaPlayer p : new ArrayList<>(players)) {
                if (p.getState() == ShadowMediaPlayer.State.STARTED) return p;
            }
            Thread.sleep(30);
        }
        return null;
    }

    private SpeechSynthesizerService start(Intent intent) {
        return Robolectric.buildService(SpeechSynthesizerService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void textIsSynthesizedAndPlayed() throws Exception {
        SpeechSynthesizerService service = start(new Intent(app, SpeechSynthesizerService.class)
                .putExtra("asr.audio.text", "今天晴转多云"));
        assertNotNull(awaitPlaying());
        assertEquals("今天晴转多云", server.texts.get(0));

        Field f = SpeechSynthesizerService.class.getDeclaredField("memoryFile");
        f.setAccessible(true);
        MemoryFile audio = (MemoryFile) f.get(service);
        byte[] wav = new byte[audio.length()];
        audio.readBytes(wav, 0, 0, wav.length);
        byte[] pcm = java.util.Arrays.copyOfRange(wav, 44, wav.length);
        assertEquals("今天晴转多云", ToneVoice.hear(pcm, pcm.length));
    }

    @Test
    public void namedPromptPlaysItsAssetFile() throws Exception {
        start(new Intent(app, SpeechSynthesizerService.class).putExtra("asr.audio.play", "asr.audio.play.changing"));
        ShadowMediaPlayer player = awaitPlaying();
        assertNotNull(player);
        File file = new File(app.getCacheDir(), "vf_channel_switching_cn.mp3");
        assertTrue(file.length() > 44);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
    }

    @Test
    public void musicIsNotLeftMutedAfterAPromptOnTheSystemStream() throws Exception {
        start(new Intent(app, SpeechSynthesizerService.class).putExtra("asr.audio.play", "asr.audio.play.changing")
                .putExtra("asr.audio.stream.system", true));
        ShadowMediaPlayer player = awaitPlaying();
        assertNotNull(player);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
