package com.sellator.floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sellator.quavador.R;
import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.utils.SpeechUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatBallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void deliverNextStart() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatBallService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(FloatBallService.class, start).create().startCommand(0, 1);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    @After
    public void tearDown() {
        SpeechUtils.hideFloatBall(app);
        deliverNextStart();
    }

    @Test
    public void ballShowsAndATapStartsRecognition() {
        ShadowSettings.setCanDrawOverlays(true);
        SpeechUtils.showFloatBall(app);
        deliverNextStart();
        assertEquals(1, windows().size());
        View touch = windows().get(0).findViewById(R.id.ball_touch);

        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 11, 10, 0));
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(AIMonitorService.class.getName(), tap.getComponent().getClassName());
        assertEquals("asr.touch.voice.keydown", tap.getStringExtra("asr.touch.action"));
    }

    @Test
    public void ballWaitsForTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        SpeechUtils.showFloatBall(app);
        deliverNextStart();
        assertTrue(windows().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        SpeechUtils.showFloatBall(app);
        deliverNextStart();
        assertEquals(1, windows().size());
    }
}
