package com.sellator.quavador.pop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopViewServiceTest {
    @Test
    public void theUserDotIsShownThenTakenDown() {
        ShadowSettings.setCanDrawOverlays(true);
        PopViewService service = Robolectric.setupService(PopViewService.class);
        service.onStartCommand(new Intent("com.sellator.quavador.action.pop")
                .putExtra("asr.display.action", "asr.display.user.dot"), 0, 1);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm);
        assertEquals(1, shadow.getViews().size());
        // the dot stays up for its countdown of some seconds, not just until the first tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, shadow.getViews().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, shadow.getViews().size());
    }

    @Test
    public void aSecondUserDotReplacesTheFirst() {
        ShadowSettings.setCanDrawOverlays(true);
        PopViewService service = Robolectric.setupService(PopViewService.class);
        Intent dot = new Intent("com.sellator.quavador.action.pop").putExtra("asr.display.action", "asr.display.user.dot");
        service.onStartCommand(dot, 0, 1);
        service.onStartCommand(dot, 0, 2);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm);
        assertEquals(1, shadow.getViews().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, shadow.getViews().size());
    }
}
