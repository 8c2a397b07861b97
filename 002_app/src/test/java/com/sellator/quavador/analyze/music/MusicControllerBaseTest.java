package com.sellator.quavador.analyze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The music plug-in, driven the way the app's loader drives it (setCustomerID, initTask). */
@RunWith(RobolectricTestRunner.class)
public class MusicControllerBaseTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        Field f = MusicControllerBase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        for (String pkg : new String[]{"com.tencent.qqmusictv", "com.dangbei.dbmusic"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private MusicControllerBase load() {
        MusicControllerBase music = MusicControllerBase.getInstance(app);
        music.setCustomerID("");
        music.initTask();
        shadowOf(Looper.getMainLooper()).idle();
        return music;
    }

    private Intent activity() {
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void pluginLoadsAndListsMusicApps() throws Exception {
        MusicControllerBase music = load();
        assertTrue(music.checkCategory("com.tencent.qqmusictv"));
        assertEquals("com.dangbei.dbmusic", music.getAppList().get(0));
        assertEquals("QQ音乐", music.getAppListMap().get("com.tencent.qqmusictv"));
    }

    @Test
    public void playNextAndPauseReachQqMusicTv() throws Exception {
        MusicControllerBase music = load();
        assertTrue(music.openByRawName("com.tencent.qqmusictv", "播放周杰伦的七里香"));
        Intent search = activity();
        assertEquals("com.tencent.qqmusictv.app.activity.DispacherActivityForThird", search.getComponent().getClassName());
        assertEquals("com.ktcp.music.MusicTV", search.getAction());
        assertEquals("musictv://?action=8&search_key=周杰伦的七里香&m1=true", search.getDataString());
        assertTrue(music.openByRawName("com.tencent.qqmusictv", "下一首"));
        assertEquals("musictv://?action=20&m0=3&m1=0", activity().getDataString());
        assertTrue(music.openByRawName("com.tencent.qqmusictv", "暂停"));
        assertEquals("musictv://?action=20&m0=1&m1=0", activity().getDataString());
    }

    @Test
    public void dangbeiMusicPlays() throws Exception {
        MusicControllerBase music = load();
        assertTrue(music.openByRawName("com.dangbei.dbmusic", "播放周杰伦的七里香"));
        Intent play = activity();
        assertEquals("com.dangbei.dbmusic.action.foreign_play", play.getAction());
        assertTrue(play.getDataString().startsWith("music://com.dangbei.dbmusic/search_voice?key=周杰伦的七里香"));
        assertTrue(music.openByRawName("com.dangbei.dbmusic", "下一首"));
        assertEquals("music://com.dangbei.dbmusic/operate?type=4", shadowApp.getBroadcastIntents().get(0).getDataString());
    }
}
