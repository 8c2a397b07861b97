package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;
import com.sellator.quavador.superuser.SettingInfo;

import app.language.LanguageMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AISettingFolderTest {

    @Test
    public void choosingALanguageSavesItAndTellsTheHub() {
        Launcher launcher = LauncherTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(launcher.getApplication());
        while (app.getNextStartedService() != null) { }

        launcher.findViewById(R.id.cantonese_radio).performClick();

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1637, context.getSharedPreferences(SettingInfo.getSharedPrefsFileName(), 0).getInt("recLanguageId", 0));
        Intent hub = nextStartedService(app, AIMonitorService.class.getName());
        assertEquals(LanguageMap.getInstance().getKeyByCode(1637), hub.getStringExtra("asr.lang"));
    }

    static Intent nextStartedService(ShadowApplication app, String className) {
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
