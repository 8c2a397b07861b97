package com.sellator.quavador.superuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsCtlTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A setting saved from the settings screen is what the settings snapshot reads back. */
    @Test
    public void savedSettingIsReadBackBySettingInfo() {
        SharedPrefsCtl prefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        assertFalse(prefs.contains(context, "muteRecording"));
        assertEquals(AppConfig.muteRecordingDefault, SettingInfo.loadSettingInfoCache(context).getMuteRecording());

        prefs.save(context, "muteRecording", !AppConfig.muteRecordingDefault);
        prefs.save(context, "recLanguageId", 1737);
        SettingInfo info = SettingInfo.loadSettingInfoCache(context);
        assertEquals(!AppConfig.muteRecordingDefault, info.getMuteRecording());
        assertEquals(1737, info.getRecLanguageId());
        assertTrue(prefs.contains(context, "muteRecording"));
    }
}
