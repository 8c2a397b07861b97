package app.karaoke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sellator.quavador.analyze.music.MusicControllerBase;
import com.sellator.quavador.utils.SpeechUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Music by voice through the app's MusicController, with sharjeckmusic.jar in place. */
@RunWith(RobolectricTestRunner.class)
public class MusicControllerTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        for (Class<?> c : new Class<?>[]{MusicController.class, MusicControllerBase.class, FallbackMusicController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        SpeechUtils.initMusicJar(app, true); // the asset jar and its update XML go to files/music/
        assertTrue(new File(app.getFilesDir(), "music/sharjeckmusic.jar").length() > 0);
        for (String pkg : new String[]{"com.tencent.qqmusictv", "com.dangbei.dbmusic"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private MusicController load() throws Exception {
        MusicController music = MusicController.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        Field loaded = MusicController.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        assertTrue((Boolean) loaded.get(music));
        return music;
    }

    private Intent activity() {
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void pluginLoadsAndListsMusicApps() throws Exception {
        MusicController music = load();
        assertTrue(music.checkCategory("com.tencent.qqmusictv"));
        assertEquals("com.dangbei.dbmusic", music.getAppList().get(0));
        assertEquals("QQ音乐", music.getAppListMap().get("com.tencent.qqmusictv"));
    }

    @Test
    public void playNextAndPauseReachQqMusicTv() throws Exception {
        MusicController music = load();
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
        MusicController music = load();
        assertTrue(music.openByRawName("com.dangbei.dbmusic", "播放周杰伦的七里香"));
        Intent play = activity();
        assertEquals("com.dangbei.dbmusic.action.foreign_play", play.getAction());
        assertTrue(play.getDataString().startsWith("music://com.dangbei.dbmusic/search_voice?key=周杰伦的七里香"));
        assertTrue(music.openByRawName("com.dangbei.dbmusic", "下一首"));
        assertEquals("music://com.dangbei.dbmusic/operate?type=4", shadowApp.getBroadcastIntents().get(0).getDataString());
    }
}
