package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mibeto.inputmethod.activity.SettingsActivity;
import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIInputMethodFolderTest {

    @Test
    public void shortcutOpensTheInputMethodSettings() {
        Launcher launcher = LauncherTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.input_method_settings_button).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
