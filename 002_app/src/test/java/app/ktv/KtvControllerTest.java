package app.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import app.karaoke.KtvControllerBase;

import com.sellator.quavador.analyze.karaok.KaraokControllerBase;
import com.sellator.quavador.utils.SpeechUtils;

import example.vendor.data.PreinstallServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Karaoke by voice through the app's facade, with sharjeckktv.jar in place. */
@RunWith(RobolectricTestRunner.class)
public class KtvControllerTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        for (Class<?> c : new Class<?>[]{KtvController.class, KaraokControllerBase.class, KtvControllerBase.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        SpeechUtils.initKtvJar(app, true); // the asset jar and its update XML go to files/ktv/
        assertTrue(new File(app.getFilesDir(), "ktv/sharjeckktv.jar").length() > 0);
        while (shadowApp.getNextStartedService() != null) {
            // the reload request it sends to the semantic service
        }
    }

    private void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Loads the plug-in from the jar and lets its initTask build the registry on the main looper. */
    private KtvController load() throws Exception {
        KtvController ktv = KtvController.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        Field loaded = KtvController.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        assertTrue((Boolean) loaded.get(ktv));
        return ktv;
    }

    private String activity() {
        return shadowApp.getNextStartedActivity().getDataString();
    }

    private Intent broadcast() {
        Intent i = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
        shadowApp.clearBroadcastIntents();
        return i;
    }

    @Test
    public void pluginLoadsAndListsInstalledKaraokeAppsFirst() throws Exception {
        install("com.changba.sd", "com.tencent.karaoketv");
        KtvController ktv = load();
        ArrayList list = ktv.getAppList();
        assertEquals("com.tencent.karaoketv", list.get(0));
        assertEquals("com.changba.sd", list.get(1));
        assertEquals("全民K歌[TV]", ktv.getAppListMap().get("com.tencent.karaoketv"));
        assertTrue(ktv.checkCategory("com.changba.sd"));
        assertFalse(ktv.checkCategory("com.example.unknown"));
    }

    @Test
    public void tencentKaraokeTvSongAndControls() throws Exception {
        install("com.tencent.karaoketv");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.tencent.karaoketv", "我要唱稻香"));
        assertEquals("karaoketv://?action=4&pull_from=12121&m0=1&m1=稻香&mb=false", activity());
        assertTrue(ktv.openByRawName("com.tencent.karaoketv", "下一首"));
        assertEquals("karaoketv://?action=21&pull_from=12121", activity());
        assertTrue(ktv.openByRawName("com.tencent.karaoketv", "打开原唱"));
        assertEquals("karaoketv://?action=23&pull_from=12121&m0=1", activity());
    }

    @Test
    public void changbaSongAndControls() throws Exception {
        install("com.changba.sd");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.changba.sd", "我要唱稻香"));
        Intent search = broadcast();
        assertEquals("com.changba.tv.action.control", search.getAction());
        assertEquals("com.changba.sd", search.getPackage());
        assertEquals("Search", search.getStringExtra("Command"));
        assertEquals("稻香", search.getStringExtra("Song"));
        assertTrue(ktv.openByRawName("com.changba.sd", "暂停"));
        assertEquals("Pause", broadcast().getStringExtra("Command"));
        assertTrue(ktv.openByRawName("com.changba.sd", "伴奏"));
        assertEquals("SwitchOriginal", broadcast().getStringExtra("Command"));
    }

    @Test
    public void thunderAndDangbeiSongAndControls() throws Exception {
        install("com.thunder.ktvplayer", "com.dangbei.dbmusic");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.thunder.ktvplayer", "我要唱稻香"));
        Intent song = broadcast();
        assertEquals("com.thunder.ktvplayer.VOICE_ACTION", song.getAction());
        assertEquals("leishikge://?action=order_song&m0=&m1=稻香", song.getStringExtra("uri"));
        assertTrue(ktv.openByRawName("com.thunder.ktvplayer", "下一首"));
        assertEquals("leishikge://?action=next", broadcast().getStringExtra("uri"));

        assertTrue(ktv.openByRawName("com.dangbei.dbmusic", "我要唱稻香"));
        assertTrue(activity().startsWith("music://com.dangbei.dbmusic/search_voice?key=稻香"));
        assertTrue(ktv.openByRawName("com.dangbei.dbmusic", "暂停"));
        assertEquals("music://com.dangbei.dbmusic/operate?type=1", broadcast().getDataString());
    }

    /** A singer's song: the singer names come with the semantic package that SpeechUtils unpacks into the cache. */
    @Test
    public void singersSongIsSplitByTheShippedSingerNames() throws Exception {
        install("com.thunder.ktvplayer");
        SpeechUtils.initSemanticPackage(app, true);
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.thunder.ktvplayer", "我要唱周杰伦的稻香"));
        assertEquals("leishikge://?action=order_song&m0=周杰伦&m1=稻香", broadcast().getStringExtra("uri"));
    }

    /** cn.booslink.kg has a handler only in the plug-in's family (the app's copy is its port). */
    @Test
    public void booslinkHandler() throws Exception {
        install("cn.booslink.kg");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("cn.booslink.kg", "我要唱稻香"));
        assertEquals("booslink_kg://?action=1000&m1=&m2=稻香&m3=1&pull_from=10011", activity());
        assertTrue(ktv.openByRawName("cn.booslink.kg", "下一首"));
        assertEquals("booslink_kg://?action=21&pull_from=10011", activity());
    }

    @Test
    public void singtagShineAndJmakeSongAndControls() throws Exception {
        install("com.singtagbox.tvktv", "com.shinektv.vod", "cn.jmake.karaoke.box.ott");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.singtagbox.tvktv", "我要唱稻香"));
        Intent singtag = broadcast();
        assertEquals("com.singtagbox.tvktv.action.speech.control", singtag.getAction());
        assertEquals("{\"common\":\"search\",\"singerName\":\"\",\"songName\":\"稻香\"}", singtag.getStringExtra("text"));
        assertTrue(ktv.openByRawName("com.singtagbox.tvktv", "原唱"));
        assertEquals("{\"common\":\"control\",\"action\":\"OriginTrack\"}", broadcast().getStringExtra("text"));

        assertTrue(ktv.openByRawName("com.shinektv.vod", "我要唱稻香"));
        assertEquals("shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_name\",\"song_name\":\"稻香\"}", activity());
        assertTrue(ktv.openByRawName("com.shinektv.vod", "暂停"));
        assertEquals("shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"pause\"}", activity());

        assertTrue(ktv.openByRawName("cn.jmake.karaoke.box.ott", "下一首"));
        Intent jmake = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.ktv", jmake.getAction());
        assertEquals("cn.jmake.karaoke.box.ott", jmake.getPackage());
        assertEquals("control", jmake.getStringExtra("common"));
        assertEquals("ToNext", jmake.getStringExtra("action"));
    }

    @Test
    public void noKaraokeAppSpeaksApologyAndRequestsInstall() throws Exception {
        PreinstallServer server = new PreinstallServer();
        int port = server.start();
        server.publish("/apks/preinstall/default/karaok/update.xml", "karaoke", "https://ad.data.vendor.example/apks/ktv.apk");
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        try {
            KtvController ktv = load();
            assertTrue(ktv.openByRawName("", "我要唱稻香"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            server.stop();
        }
        Intent tts = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.synthesizer", tts.getAction());
        assertEquals("抱歉，该设备未添加音乐K歌语音功能！", tts.getStringExtra("asr.audio.text"));
        Intent installer = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.app.install", installer.getAction());
        assertEquals("https://ad.data.vendor.example/apks/preinstall/default/karaok/update.xml",
                installer.getStringExtra("app.install.url.config"));
    }

    @Test
    public void singtagStopRecordingIsNotTakenForReturn() throws Exception {
        install("com.singtagbox.tvktv");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.singtagbox.tvktv", "停止录音"));
        assertEquals("{\"common\":\"control\",\"action\":\"StopRec\"}", broadcast().getStringExtra("text"));
    }

    @Test
    public void shineVoiceAccompanimentIsNotTakenForMusicVolume() throws Exception {
        install("com.shinektv.vod");
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.shinektv.vod", "人声伴奏"));
        assertEquals("shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"voice_sing\"}", activity());
    }

    @Test
    public void changbaSongsAfter1980OpenThe80sList() throws Exception {
        install("com.changba.sd");
        Bundle meta = new Bundle();
        meta.putInt("CHANNEL_ID", 263); // the build that takes voice page requests
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.changba.sd").applicationInfo.metaData = meta;
        KtvController ktv = load();
        assertTrue(ktv.openByRawName("com.changba.sd", "1980后的歌"));
        assertEquals("cbtv://changba/songlistdetail?type=2&id=823", activity());
    }

    /** The facade's setPriority reaches the plug-in (looked up as setPriority(boolean)). */
    @Test
    public void setPriorityReachesThePlugin() throws Exception {
        KtvController ktv = load();
        assertFalse(ktv.getPriority());
        ktv.setPriority(true);
        assertTrue(KaraokControllerBase.getInstance(app).getPriority());
        assertTrue(ktv.getPriority());
        assertFalse(KtvControllerBase.getInstance(app).isKtvFirst());
    }

    /** An open-API karaoke app registers, is driven over its API package's service, and unregisters. */
    @Test
    public void registerAndUnregisterOpenApp() throws Exception {
        install("com.example.ktv");
        KtvController ktv = load();
        assertTrue(ktv.registerNewApp("com.example.ktv", "com.example.ktv.api"));
        assertTrue(ktv.checkCategory("com.example.ktv"));
        assertTrue(ktv.openByRawName("com.example.ktv", "下一首"));
        Intent control = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.ktv", control.getAction());
        assertEquals("com.example.ktv.api", control.getPackage());
        assertTrue(ktv.unregisterApp("com.example.ktv"));
        assertFalse(ktv.checkCategory("com.example.ktv"));
        assertNull(shadowApp.getNextStartedService());
    }
}
