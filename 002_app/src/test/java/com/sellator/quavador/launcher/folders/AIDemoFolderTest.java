package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-land")
public class AIDemoFolderTest {

    @Test
    public void focusMovesOverTheTilesAndBackToTheTab() {
        Launcher launcher = LauncherTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, launcher.keyHandler.contentLayout.viewPager.getCurrentItem());

        LauncherTest.press(launcher, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(launcher.findViewById(R.id.launchermap).isFocused());
        LauncherTest.press(launcher, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(launcher.findViewById(R.id.launcherPhoneComm).isFocused());
        LauncherTest.press(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(launcher.findViewById(R.id.launcheralarm).isFocused());
        LauncherTest.press(launcher, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(launcher.findViewById(R.id.launcherclock).isFocused());
        // Left from the first column goes back to the demo tab.
        LauncherTest.press(launcher, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(launcher.keyHandler.contentLayout.tabRadioLayout.tabButton2.isFocused());
    }
}
