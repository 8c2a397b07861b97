package com.sellator.quavador.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.shadows.ShadowInstrumentation;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.folders.AIAboutFolder;
import com.sellator.quavador.launcher.folders.AIPhoneCtrolFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Launcher launcher;
    private ContentLayout content;

    @Before
    public void setUp() {
        launcher = open();
        content = launcher.keyHandler.contentLayout;
    }

    /** Opens the launcher as a TV shows it: focused window, not in touch mode. */
    public static Launcher open() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().windowFocusChanged(true).get();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /** Sends a key the way the window does: to the activity first, then focus navigation. */
    public static void press(Launcher launcher, int keyCode) {
        View decor = launcher.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsTabsAndFolders() {
        assertEquals(8, content.viewPager.getAdapter().getCount());
        assertEquals("手机控制", content.tabRadioLayout.tabButton0.getText().toString());
        assertEquals("关于我们", content.tabRadioLayout.tabButton7.getText().toString());
        assertTrue(content.viewPager.getChildAt(0) instanceof AIPhoneCtrolFolder);
        assertTrue(content.viewPager.getChildAt(7) instanceof AIAboutFolder);
        assertTrue(content.tabRadioLayout.tabButton0.isSelected());
    }

    @Test
    public void keysMoveBetweenTabsAndIntoAFolder() {
        content.tabRadioLayout.focusTab(6);
        shadowOf(Looper.getMainLooper()).idle();
        press(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(content.tabRadioLayout.tabButton7.isFocused());
        assertEquals(7, content.viewPager.getCurrentItem());

        press(launcher, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(launcher.findViewById(R.id.button2).isFocused());

        // Left in a folder hands the key to the folder, which gives the focus back to its tab.
        press(launcher, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(content.tabRadioLayout.tabButton7.isFocused());

        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(launcher.isFinishing());
    }
}
