package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;

import app.device.SystemHelper;
import example.vendor.data.UpdateServer;

import java.net.URL;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIAboutFolderTest {
    private UpdateServer server = new UpdateServer();
    private Launcher launcher;
    private Button statusButton;

    @Before
    public void setUp() throws Exception {
        int port = server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        launcher = LauncherTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        statusButton = (Button) launcher.findViewById(R.id.button2);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Clicks the status button and waits until the check thread has reported. */
    private String check() throws Exception {
        String before = statusButton.getText().toString();
        statusButton.performClick();
        for (int i = 0; i < 250 && before.equals(statusButton.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return statusButton.getText().toString();
    }

    @Test
    public void reportsUpToDateWhenTheServerHasNoNewerVersion() throws Exception {
        String path = new URL(SystemHelper.getUpdateUrl(launcher)).getPath();
        server.publish(path, "/apks/quavador/quavador.apk", new byte[]{1, 2, 3}, "quavador", "0", "0");
        assertEquals(launcher.getString(R.string.about_update_latest), check());
        assertTrue(server.requests.contains(path));
    }

    @Test
    public void aNewerVersionStartsTheUpdate() throws Exception {
        String path = new URL(SystemHelper.getUpdateUrl(launcher)).getPath();
        server.publish(path, "/apks/quavador/quavador.apk", new byte[]{1, 2, 3}, "quavador", "14131", "0");   // the app is 14130
        statusButton.performClick();
        // The update dialog reads the same description again.
        for (int i = 0; i < 250 && Collections.frequency(server.requests, path) < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, Collections.frequency(server.requests, path));
    }

    @Test
    public void reportsNoNetwork() throws Exception {
        for (NetworkInfo info : launcher.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertEquals(launcher.getString(R.string.about_update_no_network), check());
    }
}
