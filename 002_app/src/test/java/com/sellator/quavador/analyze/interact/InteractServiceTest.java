package com.sellator.quavador.analyze.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellator.quavador.R;

import example.acmevoice.unit.ChatServer;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class InteractServiceTest {
    private final ChatServer server = new ChatServer();
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        int port = server.start();
        System.setProperty("https.proxyPort", String.valueOf(port));
        // plain HTTP (the card's TTS prefetch) stops at the same proxy, which only tunnels
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void chatAnswerIsStreamedOntoTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, InteractService.class).putExtra("asr.interact.query", "一加二等于几");
        Robolectric.buildService(InteractService.class, intent).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        String shown = "";
        for (int i = 0; i < 200 && !shown.contains("等于3"); i++) {
            ShadowLooper.idleMainLooper();
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            for (View v : views) {
                TextView t = v.findViewById(R.id.interact_txt);
                if (t != null) {
                    shown = t.getText().toString();
                }
            }
            Thread.sleep(50);
        }
        assertEquals("一加二", server.requests.get(0).substring(0, 3));
        assertTrue(shown, shown.contains("一加二等于3。"));
    }
}
