package com.sellator.quavador.analyze.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.utils.SpeechUtils;

import example.translate.TranslateServer;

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
public class TranslateServiceTest {
    private final TranslateServer server = new TranslateServer();
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        int port = server.start();
        System.setProperty("https.proxyPort", String.valueOf(port));
        // plain HTTP stops at the same proxy, which only tunnels: the query must go over HTTPS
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
    public void sentenceSentByTheAppIsTranslatedAndShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechUtils.sendTranslateText(context, "早上好朋友");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TranslateService.class, intent).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        for (int i = 0; i < 100 && overlay == null; i++) {
            ShadowLooper.idleMainLooper();
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            overlay = views.isEmpty() ? null : views.get(0);
            Thread.sleep(50);
        }
        assertTrue(overlay != null);
        assertEquals("早上好朋友", ((TextView) overlay.findViewById(R.id.text_original)).getText().toString());
        assertEquals("good morning friend", ((TextView) overlay.findViewById(R.id.text_translate)).getText().toString());
    }
}
