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

import example.vendor.data.PreinstallServer;

import java.io.File;
import java.lang.reflect.Field;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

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

    @Test
    public void noMusicAppSpeaksApologyAndRequestsInstall() throws Exception {
        shadowOf(app.getPackageManager()).removePackage("com.tencent.qqmusictv");
        shadowOf(app.getPackageManager()).removePackage("com.dangbei.dbmusic");
        PreinstallServer server = new PreinstallServer();
        int port = server.start();
        server.publish("/apks/preinstall/default/music/update.xml", "music", "https://ad.data.vendor.example/apks/music.apk");
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        try {
            MusicController music = load();
            while (shadowApp.getNextStartedService() != null) {
                // the reload request it sends to the semantic service
            }
            assertTrue(music.openByRawName("", "播放周杰伦的七里香"));
            assertTrue(FallbackMusicController.getInstance(app).openByRawName("", "播放周杰伦的七里香"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            server.stop();
        }
        for (int i = 0; i < 2; i++) { // the plug-in's MusicControllerBase, then the app's FallbackMusicController
            assertEquals("抱歉，该设备未添加音乐歌曲语音功能！", shadowApp.getNextStartedService().getStringExtra("asr.audio.text"));
            Intent installer = shadowApp.getNextStartedService();
            assertEquals("com.sellator.quavador.action.app.install", installer.getAction());
            assertEquals("https://ad.data.vendor.example/apks/preinstall/default/music/update.xml",
                    installer.getStringExtra("app.install.url.config"));
        }
    }
}
