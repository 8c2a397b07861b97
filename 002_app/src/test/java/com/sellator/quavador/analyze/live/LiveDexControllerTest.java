package com.sellator.quavador.analyze.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live plug-in: the asset jar copied to files/live, loaded and driven by LiveDexController. */
@RunWith(RobolectricTestRunner.class)
public class LiveDexControllerTest {
    private LiveRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new LiveRig();
        // the channel lists come from the semantic package, unpacked into the cache as at start
        SpeechUtils.initSemanticPackage(rig.app, true);
        SpeechUtils.initBriroRia(rig.app, true);
        assertTrue(new File(rig.app.getFilesDir(), "live/sharjecklive.jar").length() > 0);
    }

    private LiveDexController load() {
        LiveDexController live = LiveDexController.getInstance(rig.app);
        rig.idle(); // loadJar, then the plug-in's initTask
        rig.idle();
        assertTrue(live.isJarReady());
        rig.sent();
        return live;
    }

    @Test
    public void loaderLoadsThePluginAndInitialisesIt() throws Exception {
        LiveDexController live = load();
        Object plugin = live.classLoader.loadClass("com.sellator.quavador.analyze.live.LiveControllerBase")
                .getMethod("getInstance", android.content.Context.class).invoke(null, rig.app);
        assertEquals(112, plugin.getClass().getMethod("getVersion").invoke(plugin));
        assertTrue(live.checkCategory("com.vst.live"));
    }

    @Test
    public void registryListsTheInstalledLiveApps() {
        rig.install("com.qy.kktv", "com.vst.live");
        LiveDexController live = load();
        assertEquals(Arrays.asList("com.vst.live", "com.qy.kktv"), live.getAppList());
        assertEquals("MiaoKan TV", live.getAppListMap().get("com.qy.kktv"));
    }

    @Test
    public void channelByNameSwitchesInEachApp() throws Exception {
        rig.install("com.itv.live", "com.cloudmedia.videoplayer", "com.jerry.live.pro");
        // the app's own file, which the program downloads for it
        rig.cacheFile("CloudMediaLive.json", "{\"data\":[{\"voice\":\"湖南卫视\",\"target\":\"hunan\"}]}");
        LiveDexController live = load();

        assertTrue(live.openByChannelName("com.itv.live", null, "我要看中央五套"));
        Intent itv = rig.find("com.itv.live.action.CHANGE_CHANNEL_BY_NAME");
        assertNotNull(itv);
        assertEquals("com.itv.live", itv.getPackage());

        assertTrue(live.openByChannelName("com.cloudmedia.videoplayer", null, "我要看湖南卫视"));
        assertEquals("hunan", rig.find("com.cloudmedia.videoplayer.PlayChannelName").getStringExtra("channel_name"));

        assertTrue(live.openByChannelName("com.jerry.live.pro", null, "我要看湖南卫视"));
        assertEquals("liveplay2://?cname=湖南卫视", rig.find(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void shippedUpperCaseNamesAreFoundForALowerCasedQuery() {
        rig.install("com.xiaojing.tv");
        LiveDexController live = load();
        assertTrue(live.openByChannelName("com.xiaojing.tv", null, "我要看中央五套"));
        assertEquals("CCTV5", rig.find("com.dianshijia.newlive.player.PlayChannelName").getStringExtra("channel_name"));
    }

    @Test
    public void channelOneIsNotTakenForChannelThirteen() throws Exception {
        rig.install("com.qclive.tv");
        rig.cacheFile("metv_channel_info", "{\"version\":1,\"data\":{\"CCTV-13\":\"news\",\"CCTV-1\":\"general\"}}");
        LiveDexController live = load();
        assertTrue(live.openByChannelName("com.qclive.tv", null, "我要看中央一套"));
        assertEquals("general", rig.find(Intent.ACTION_MAIN).getStringExtra("code"));
    }

    @Test
    public void numberWithNoLineInTheVstListLaunchesNothing() {
        rig.install("com.vst.live");
        LiveDexController live = load();
        assertFalse(live.openByChannelName("com.vst.live", null, "五十台"));
        assertNull(rig.find("myvst.intent.action.Live"));
    }

    @Test
    public void nextAndPreviousChannel() {
        rig.install("com.itv.live");
        LiveDexController live = load();
        live.openByChannelName("com.itv.live", null, "下一台");
        assertNotNull(rig.find("com.itv.live.action.CHANGE_CHANNEL_NEXT"));
        live.openByChannelName("com.itv.live", null, "上一台");
        assertNotNull(rig.find("com.itv.live.action.CHANGE_CHANNEL_PRE"));
    }

    @Test
    public void noLiveAppPlaysThePrompt() {
        LiveDexController live = load();
        assertTrue(live.openByChannelName("", null, "我要看中央五套"));
        Intent tts = rig.find("com.sellator.quavador.action.synthesizer");
        assertEquals("vf_no_live_tv_available_cn.mp3", tts.getStringExtra("asr.audio.play"));
    }

    @Test
    public void openApiAppRegistersAndUnregisters() {
        rig.install("com.example.tv", "com.example.tv.api");
        LiveDexController live = load();
        assertTrue(live.registerNewApp("com.example.tv", "com.example.tv.api"));
        assertTrue(live.getAppList().contains("com.example.tv"));
        live.openByChannelName("com.example.tv", null, "我要看中央五套");
        Intent open = rig.find("com.sellator.quavador.action.live");
        assertEquals("com.example.tv.api", open.getPackage());
        assertTrue(live.unregisterApp("com.example.tv"));
        assertFalse(live.checkCategory("com.example.tv"));
    }

    @Test
    public void defaultAppSettingDecides() {
        rig.install("com.itv.live", "com.kukantv");
        LiveDexController live = load();
        live.updateSuggestedAppList(new ArrayList<>(Arrays.asList("com.kukantv")));
        live.openByChannelName("", null, "下一台");
        assertNotNull(rig.find("com.kukantv.action.CHANGE_CHANNEL_NEXT"));
        new SharedPrefsCtl("com.sellator.quavador.setting").save(rig.app, "defaultPackageLive", "com.itv.live");
        live.openByChannelName("", null, "下一台");
        assertNotNull(rig.find("com.itv.live.action.CHANGE_CHANNEL_NEXT"));
    }
}
