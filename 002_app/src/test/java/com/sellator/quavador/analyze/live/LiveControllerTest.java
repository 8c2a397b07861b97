package com.sellator.quavador.analyze.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own live handlers: LiveDexController with no plug-in jar falls back to LiveController. */
@RunWith(RobolectricTestRunner.class)
public class LiveControllerTest {
    private LiveRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new LiveRig();
        // the channel lists come from the semantic package, unpacked into the cache as at start
        SpeechUtils.initSemanticPackage(rig.app, true);
    }

    private LiveDexController load() throws Exception {
        LiveDexController live = LiveDexController.getInstance(rig.app);
        Field jar = LiveDexController.class.getDeclaredField("jarEnabled");
        jar.setAccessible(true);
        jar.set(live, false); // no jar: skip the 20 s wait for it
        rig.idle();
        assertFalse(live.isJarReady());
        rig.sent();
        return live;
    }

    @Test
    public void channelByNameInRegisteredApps() throws Exception {
        rig.install("com.vst.live", "com.jerry.live.pro", "com.newtv.cboxtv");
        LiveDexController live = load();

        assertTrue(live.openByChannelName("com.vst.live", null, "我要看中央五套"));
        Intent vst = rig.find("myvst.intent.action.Live");
        assertEquals("105", vst.getStringExtra("vid"));

        assertTrue(live.openByChannelName("com.jerry.live.pro", null, "我要看湖南卫视"));
        assertEquals("liveplay2://?cname=湖南卫视", rig.find(Intent.ACTION_VIEW).getDataString());

        assertTrue(live.openByChannelName("com.newtv.cboxtv", null, "我要看央视五套"));
        Intent newtv = rig.sent().get(0);
        assertEquals("tv.newtv.cboxtv.SplashActivity", newtv.getComponent().getClassName());
        assertTrue(newtv.getStringExtra("newtvparams").startsWith("id="));
    }

    @Test
    public void nextAndPreviousChannel() throws Exception {
        rig.install("com.system.miui.cool.iptv", "com.qclive.tv", "com.qy.kktv", "com.cloudmedia.videoplayer");
        LiveDexController live = load();
        live.openByChannelName("com.system.miui.cool.iptv", null, "下一台");
        assertNotNull(rig.find("com.system.miui.cool.iptv.action.CALL_CHANNEL_NEXT"));
        live.openByChannelName("com.qclive.tv", null, "上一台");
        assertEquals("playPreChannel", rig.find("action.METV_Order").getStringExtra("order"));
        live.openByChannelName("com.qy.kktv", null, "下一台");
        assertNotNull(rig.find("com.qy.kktv.action.CHANGE_CHANNEL_NEXT"));
        live.openByChannelName("com.cloudmedia.videoplayer", null, "上一台");
        assertNotNull(rig.find("com.cloudmedia.videoplayer.PreChannel"));
    }

    @Test
    public void channelByNumber() throws Exception {
        rig.install("com.heibaitv.player", "com.vst.live");
        // a number is looked up only in the app's own list, which the program downloads for it
        rig.cacheFile("com.vst.live/vst_channel_info", "CCTV5  105  5\n");
        LiveDexController live = load();
        live.openByChannelName("com.heibaitv.player", null, "我要看八台");
        Intent hdp = rig.sent().get(0);
        assertEquals("hdp.player.LivePlayerNew", hdp.getComponent().getClassName());
        assertEquals(8, hdp.getIntExtra("ChannelNum", 0));
        live.openByChannelName("com.vst.live", null, "五台");
        assertEquals("105", rig.find("myvst.intent.action.Live").getStringExtra("vid"));
    }

    @Test
    public void channelOneIsNotTakenForChannelThirteen() throws Exception {
        rig.install("com.qclive.tv");
        // the app's own list, which the program downloads for it
        rig.cacheFile("metv_channel_info", "{\"version\":1,\"data\":{\"CCTV-13\":\"news\",\"CCTV-1\":\"general\"}}");
        LiveDexController live = load();
        assertTrue(live.openByChannelName("com.qclive.tv", null, "我要看中央一套"));
        assertEquals("general", rig.find(Intent.ACTION_MAIN).getStringExtra("code"));
    }

    @Test
    public void unregisteredAppGetsChangeChannelByName() throws Exception {
        LiveDexController live = load();
        assertTrue(live.openByChannelName("com.example.tv", null, "我要看湖南卫视"));
        Intent change = rig.find("com.example.tv.action.CHANGE_CHANNEL_BY_NAME");
        assertEquals("湖南卫视", change.getStringExtra("channel_name"));
        assertTrue(live.checkCategory("com.example.tv"));
    }

    @Test
    public void exitGoesHome() throws Exception {
        rig.install("com.vst.live");
        LiveDexController live = load();
        live.openByChannelName("com.vst.live", null, "退出");
        assertTrue(rig.find(Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void exitOpensNoLiveAppAfterGoingHome() throws Exception {
        rig.install("com.jerry.live.pro");
        LiveDexController live = load();
        assertTrue(live.openByChannelName("", null, "退出"));
        for (Intent i : rig.sent()) {
            assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
        }
    }

    @Test
    public void noLiveAppPlaysThePrompt() throws Exception {
        LiveDexController live = load();
        assertTrue(live.openByChannelName("", null, "我要看中央五套"));
        Intent tts = rig.find("com.sellator.quavador.action.synthesizer");
        assertEquals("vf_no_live_tv_available_cn.mp3", tts.getStringExtra("asr.audio.play"));
    }

    @Test
    public void openLiveLaunchesTheFirstInstalledApp() throws Exception {
        rig.install("com.qy.kktv", "com.jerry.live.pro");
        LiveDexController live = load();
        live.openLive();
        assertEquals("com.jerry.live.pro", rig.sent().get(0).getPackage());
    }

    @Test
    public void openApiAppRegistersAndUnregisters() throws Exception {
        rig.install("com.example.tv");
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
    public void suggestedListAndDefaultSettingDecide() throws Exception {
        rig.install("com.qy.kktv", "com.system.miui.cool.iptv");
        LiveDexController live = load();
        live.updateSuggestedAppList(new ArrayList<>(Arrays.asList("com.qy.kktv")));
        live.openByChannelName("", null, "下一台");
        assertNotNull(rig.find("com.qy.kktv.action.CHANGE_CHANNEL_NEXT"));
        new SharedPrefsCtl("com.sellator.quavador.setting").save(rig.app, "defaultPackageLive", "com.system.miui.cool.iptv");
        live.openByChannelName("", null, "下一台");
        assertNotNull(rig.find("com.system.miui.cool.iptv.action.CALL_CHANNEL_NEXT"));
    }
}
