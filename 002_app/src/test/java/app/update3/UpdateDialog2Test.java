package app.update3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import app.device.SystemHelper;

import com.sellator.quavador.R;

import example.vendor.data.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialog2Test {
    private final UpdateServer server = new UpdateServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private static View waitForView(WindowManager wm, int id) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            for (View v : views) {
                if (v.findViewById(id) != null) {
                    return v;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void newerAppIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = Uri.parse(SystemHelper.getUpdateUrl(context)).getPath();
        byte[] apk = new byte[20000];
        server.publish(path, "/apks/quavador/quavador-99999.apk", apk, "Quavador", "99999", "0");

        new UpdateDialog2(context, false).checkForUpdate();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View dialog = waitForView(wm, R.id.dialog_button);
        assertNotNull(dialog);
        dialog.findViewById(R.id.dialog_button).performClick();

        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            ShadowLooper.idleMainLooper();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        InputStream in = context.getContentResolver().openInputStream(install.getData());
        byte[] got = new byte[apk.length];
        int n = 0;
        for (int r; n < got.length && (r = in.read(got, n, got.length - n)) > 0; n += r) {
        }
        in.close();
        assertArrayEquals(apk, got);
    }
}
