package app.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import example.vendor.adv.DetectDeviceStatusWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeUpdateTaskTest {
    private final DetectDeviceStatusWebService server = new DetectDeviceStatusWebService();

    @Before
    public void setUp() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void activationRefusedKeepsTheLicenceCheckInForce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthorizeController controller = AuthorizeController.getInstance(context);

        new AuthorizeUpdateTask(context).run();

        assertEquals(1, server.requests.size());
        assertEquals(AuthorizeController.AUTH_STATUS_FAILED, controller.getAuthorizeStatus());
        assertFalse(new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).load(context, "authorizeResult", false));
        // a device built as an authorize tool (manifest AUTHORIZE_TOOL) now refuses speech; the
        // server was reached, so no network error excuses it
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("AUTHORIZE_TOOL", "true");
        assertFalse(controller.checkAuthorize());
        // features stay as licensed (feature gates are separate from activation)
        assertTrue(controller.checkFeatures(0x4000));
    }
}
