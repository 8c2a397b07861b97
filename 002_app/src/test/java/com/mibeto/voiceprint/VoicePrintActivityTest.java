package com.mibeto.voiceprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sellator.quavador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.aw.SoundAuthentication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoicePrintActivityTest {

    /** Starts pairing with the SSID and password and returns the frames encoded until it ends. */
    private static List<String> pair(VoicePrintActivity activity, String ssid, String password) throws Exception {
        List<String> frames = new ArrayList<>();
        ReflectionHelpers.setField(activity, "auth", new SoundAuthentication() {
            @Override
            public short[] nativeEncodeStrToPcm(String frame) {
                frames.add(frame);
                return super.nativeEncodeStrToPcm(frame);
            }
        });
        ((EditText) activity.findViewById(R.id.editText1)).setText(ssid);
        ((EditText) activity.findViewById(R.id.editText2)).setText(password);
        Button start = activity.findViewById(R.id.button1);
        start.performClick();
        long end = System.currentTimeMillis() + 20000;
        while (!start.getText().toString().equals("开始配网") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("开始配网", start.getText().toString());
        return frames;
    }

    @Test
    public void wifiPairingEncodesItsFramesAndPlaysThemFiveTimes() throws Exception {
        VoicePrintActivity activity = Robolectric.buildActivity(VoicePrintActivity.class).setup().get();
        List<String> frames = pair(activity, "home", "password1");
        // "04homepassword1" with its mode and frame-count digits: a full frame and a tail, each with
        // its index and checksum, the pair played five times
        assertEquals(10, frames.size());
        assertTrue(frames.get(0), frames.get(0).startsWith("01104homepa") && frames.get(0).length() == 13);
        assertTrue(frames.get(1), frames.get(1).startsWith("1ssword1") && frames.get(1).length() == 10);
        assertEquals(frames.subList(0, 2), frames.subList(8, 10));
        assertTrue(((EditText) activity.findViewById(R.id.editText3)).getText().toString().startsWith("开始声波配网"));
    }

    @Test
    public void aFrameWithAChineseSsidCarriesTheChecksumOfAllItsBytes() throws Exception {
        VoicePrintActivity activity = Robolectric.buildActivity(VoicePrintActivity.class).setup().get();
        for (String frame : pair(activity, "家里", "password1")) {
            byte sum = 0;
            for (byte b : frame.substring(0, frame.length() - 2).getBytes(StandardCharsets.UTF_8)) {
                sum += b;
            }
            assertEquals(frame, String.format("%02x", (byte) (0xFF - sum)), frame.substring(frame.length() - 2));
        }
    }

    @Test
    public void shortPasswordIsRefused() {
        VoicePrintActivity activity = Robolectric.buildActivity(VoicePrintActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText1)).setText("home");
        ((EditText) activity.findViewById(R.id.editText2)).setText("short");
        ((Button) activity.findViewById(R.id.button1)).performClick();
        assertTrue(((EditText) activity.findViewById(R.id.editText3)).getText().toString().startsWith("操作失败，密码"));
    }
}
