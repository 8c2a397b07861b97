package com.sellator.quavador.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    /** A spoken name in simplified Chinese finds the app whose label is written in traditional. */
    @Test
    public void spokenNameFindsAppWithTraditionalLabel() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName component = new ComponentName("com.example.tvvideo", "com.example.tvvideo.Main");
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = "騰訊視頻";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);

        assertEquals("com.example.tvvideo", BaseUtils.getPackageByName(context, "打开腾讯视频"));
        assertEquals("", BaseUtils.getPackageByName(context, "打开爱奇艺"));
    }
}
