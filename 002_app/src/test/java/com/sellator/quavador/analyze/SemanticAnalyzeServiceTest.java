package com.sellator.quavador.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.AlarmClock;

import app.device.AppConfig;
import app.scene.SceneInfoStore;
import app.scene2.SceneController;
import app.training.TrainingController;
import app.semantic.SemanticAnalyzeMainTask;

import com.sellator.quavador.analyze.behavior.BehaviorService;
import com.sellator.quavador.analyze.general.GeneralController;
import com.sellator.quavador.analyze.general.GeneralSemanticAnalyze;
import com.sellator.quavador.utils.SpeechUtils;

import voiceservice.IVoiceService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.lang.reflect.Modifier;

/**
 * A recognised sentence ("asr.Result") goes through SemanticAnalyzeService and the semantic task to
 * the handler of its category; categories come from the semantic package in the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class SemanticAnalyzeServiceTest {
    private Application app;
    private ShadowApplication shadowApp;
    private SemanticAnalyzeService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        resetSingletons();
        ShadowSettings.setCanDrawOverlays(true);
        AppConfig.promptWaitSeconds = 30; // time enough for the test to answer the prompt
        SpeechUtils.initSemanticPackage(app, true);
        // The plug-in jars in place, as the hub's start puts them, so the loaders find them.
        SpeechUtils.initBriroRia(app, true);
        SpeechUtils.initVideoJar(app, true);
        SpeechUtils.initKtvJar(app, true);
        SpeechUtils.initMusicJar(app, true);
        service = Robolectric.setupService(SemanticAnalyzeService.class);
        // The plug-ins' initTask builds their registries on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        Field running = SemanticAnalyzeMainTask.class.getDeclaredField("taskRunning");
        running.setAccessible(true);
        running.set(null, false);
        AppConfig.promptWaitSeconds = 3;
        resetSingletons(); // none of them outlives this test's application
    }

    /** Singletons keep the first test's context: clear those the task and its analyzer hold. */
    private static void resetSingletons() throws Exception {
        for (Field f : SemanticAnalyzeMainTask.class.getDeclaredFields()) {
            clear(f.getType());
        }
        clear(GeneralSemanticAnalyze.class);
        clear(GeneralController.class);
        clear(SceneInfoStore.class);
        clear(alarm.AlarmController.class);
        clear(com.sellator.quavador.analyze.karaok.KaraokControllerBase.class);
        clear(app.karaoke.KtvControllerBase.class);
        clear(com.sellator.quavador.analyze.music.MusicControllerBase.class);
        clear(app.karaoke2.FallbackMusicController.class);
        clear(com.sellator.quavador.analyze.video.VideoControllerBase.class);
        clear(com.sellator.quavador.analyze.live.LiveControllerBase.class);
    }

    private static void clear(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    private Thread startSentence(String text) throws Exception {
        service.onStartCommand(new Intent(app, SemanticAnalyzeService.class).putExtra("asr.Result", text), 0, 1);
        Field t = SemanticAnalyzeService.class.getDeclaredField("analyzeThread");
        t.setAccessible(true);
        return (Thread) t.get(service);
    }

    private void say(String text) throws Exception {
        startSentence(text).join(20000);
    }

    /** The text the next started service was given to speak, or null. */
    private String nextSpoken() {
        Intent i;
        while ((i = shadowApp.getNextStartedService()) != null) {
            if (i.hasExtra("asr.audio.text")) {
                return i.getStringExtra("asr.audio.text");
            }
        }
        return null;
    }

    private long recordedCategory() {
        return nextServiceOf(BehaviorService.class).getLongExtra("asr.behavior.ai.category", 0);
    }

    private Intent nextServiceOf(Class<?> cls) {
        return nextServiceNamed(cls.getName());
    }

    private Intent nextServiceNamed(String className) {
        Intent i;
        while ((i = shadowApp.getNextStartedService()) != null) {
            if (i.getComponent() != null ? i.getComponent().getClassName().equals(className) : className.equals(i.getPackage())) {
                return i;
            }
        }
        return null;
    }

    private void install(String pkg, String label) {
        installApp(pkg);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    private void setTopApp(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager s = shadowOf(usm);
        s.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    @Test
    public void openAppByNameAndRecordTheBehaviour() throws Exception {
        install("com.example.tvhome", "电视家");
        say("打开电视家");
        Intent started = shadowApp.getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.tvhome", started.getComponent().getPackageName());

        Intent behaviour = nextServiceOf(BehaviorService.class);
        assertEquals("打开电视家", behaviour.getStringExtra("asr.behavior.ai.result"));
        Robolectric.buildService(BehaviorService.class, behaviour).create().startCommand(0, 1);
        JSONObject last = new JSONObject(SceneInfoStore.getInstance(app).getSceneJson());
        assertEquals(0x2L, last.getLong("category"));
    }

    @Test
    public void nothingHandlesTheTextPlaysTheUnknownPrompt() throws Exception {
        say("嗯嗯");
        Intent audio = nextServiceNamed("com.sellator.quavador.sylelin.SpeechSynthesizerService");
        assertNotNull(audio);
        assertEquals("asr.audio.play.unknown", audio.getStringExtra("asr.audio.play"));
    }

    @Test
    public void alarmSentenceSetsAnAlarm() throws Exception {
        say("明天早上七点半叫醒我");
        Intent alarm = shadowApp.getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test
    public void translateSentenceStartsTheTranslateSession() throws Exception {
        say("打开翻译");
        Intent translate = nextServiceNamed("com.sellator.quavador.analyze.translate.TranslateService");
        assertEquals("打开翻译", translate.getStringExtra("asr.translate.query"));
    }

    /** Another kind of app is on top: the prompt comes up; confirm lets the step run, cancel stops it. */
    private Thread promptFor(String text) throws Exception {
        setTopApp("com.example.notes");
        Thread run = startSentence(text);
        Intent prompt = null;
        for (int i = 0; i < 200 && prompt == null; i++) {
            Thread.sleep(100);
            Intent next = nextServiceOf(SemanticAnalyzeService.class);
            if (next != null && next.hasExtra("asr.prompt")) {
                prompt = next;
            }
        }
        assertNotNull(prompt);
        service.onStartCommand(prompt, 0, 2);
        assertNotNull(service.mLayout);
        return run;
    }

    @Test
    public void confirmOverlayConfirmRunsTheStep() throws Exception {
        Thread run = promptFor("淘宝搜索手机");
        service.mLayout.findViewById(com.sellator.quavador.R.id.focusButton).performClick();
        assertNull(service.mLayout);
        run.join(20000);
        Intent search = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getDataString().startsWith("http://s.taobao.com/search"));
    }

    @Test
    public void confirmOverlayCancelSkipsTheStep() throws Exception {
        Thread run = promptFor("淘宝搜索手机");
        service.onStartCommand(new Intent(app, SemanticAnalyzeService.class).putExtra("asr.action", "asr.cancel"), 0, 3);
        assertNull(service.mLayout);
        run.join(20000);
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void weatherSentenceStartsTheWeatherService() throws Exception {
        say("明天天气怎么样");
        assertEquals("明天天气怎么样", nextServiceNamed("com.sellator.quavador.analyze.weather.WeatherService")
                .getStringExtra("asr.weather.query"));
    }

    @Test
    public void keywordMapRewritesTheSentence() throws Exception {
        say("天气怎么样");
        assertEquals("今天天气", nextServiceNamed("com.sellator.quavador.analyze.weather.WeatherService")
                .getStringExtra("asr.weather.query"));
    }

    @Test
    public void stockSentenceStartsTheStockService() throws Exception {
        say("上证指数多少点");
        assertEquals("上证指数多少点", nextServiceNamed("com.sellator.quavador.analyze.stock.StockService")
                .getStringExtra("asr.stock.query"));
    }

    /** Skills whose app is not on the device say so and offer it for download. */
    @Test
    public void storyRequestReachesTheStorySkill() throws Exception {
        say("讲个故事");
        assertEquals("下载故事软件", nextServiceNamed("com.sellator.quavador.appmanager.AppInstallService")
                .getStringExtra("app.install.keyword"));
    }

    @Test
    public void educationRequestReachesTheEducationSkill() throws Exception {
        say("智慧教育课堂");
        assertEquals("下载学习软件", nextServiceNamed("com.sellator.quavador.appmanager.AppInstallService")
                .getStringExtra("app.install.keyword"));
    }

    @Test
    public void cookbookRequestReachesTheCookbookSkill() throws Exception {
        say("红烧肉怎么做");
        assertEquals("下载菜谱软件", nextServiceNamed("com.sellator.quavador.appmanager.AppInstallService")
                .getStringExtra("app.install.keyword"));
    }

    @Test
    public void navigationRequestReachesTheNavigationSkill() throws Exception {
        say("导航到天安门");
        assertTrue(nextSpoken().contains("语音导航"));
    }

    @Test
    public void snacksOrderReachesTheSnacksSkill() throws Exception {
        say("我想订外卖");
        assertTrue(nextSpoken().contains("语音订餐"));
    }

    @Test
    public void smartHomeSentenceReachesTheIotStep() throws Exception {
        say("打开客厅的灯");
        assertTrue(nextSpoken().contains("智能家居"));
        assertEquals(0x80000000L, recordedCategory());
    }

    @Test
    public void videoSearchReachesTheVideoPlugin() throws Exception {
        say("我想看流浪地球");
        assertTrue(nextSpoken().contains("电影电视剧"));
        assertEquals(0x8L, recordedCategory());
    }

    @Test
    public void psVideoSearchReachesTheVideoService() throws Exception {
        say("老年大学");
        assertEquals("老年大学", nextServiceNamed("com.sellator.uvideo.services.VoiceService").getStringExtra("KEYWORD"));
    }

    @Test
    public void chatQuestionReachesTheChatSkill() throws Exception {
        say("讲一个笑话");
        assertEquals("讲一个笑话", nextServiceNamed("com.sellator.quavador.analyze.interact.InteractService")
                .getStringExtra("asr.interact.query"));
        assertEquals(0x8000L, recordedCategory());
    }

    private void installApp(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** The plug-in families (from their asset jars) take the sentence to the app that is on the device. */
    @Test
    public void karaokeSentenceReachesTheKaraokeApp() throws Exception {
        installApp("com.thunder.ktvplayer");
        say("我要唱稻香");
        Intent song = shadowApp.getBroadcastIntents().get(0);
        assertEquals("com.thunder.ktvplayer.VOICE_ACTION", song.getAction());
        assertEquals("leishikge://?action=order_song&m0=&m1=稻香", song.getStringExtra("uri"));
    }

    @Test
    public void musicSentenceReachesTheMusicApp() throws Exception {
        installApp("com.dangbei.dbmusic");
        say("我想听周杰伦的七里香");
        Intent play = shadowApp.getNextStartedActivity();
        assertEquals("com.dangbei.dbmusic.action.foreign_play", play.getAction());
        assertTrue(play.getDataString().startsWith("music://com.dangbei.dbmusic/search_voice?key="));
    }

    @Test
    public void liveChannelReachesTheLiveApp() throws Exception {
        installApp("com.jerry.live.pro");
        say("我要看湖南卫视");
        Intent play = shadowApp.getBroadcastIntents().get(0);
        assertEquals("liveplay2://?cname=湖南卫视", play.getDataString());
        assertEquals(0x4L, recordedCategory());
    }

    /** The channel named in the sentence is the one played, from the shipped channel list. */
    @Test
    public void liveChannelNameIsTheChannelPlayed() throws Exception {
        installApp("com.vst.live");
        say("我要看浙江卫视");
        assertEquals("117", String.valueOf(shadowApp.getNextStartedActivity().getExtras().get("vid")));
        say("我要看中央五套");
        assertEquals("105", String.valueOf(shadowApp.getNextStartedActivity().getExtras().get("vid")));
    }

    /** An app registered for its top scene takes the sentences said while it is on top. */
    @Test
    public void topSceneAppTakesTheSentence() throws Exception {
        installApp("com.example.game");
        assertTrue(quavador.topscene.TopSceneController.getInstance(app).registerApp("com.example.game", null));
        setTopApp("com.example.game");
        say("跳到下一关");
        Intent scene = nextServiceNamed("com.example.game");
        assertEquals("com.sellator.quavador.action.top.scene", scene.getAction());
        assertEquals("跳到下一关", scene.getStringExtra("keyword"));
        assertEquals(1L << 60, recordedCategory());
    }

    /** The reload action reaches the task: the open-apps list it rereads decides which keyword app takes the text. */
    @Test
    public void reloadOpenAppsReachesTheKeywordApps() throws Exception {
        installApp("com.example.lampa");
        installApp("com.example.lampb");
        SceneController keywordApps = SceneController.getInstance(app);
        keywordApps.registerApp("com.example.lampa", "A", new String[]{"开灯"});
        keywordApps.registerApp("com.example.lampb", "B", new String[]{"开灯"});
        Files.write(new File(app.getCacheDir(), "openapplist.json").toPath(),
                "{\"applist\":[{\"category\":\"0x0800000000000000\",\"action\":\"enable\",\"id\":\"com.example.lampb\"}]}".getBytes("UTF-8"));
        service.onStartCommand(new Intent(app, SemanticAnalyzeService.class).putExtra("asr.action", "asr.action.reload.open.apps"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        say("开灯");
        Intent scene = nextServiceNamed("com.example.lampb");
        assertEquals("com.sellator.quavador.action.device.scene", scene.getAction());
        assertEquals("开灯", scene.getStringExtra("keyword"));
    }

    /** A corporate app's own commands (com.sellator.mydemo's voice service, here a local binder) take its sentences. */
    @Test
    public void corporateCommandReachesTheCorporateApp() throws Exception {
        final List<String> done = new ArrayList<>();
        IVoiceService.Stub demo = new IVoiceService.Stub() {
            { attachInterface(this, "com.sellator.mydemo.IVoiceServiceInterface"); }
            public IBinder asBinder() { return this; }
            public List getCommands() { return Arrays.asList("会议室"); }
            public String processText(String text) { done.add(text); return "success"; }
        };
        installApp("com.sellator.mydemo");
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName("com.sellator.mydemo", "com.sellator.mydemo.VoiceService"), demo);
        service = Robolectric.setupService(SemanticAnalyzeService.class);
        shadowOf(Looper.getMainLooper()).idle();
        say("预订三楼的会议室");
        assertEquals(Arrays.asList("预订三楼的会议室"), done);
        assertEquals(0x1000000L, recordedCategory());
    }

    /** A registered training app on top takes the sentence as its own search. */
    @Test
    public void trainingAppOnTopTakesTheSentence() throws Exception {
        installApp("com.bm001.ehome.tv");
        assertTrue(TrainingController.getInstance(app).registerApp("com.bm001.ehome.tv"));
        setTopApp("com.bm001.ehome.tv");
        say("搜索月嫂培训课程");
        Intent training = nextServiceNamed("com.bm001.ehome.tv");
        assertEquals("com.sellator.quavador.action.training", training.getAction());
        assertEquals(0x40000000L, recordedCategory());
    }
}
