package app.video2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.voice.DangbeiController;

import com.gala.tv.voice.VoiceClient;
import com.sellator.iqiyilibrary.IqiyiInterface;
import com.sellator.quavador.analyze.video.VideoControllerBase;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The app's video front end with the built sharjeckvideo.jar in files/video. */
@RunWith(RobolectricTestRunner.class)
public class VideoController2Test {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        for (Class<?> c : new Class<?>[] {VideoController2.class, VideoController3.class, VideoControllerBase.class,
                IqiyiInterface.class, DangbeiController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        File dir = new File(app.getFilesDir(), "video");
        dir.mkdirs();
        try (InputStream in = app.getAssets().open("sharjeckvideo.jar")) {
            Files.copy(in, new File(dir, "sharjeckvideo.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private VideoController2 load() {
        VideoController2 video = VideoController2.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> all = shadowApp.getBroadcastIntents();
        all.removeIf(i -> !action.equals(i.getAction()));
        return all;
    }

    @Test
    public void jarLoadsAndListsInstalledAppsFirst() {
        install("com.sohuott.tv.vod");
        VideoController2 video = load();
        assertTrue(video.isReady());
        assertEquals("com.sohuott.tv.vod", video.getAppList().get(0));
        assertTrue(video.checkCategory(app, "com.ktcp.video"));
        assertFalse(video.checkCategory(app, "com.example.none"));
    }

    @Test
    public void searchGoesToTheDefaultApp() {
        install("com.sohuott.tv.vod");
        install("com.vcinema.client.tv");
        app.getSharedPreferences("com.sellator.quavador.setting", 0).edit()
                .putString("defaultPackageVideo", "com.sohuott.tv.vod").commit();
        assertTrue(load().searchByRawName(null, "我要看西游记"));
        Intent search = shadowApp.getNextStartedActivity();
        assertEquals("com.sohuott.tv.vod", search.getPackage());
        assertEquals("yt://sohu.tv/search?search_txt=西游记", search.getDataString());
    }

    @Test
    public void appNamedInTheSentenceSearches() {
        install("com.vcinema.client.tv");
        install("com.sohuott.tv.vod");
        assertTrue(load().searchByRawName(null, "南瓜电影里的西游记"));
        assertEquals("ngdy://vcinema/openapp?TYPE=65&VIEW_SOURCE=38&SEARCH_TEXT=南瓜电影里的西游记",
                shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void searchGoesToTheFirstInstalledApp() {
        install("com.cibn.tv");
        assertTrue(load().searchByRawName(null, "我要看西游记"));
        Intent search = shadowApp.getNextStartedActivity();
        assertEquals("com.yunos.tv.yingshi.boutique.bundle.search.SearchActivity", search.getComponent().getClassName());
        assertEquals("cibntv_yingshi://search?search_type=1&showType=3&keyword=XYJ", search.getDataString());
    }

    @Test
    public void playbackCommandsReachTheTopApp() {
        install("com.ktcp.video");
        VideoController2 video = load();
        String[] commands = {"暂停", "下一集", "第三集", "快进五分钟"};
        for (String command : commands) {
            assertTrue(command, video.searchByRawName("com.ktcp.video", command));
        }
        List<Intent> sent = broadcasts("com.tencent.qqlivetv.play_control_req");
        assertEquals(4, sent.size());
        assertEquals(2, sent.get(0).getIntExtra("sub_type", 0));
        assertEquals(5, sent.get(1).getIntExtra("type", 0));
        assertEquals(2, sent.get(2).getIntExtra("index", 0));
        assertEquals(300, sent.get(3).getIntExtra("offset", 0));
        assertTrue(video.searchByRawName("com.ktcp.video", "退出"));
        assertEquals(4, broadcasts("com.tencent.qqlivetv.play_control_req").size());
    }

    @Test
    public void iqiyiSearchGoesThroughItsVoiceClient() throws Exception {
        install("com.gitvdemo.video");
        assertTrue(load().searchByRawName("com.gitvdemo.video", "我要看西游记"));
        for (int i = 0; i < 40 && broadcasts(VoiceClient.ACTION_VOICE_EVENT).isEmpty(); i++) {
            Thread.sleep(50);
        }
        Intent event = broadcasts(VoiceClient.ACTION_VOICE_EVENT).get(0);
        assertEquals("com.gitvdemo.video", event.getPackage());
        assertTrue(event.getStringExtra("keyword").contains("西游记"));
    }

    @Test
    public void shenmaFamilySearchAndMoviennControlAreBroadcasts() {
        install("com.bcy.tv");
        install("com.haiyin.ynnmovie");
        VideoController2 video = load();
        assertTrue(video.searchByRawName("com.bcy.tv", "我要看西游记"));
        Intent search = broadcasts("android.content.movie.search.Action").get(0);
        assertEquals("com.bcy.tv", search.getPackage());
        assertEquals("西游记", search.getStringExtra("title"));
        assertTrue(video.searchByRawName("com.haiyin.ynnmovie", "退出"));
        assertEquals("close_page", broadcasts("com.movienn.player.control").get(0).getStringExtra("action"));
    }

    @Test
    public void dangbeiControlIsABroadcast() {
        install("com.dangbei.mimir.lightos.home");
        assertTrue(load().searchByRawName("com.dangbei.mimir.lightos.home", "下一集"));
        Intent control = broadcasts("com.dangbei.video.control").get(0);
        assertEquals("com.dangbei.mimir.lightos.home", control.getPackage());
        assertTrue(control.getStringExtra("params").contains("下一集"));
    }

    @Test
    public void namedAppIsOpened() {
        install("com.ktcp.video");
        assertTrue(load().searchByRawName(null, "打开腾讯视频"));
        assertEquals("com.ktcp.video", shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void noVideoAppSpeaksAndRequestsInstall() {
        assertTrue(load().searchByRawName(null, "我要看西游记"));
        Intent tts = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.synthesizer", tts.getAction());
        assertEquals("抱歉，该设备未添加电影电视剧语音功能！", tts.getStringExtra("asr.audio.text"));
        Intent install = shadowApp.getNextStartedService();
        assertEquals("com.sellator.quavador.action.app.install", install.getAction());
        assertTrue(install.getStringExtra("app.install.url.config").endsWith("/default/video/update.xml"));
    }

    @Test
    public void openApiAppRegistersSearchesAndUnregisters() {
        install("com.example.video");
        VideoController2 video = load();
        assertTrue(video.registerNewApp("com.example.video", "com.example.video.api"));
        assertTrue(video.checkCategory(app, "com.example.video"));
        assertTrue(video.searchByRawName("com.example.video", "我要看西游记"));
        Intent search = shadowApp.getNextStartedService();
        assertEquals("com.example.video.api", search.getPackage());
        assertEquals("com.sellator.quavador.action.video", search.getAction());
        assertEquals("西游记", search.getStringExtra("keyword"));
        assertTrue(video.unregisterApp("com.example.video"));
        assertFalse(video.checkCategory(app, "com.example.video"));
    }

    private VideoController2 loadWithoutJar() throws Exception {
        VideoController2 video = VideoController2.getInstance(app);
        Field enabled = VideoController2.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(video, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isReady());
        return video;
    }

    @Test
    public void withoutTheJarTheLocalRegistrySearches() throws Exception {
        install("com.ella.tvbox");
        assertTrue(loadWithoutJar().searchByRawName(null, "我要看西游记"));
        Intent search = shadowApp.getNextStartedActivity();
        assertEquals("com.github.tvbox.osc.ui.activity.FastSearchActivity", search.getComponent().getClassName());
        assertEquals("西游记", search.getStringExtra("title"));
    }

    @Test
    public void withoutTheJarUltraHdIsSentAsUltraClarity() throws Exception {
        install("com.dangbei.mimir.lightos.home");
        assertTrue(loadWithoutJar().searchByRawName("com.dangbei.mimir.lightos.home", "切换到超高清"));
        String params = broadcasts("com.dangbei.video.control").get(0).getStringExtra("params");
        assertEquals("超清", new org.json.JSONObject(params).getString("clarity"));
    }

    /** The URL of the next install request among the started services. */
    private String installUrl() {
        Intent install = shadowApp.getNextStartedService();
        while (!"com.sellator.quavador.action.app.install".equals(install.getAction())) {
            install = shadowApp.getNextStartedService();
        }
        return install.getStringExtra("app.install.url.config");
    }

    @Test
    public void withoutTheJarTencentInstallIsFetchedOverHttps() throws Exception {
        assertTrue(loadWithoutJar().searchByRawName(null, "下载腾讯视频"));
        assertEquals("https://ad.data.vendor.example/apks/preinstall/com.ktcp.video/update.xml", installUrl());
    }

    @Test
    public void withoutTheJarIqiyiInstallIsFetchedOverHttps() throws Exception {
        assertTrue(loadWithoutJar().searchByRawName(null, "打开爱奇艺"));
        assertEquals("https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml", installUrl());
    }

    @Test
    public void withoutTheJarOpenApiAppRegistersAndUnregisters() throws Exception {
        install("com.example.video");
        VideoController2 video = loadWithoutJar();
        assertTrue(video.registerNewApp("com.example.video", "com.example.video.api"));
        assertTrue(video.searchByRawName("com.example.video", "我要看西游记"));
        Intent search = shadowApp.getNextStartedService();
        assertEquals("com.example.video.api", search.getPackage());
        assertEquals("com.sellator.quavador.action.video", search.getAction());
        assertTrue(video.unregisterApp("com.example.video"));
        assertFalse(video.checkCategory(app, "com.example.video"));
    }
}
