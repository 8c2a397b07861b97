package com.sellator.quavador.aimic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.sellator.quavador.aimic.localhost.AIMicInputStreamLH;
import com.sellator.quavador.VoicePath;
import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.sibichi.SibichiAsrRecogService;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.authorize.AuthorizeInfo;
import example.tts.gw.ToneVoice;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AIMicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSentenceFromTheLocalAiMicOverUdpIsRecognised() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device is activated: the test begins behind the licence check
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(app, "authorizeResult", true);
        Robolectric.setupService(AIMicService.class)
                .onStartCommand(new Intent().putExtra("asr.aimic.action", "asr.aimic.local.start"), 0, 1);
        InetAddress here = InetAddress.getByName("127.0.0.1");
        byte[] probe = new byte[320];
        try (DatagramSocket mic = new DatagramSocket()) {
            // the receiver is up once the local stream hears the mic's silence
            for (int i = 0; i < 100 && AIMicInputStreamLH.getInstance().read(probe, 0, probe.length) == 0; i++) {
                mic.send(new DatagramPacket(probe, probe.length, here, 50860));
                Thread.sleep(50);
            }
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            pcm.write(ToneVoice.speak("打开电视"));
            pcm.write(new byte[32000]);
            byte[] spoken = pcm.toByteArray();
            for (int off = 0; off < spoken.length; off += 3200) {
                mic.send(new DatagramPacket(spoken, off, Math.min(3200, spoken.length - off), here, 50860));
            }
        }
        Robolectric.buildService(SibichiAsrRecogService.class).create().get().onStartCommand(new Intent()
                .putExtra("asr.action", "asr.start")
                .putExtra("asr.voice.input.source", "asr.voice.input.aimic.local"), 0, 1);
        Intent analysis = VoicePath.awaitStarted(app, SemanticAnalyzeService.class, "asr.Result");
        assertNotNull(analysis);
        assertEquals("打开电视", analysis.getStringExtra("asr.Result"));
    }
}
