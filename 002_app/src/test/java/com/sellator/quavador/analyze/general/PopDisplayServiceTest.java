package com.sellator.quavador.analyze.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.authorize.AuthorizeInfo;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.List;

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
public class PopDisplayServiceTest {
    @Test
    public void deviceInformationDialogShowsTheDeviceAndClosesAfterItsCountdown() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(context, "userId", "080068");
        SpeechUtils.sendPopDisplayAction(context, "asr.display.device.info");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PopDisplayService.class, intent).create().startCommand(0, 1);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        View dialog = views.get(views.size() - 1);
        assertEquals("Channel ID:080068", ((TextView) dialog.findViewById(R.id.tv_channel_id)).getText().toString());
        String uuid = ((TextView) dialog.findViewById(R.id.tv_soft_uuid)).getText().toString();
        assertTrue(uuid, uuid.endsWith(CustomerController.getInstance(context).getSoftUUID()));

        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(dialog));
    }
}
