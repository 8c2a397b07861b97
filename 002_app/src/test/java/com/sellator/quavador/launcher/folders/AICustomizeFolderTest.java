package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;
import com.sellator.quavador.superuser.SettingInfo;

import app.story.StoryController;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AICustomizeFolderTest {

    @Test
    public void choosingTheDefaultStoryAppSavesItsPackage() throws Exception {
        // The app creates its category controllers on the main thread at start-up.
        StoryController.getInstance(RuntimeEnvironment.getApplication());
        Launcher launcher = LauncherTest.open();
        ArrayList story = StoryController.getInstance(launcher).getRegisteredPackages();
        Spinner spinner = (Spinner) launcher.findViewById(R.id.settings_spinner_story);
        // The folder loads each category's apps a second after it is refreshed, then applies the
        // saved choices a second later.
        for (int i = 0; i < 100 && spinner.getCount() < story.size() + 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        assertEquals(story.size() + 1, spinner.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = launcher.getSharedPreferences(SettingInfo.getSharedPrefsFileName(), 0);
        for (int i = 0; i < 100 && !story.get(0).equals(prefs.getString("defaultPackageStory", null)); i++) {
            Thread.sleep(10);
        }
        assertEquals(story.get(0), prefs.getString("defaultPackageStory", null));
    }
}
