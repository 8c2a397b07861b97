package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.sellator.floatball.FloatBallService;
import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;
import com.sellator.quavador.log.LogUtils;
import com.sellator.quavador.superuser.SettingInfo;

import app.device.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AISettingAdvancedFolderTest {
    private Launcher launcher;
    private ShadowApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        launcher = LauncherTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        app = shadowOf(launcher.getApplication());
        while (app.getNextStartedService() != null) { }
        prefs = launcher.getSharedPreferences(SettingInfo.getSharedPrefsFileName(), 0);
    }

    private void click(int id) {
        launcher.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesSaveAndApply() {
        click(R.id.wakeup_mode_checkbox);
        assertTrue(prefs.getBoolean("isWakeUpMode", false));
        assertEquals("asr.wakeup.open", AISettingFolderTest.nextStartedService(app, AIMonitorService.class.getName()).getStringExtra("asr.wakeup"));

        click(R.id.enable_volume_trigger_checkbox);
        assertTrue(prefs.getBoolean("enableVolumeTrigger", false));
        assertEquals("asr.aimic.volume.trigger.force.enable",
                AISettingFolderTest.nextStartedService(app, AIMonitorService.class.getName()).getStringExtra("asr.aimic.action"));

        click(R.id.mute_recording_checkbox);
        assertFalse(prefs.getBoolean("muteRecording", true));
        assertFalse(AppConfig.muteRecording);

        click(R.id.enable_hot_keyword_checkbox);
        assertTrue(prefs.getBoolean("enableHotKey", false));
        assertTrue(AppConfig.enableHotKey);

        click(R.id.enable_logs_mode_checkbox);
        assertTrue(prefs.getBoolean("enableLogsMode", false));
        assertTrue(LogUtils.getInstance().getValidLogs());
        click(R.id.enable_logs_mode_checkbox);
        assertFalse(LogUtils.getInstance().getValidLogs());
    }

    @Test
    public void floatBallNeedsTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        click(R.id.enable_float_ball_checkbox);
        assertFalse(((CheckBox) launcher.findViewById(R.id.enable_float_ball_checkbox)).isChecked());
        Intent ask = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.sylelin.voiceplus.start", ask.getAction());
        assertEquals("android.permission.SYSTEM_ALERT_WINDOW", ask.getStringExtra("msg"));

        ShadowSettings.setCanDrawOverlays(true);
        while (app.getNextStartedService() != null) { }
        click(R.id.enable_float_ball_checkbox);
        assertTrue(prefs.getBoolean("enableFloatBall", false));
        Intent ball = AISettingFolderTest.nextStartedService(app, FloatBallService.class.getName());
        assertNotNull(ball);
        assertEquals(0, ball.getIntExtra("type", -1));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.enable_float_ball_settings_button).getVisibility());
    }
}
