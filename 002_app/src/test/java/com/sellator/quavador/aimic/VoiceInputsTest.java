package com.sellator.quavador.aimic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sellator.quavador.AIMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextHubIntentWith(String key, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                Thread.sleep(50);
            } else if (AIMonitorService.class.getName().equals(next.getComponent().getClassName())
                    && next.hasExtra(key)) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void aiMicKeyDownAndUpReachTheHub() throws Exception {
        AIMicService service = Robolectric.setupService(AIMicService.class);
        service.onStartCommand(new Intent().putExtra("asr.aimic.action", "asr.aimic.voice.keydown"), 0, 1);
        assertEquals("asr.aimic.voice.keydown", nextHubIntentWith("asr.aimic.action", 500).getStringExtra("asr.aimic.action"));
        service.onStartCommand(new Intent().putExtra("asr.aimic.action", "asr.aimic.voice.keyup"), 0, 2);
        assertEquals("asr.aimic.voice.keyup", nextHubIntentWith("asr.aimic.action", 500).getStringExtra("asr.aimic.action"));
    }

    private static UdpAttentionService startForMicAt(String ip) {
        UdpAttentionService service = Robolectric.setupService(UdpAttentionService.class);
        service.onStartCommand(new Intent().putExtra("com.sellator.udpmic.CONTACT", "phone")
                .putExtra("com.sellator.udpmic.IP", ip), 0, 1);
        return service;
    }

    /** The listener stops at its next receive timeout; its thread is not left behind. */
    private static void stopListener(UdpAttentionService service) throws Exception {
        java.lang.reflect.Field running = UdpAttentionService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(service, false);
        java.lang.reflect.Field executor = UdpAttentionService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((java.util.concurrent.ExecutorService) executor.get(service)).shutdownNow();
    }

    /** Sends "ASR:打开电视" from 127.0.0.1 to the UDP port, up to tries times; the hub's intent, or null. */
    private Intent sendAsrFromLoopback(int tries) throws Exception {
        byte[] packet = "ASR:打开电视".getBytes(StandardCharsets.UTF_8);
        Intent hub = null;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            for (int i = 0; i < tries && hub == null; i++) {
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 50882));
                hub = nextHubIntentWith("asr.aimic.result.text", 250);
            }
        }
        return hub;
    }

    @Test
    public void aUdpAsrPacketReachesTheHubAsARecognisedSentence() throws Exception {
        UdpAttentionService service = startForMicAt("127.0.0.1");
        Intent hub = sendAsrFromLoopback(20);
        assertNotNull(hub);
        assertEquals("打开电视", hub.getStringExtra("asr.aimic.result.text"));
        stopListener(service);
    }

    @Test
    public void aUdpPacketFromAnotherAddressThanTheMicDoesNotReachTheHub() throws Exception {
        UdpAttentionService service = startForMicAt("127.0.0.2");
        Intent hub = sendAsrFromLoopback(8);
        assertNull(hub);
        stopListener(service);
    }
}
