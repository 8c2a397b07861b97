/*
 * Turns one recognized speech text into an action by choosing which voice handler should take it.
 * processAsrText rewrites the text from a keyword file in the cache directory, finds the
 * foreground package and its category bits, and asks GeneralSemanticAnalyze for the text's
 * category bits and keywords. It then tries handlers in a fixed order until one reports success:
 * the top app's categories first when they overlap the text's bits, then the full priority chain,
 * the general parser, the top-scene controller and the interact controller. Each step is gated by
 * a category bit, by the interrupted flag and by whether an earlier step already succeeded, and
 * the bits of successful steps are collected in resultCategory for a behavior bundle. Several
 * helpers can block on a spoken prompt while markInterrupted or clearInterruptFlags, called from
 * another thread, end the wait.
 */
package app.semantic;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.aidl.AidlController;
import app.priledor.device.PrileDorController;
import app.demo.DemoServiceClient;
import app.device.AppConfig;
import app.device.SystemHelper;
import app.ktv.KtvController;
import app.scene.SceneClock;
import app.scene.SceneInfoStore;
import app.story.StoryController;
import app.ticket.VoiceDispatcher;
import app.ticket2.AiTicketController;
import app.video2.VideoController2;
import app.voice.DangbeiController;

import quavador.topscene.TopSceneController;
import alarm.AlarmController;
import appstore.AppStoreController;
import app.training.TrainingController;
import app.chat.ChatController;
import devicecontrol.DeviceControlController;
import education.EducationController;
import interact.InteractController;
import iot.IotController;
import app.karaoke2.MusicController;
import app.navigation.AiNavigationController;
import app.scene2.SceneController;
import app.cook.CookController;
import app.shopping.ShoppingController;
import snacks.SnacksController;
import speech.SpeechEngineManager;
import app.voice.VideoSearchController;
import weather.WeatherVoiceQuery;

import com.sellator.quavador.analyze.general.GeneralController;
import com.sellator.quavador.analyze.general.GeneralSemanticAnalyze;
import com.sellator.quavador.analyze.general.SemanticInfo;
import com.sellator.quavador.analyze.general.WordsAnalyseUtil;
import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Runs one recognized text through a chain of category handlers. The text is held between
 * setAsrText and run. The static taskRunning flag lets only one run proceed at a time across all
 * instances; a run started meanwhile returns at once, and its text is processed when the running
 * one ends.
 */
public class SemanticAnalyzeMainTask implements Runnable {

    /**
     * Set true when waitForUserResponse sends a prompt and cleared by clearInterruptFlags; the
     * wait loop reads a cleared flag as a normal answer.
     */
    private boolean promptActive = false; // 提示词是否已正常处理.
    /**
     * Set by markInterrupted and cleared at the start of run and by clearInterruptFlags; while
     * set, every step of runPriorityAnalyzeTask and runGeneralAnalyze is skipped.
     */
    private boolean interrupted = false; // 待处理的语义是否已经被中断 (用于语义优先级控制).
    /**
     * Read from AppConfig once, when the task is built; each unit is one one-second poll in
     * waitForUserResponse.
     */
    private final int maxWaitSeconds = AppConfig.promptWaitSeconds; // 用户在多长时间内不响应则认为用户不再使用语音功能.

    private Context context = null;

    /**
     * Guarded by the class lock in setAsrText, run and finishRun, and shared by every instance.
     */
    private static boolean taskRunning = false;
    private static boolean resetPending = false;
    /**
     * A single slot: while a run is active the latest text wins and any earlier pending text is
     * replaced.
     */
    private static String pendingText = null;

    /**
     * Holds the text for the current run; processAsrText replaces it with the mapped text and
     * finishRun clears it.
     */
    private String asrText;
    private String topApp;
    /**
     * Bit set of the steps that succeeded, reset at the start of processAsrText and sent in the
     * behavior bundle.
     */
    private long resultCategory;
    /**
     * Set per text in processAsrText and read by the foreground gates in the run*Task helpers; a
     * top app equal to this app's own package can also force it true.
     */
    private boolean isHome;

    private LiveDexController     liveAnalyzer  ; // 直播解析
    private MusicController     musicAnalyzer ;  // 音乐解析
    private KtvController karaokeAnalyzer;  // K歌解析
    private VideoController2     videoAnalyzer ;  // 视频解析
    private StoryController     storyAnalyzer = null;  // 故事解析
    private VideoSearchController voiceAnalyzer;  // PS视频解析
    private PrileDorController   homeAnalyzer    ;  // AI技能解析
    private CookController    sceneAnalyzer   ;  // 场景解析
    private GeneralController generalController ;  // 通用语音命令解析

    private WeatherVoiceQuery systemController;  // 天气解析
    private VoiceDispatcher settingsController;  // 系统设置解析
    private GeneralSemanticAnalyze semanticAnalyzer = null;  // 语音语义解析实用程序类 (用于分析识别语音)
    private SpeechEngineManager phoneCallController;  // 语音呼叫控制
    private ChatController chatAnalyzer;  // 聊天解析
    private EducationController educationAnalyzer ;  // AI课堂解析控制
    private AidlController topAppProvider ;  // 获取当前最顶部运行的应用
    private ShoppingController shoppingAnalyzer ;  // 购物解析
    private InteractController reminderController;
    private AlarmController      alarmController;
    private DemoServiceClient corporateAnalyzer ;
    private SnacksController navigationAnalyzer ;  // 导航解析
    private AiNavigationController alarmSceneController ; // 路线导航
    private AiTicketController mapController ; // 地图导航
    private AppStoreController appStoreAnalyzer ; // 应用商店语音控制
    private TrainingController voiceAssistantAnalyzer ; // 语音助手控制
    private DeviceControlController deviceControlAnalyzer ; // 设备控制
    private IotController iotAnalyzer;
    private TopSceneController aiManagerAnalyzer;
    private SceneController remoteCommandController;

    /**
     * Handlers come from getInstance, except DemoServiceClient, which is built new for each task
     * object. The setters at the end hand eleven of these handlers to the semantic analyzer before
     * any text is parsed.
     */
    public SemanticAnalyzeMainTask(Context context) {

        this.context = context;
        asrText = null;
        topApp = null;

        this.liveAnalyzer     = LiveDexController.getInstance(context);
        this.musicAnalyzer    = MusicController.getInstance(context);
        this.karaokeAnalyzer       = KtvController.getInstance(context);
        this.videoAnalyzer    = VideoController2.getInstance(context);
        this.storyAnalyzer            = StoryController.getInstance(context);
        this.voiceAnalyzer = VideoSearchController.getInstance(context);

        this.homeAnalyzer       = PrileDorController.getInstance(context);
        this.sceneAnalyzer      = CookController.getInstance(context);
        this.generalController      = GeneralController.getInstance(context);

        this.systemController    = WeatherVoiceQuery.getInstance(context);
        this.settingsController  = VoiceDispatcher.getInstance(context);
        this.semanticAnalyzer   = GeneralSemanticAnalyze.getInstance(context);
        this.phoneCallController      = SpeechEngineManager.getInstance(context);
        this.chatAnalyzer           = ChatController.getInstance(context);
        this.educationAnalyzer      = EducationController.getInstance(context);
        this.topAppProvider           = AidlController.getInstance(context);
        this.shoppingAnalyzer       = ShoppingController.getInstance(context);
        this.reminderController           = InteractController.getInstance(context);
        this.alarmController = AlarmController.getInstance(context);
        this.corporateAnalyzer = new DemoServiceClient(context);
        this.navigationAnalyzer     = SnacksController.getInstance(context);
        this.alarmSceneController      = AiNavigationController.getInstance(context);
        this.mapController        = AiTicketController.getInstance(context);
        this.appStoreAnalyzer = AppStoreController.getInstance(context);
        this.voiceAssistantAnalyzer = TrainingController.getInstance(context);
        this.deviceControlAnalyzer = DeviceControlController.getInstance(context);
        this.iotAnalyzer = IotController.getInstance(context);
        this.aiManagerAnalyzer = TopSceneController.getInstance(context);
        this.remoteCommandController = SceneController.getInstance(context);

        // 将各语义分析接口注册给语义分析实用程序类 (便于其调用)
        semanticAnalyzer.setAILive(this.liveAnalyzer);
        semanticAnalyzer.setPrileDor(this.homeAnalyzer);
        semanticAnalyzer.setAIShopping(this.shoppingAnalyzer);
        semanticAnalyzer.setAIStory(this.storyAnalyzer);
        semanticAnalyzer.setAppStore(this.appStoreAnalyzer);
        semanticAnalyzer.setAIVideo(this.videoAnalyzer);
        semanticAnalyzer.setAIMusic(this.musicAnalyzer);
        semanticAnalyzer.setAIKaraoke(this.karaokeAnalyzer);
        semanticAnalyzer.setAIEducation(this.educationAnalyzer);
        semanticAnalyzer.setPSVideo(this.voiceAnalyzer);
        semanticAnalyzer.setCorporate(this.corporateAnalyzer);
    }

    /**
     * Runs the priority chain with a narrowed category set so the foreground app's own categories
     * get the first try. A zero topAppCat returns false at once; otherwise the result is whatever
     * runPriorityAnalyzeTask reports for the reduced set, and processAsrText skips its full chain
     * only when that is true.
     */
    private boolean runTopAppPriorityTask(long topAppCat, SemanticInfo semanticInfo, String asrText) {
        MyLog.d("SemanticAnalyzeMainTask", "topAppPriorityAnalyzeTask.");

        if (topAppCat == 0) {
            return false;
        }

        long category = semanticInfo.getAsrCategory();

        boolean result = false;

        {
            // The fresh SemanticInfo is given the keyword map of the original, so
            // hasOtherCategoryKeyword sees the same keywords while only the category bits differ.
            SemanticInfo reducedInfo = new SemanticInfo();

            reducedInfo.setKeywordMap(semanticInfo.getKeywordMap());

            // 只保留以下类别, 并加上顶部应用的类别.
            category = category & 0x2000000L | (category & 0x1L | topAppCat | category & 0x2L | category & 0x4L
                    | category & 0x100L | category & 0x4000L | category & 0x20000L | category & 0x1000L
                    | category & 0x1000000L | category & 0x40000L | category & 0x200L | category & 0x100000L
                    | category & 0x80000L | category & 0x10L | category & 0x80000000L | category & 0x400L
                    | category & 0x800000L);

            // The mask keeps only the listed bits of category and ORs in every topAppCat bit,
            // since & binds tighter than |. Example: category 0x8108 (bits 0x8, 0x100, 0x8000)
            // with topAppCat 0x8 gives 0x108: 0x100 survives from the list, 0x8 comes back through
            // topAppCat, and 0x8000 is dropped.
            reducedInfo.setAsrCategory(category);
            result = runPriorityAnalyzeTask(reducedInfo, asrText, topAppCat);
        }

        return result;
    }

    /**
     * Sends a prompt and polls once a second, for at most maxWaitSeconds, for the outcome. Returns
     * true when promptActive is cleared or the wait runs out, and false when interrupted is set or
     * the sleep throws. Being synchronized, it holds the instance lock while sleeping, so
     * markInterrupted and clearInterruptFlags, which are not synchronized, are what end it early.
     */
    private synchronized boolean waitForUserResponse(String prompt){
        // With prompting switched off the caller goes ahead at once, and the deep-clean service is
        // still scheduled five seconds later.
        if(!AppConfig.promptWaitEnabled){
            releaseAimanager(5000);
            return true;
        }
        SpeechUtils.sendPromptAction(context, prompt);

        promptActive = true;
        interrupted = false;

        // Post-decrement leaves index at -1 when every poll passes without a break, and at zero or
        // more after a break; the check below uses this to tell a timeout from an early exit. With
        // maxWaitSeconds at zero the loop body never runs and the call counts as a timeout.
        int index = maxWaitSeconds;
        boolean valid = true;
        boolean handled = false;

        // 在用户没有中断且用户在指定等待时间内没有响应的情况下等待.
        while (index-- > 0) {
            try {
                Thread.sleep(1000);
                if (!promptActive) {
                    // 正常处理.
                    handled = true;
                    break;
                }
                else if (interrupted) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        // On timeout valid keeps its initial true, so after the prompt is closed the caller still
        // proceeds.
        if (index < 0) {
            // 用户在指定时间内没有响应，则认为用户不再使用语音功能，并关闭提示.
            SpeechUtils.sendPromptAction(context, "asr.prompt.close");
        } else {
            // An early exit is valid only if it came from promptActive being cleared; an interrupt
            // or a failed sleep yields false.
            valid = handled;
        }

        // The delayed release is scheduled only for a true result, so an interrupted wait leaves
        // the deep-clean service alone.
        if(valid){
            releaseAimanager(5000);
        }

        return valid;
    }

    /**
     * Maps the foreground package to category bits. Live and video are tested independently and
     * can both be set; the remaining tests form an else-if chain, so at most one of them adds a
     * bit, in the order written. Example: a package accepted by the live and music checks but not
     * the karaoke check yields 0x4 | 0x20 = 0x24. Empty input yields 0, which processAsrText
     * treats as no known top app.
     */
    private long getCategoryFlags(String topApp) {

        if (TextUtils.isEmpty(topApp)) {
            return 0;
        }
        long topCategory = 0;

        if (liveAnalyzer.checkCategory(topApp)) {
            topCategory = 0x4L;
        }

        if (videoAnalyzer.checkCategory(context, topApp)) {
            topCategory = topCategory | 0x8L;
        }

        // Karaoke is tested before music, so a package both accept is classed as karaoke only.
        if (karaokeAnalyzer.checkCategory(topApp)) {
            topCategory = topCategory | 0x40L;
        } else if (musicAnalyzer.checkCategory(topApp)) {
            topCategory = topCategory | 0x20L;
        } else if (storyAnalyzer.checkCategory(topApp)) {
            topCategory = topCategory | 0x800000L;
        } else if (sceneAnalyzer.hasPackage(topApp)) {
            topCategory = topCategory | 0x2000L;
        } else if (educationAnalyzer.checkCategory(topApp)) {
            topCategory = topCategory | 0x10000L;
        } else if (voiceAssistantAnalyzer.isRegistered(topApp)) {
            topCategory = topCategory | 0x40000000L;
        } else if (voiceAnalyzer.checkCategory(topApp)) {
            topCategory = topCategory | 0x400000L;
        } else if (shoppingAnalyzer.checkCategory(topApp)) {
            topCategory = topCategory | 0x200L;
        } else if (appStoreAnalyzer.checkCategory(context, topApp)) {
            topCategory = topCategory | 0x2000000L;
        } else if (alarmSceneController.isPackageSupported(context, topApp)) {
            topCategory = topCategory | 0x100000L;
        } else if ("net.imoran.main.launcher".equals(topApp) || topApp.contains("net.imoran")) {
            topCategory = topCategory | 0x3C0000L;
        }

        return topCategory;
    }

    /**
     * Rewrites the text from a file in the cache directory holding one key,value pair per line;
     * the first line that matches wins and later lines are not read. A key starting with = must
     * equal the whole text, ignoring case, once the = is removed, and its value then replaces the
     * text outright; any other key only needs to occur in the text, and replaceSpecialWord does
     * the substitution. Example: the line =hi,hello turns HI into hello. Empty input gives null.
     */
    private String applyKeywordMapping(String asrText) {

        if (TextUtils.isEmpty(asrText)) {
            return null;
        }

        // 按关键字映射文件替换识别文本
        String result = asrText;
        File keyFile = null;
        final String dir = context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = "semantic_keyword_hashmap";
        String keywordFile = dir + fileName;
        keyFile = new File(keywordFile);
        try{
            // A missing or unreadable file throws here and lands in the empty catch, so the text
            // comes back unchanged.
            List<String> linesList = FileUtils.readLines(keyFile, "UTF-8");
            for(int i = 0; i < linesList.size(); i++) {
                String item = linesList.get(i);
                if(TextUtils.isEmpty(item))
                {
                    continue;
                }
                // Splitting on every comma means a value containing a comma is cut at it and parts
                // past the second are ignored; lines with fewer than two parts are skipped.
                String[] s = item.split(",");
                if (s == null || s.length < 2) {
                    continue;
                }
                if (s[0].startsWith("=")) {
                    if (asrText.equalsIgnoreCase(WordsUtils.deleteStartWords(s[0], "="))) {
                        // 返回的是替换后的内容.
                        result = s[1];
                        break;
                    }
                } else if (asrText.contains(s[0])) {
                    // A plain key matches anywhere inside the text, so a short key listed early
                    // can shadow longer keys further down the file.
                    result = WordsUtils.replaceSpecialWord(asrText, s[0], s[1]);
                    break;
                }
            }
        }catch(Exception ex){
        }

        return result;
    }

    /**
     * Does nothing unless a fixed package is installed; otherwise starts a new thread that sleeps
     * for delay milliseconds and then starts the deep-clean service, so the caller never blocks on
     * the delay. Failures on either thread are printed and dropped.
     */
    private void releaseAimanager(long delay){
        try {
            if (!BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                MyLog.d("SemanticAnalyzeMainTask", "no aimanager.");
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                        SystemHelper.startDeepCleanService(context, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback for texts whose bits lack 0x1: when 0x1 is set, runPriorityAnalyzeTask has already
     * offered the text to generalController.parseAsrText, and this method leaves it alone. Here
     * parseAsrText is called without a top-app category. The text is read from the field; the
     * parameter only serves the empty check.
     */
    private boolean runGeneralAnalyze(SemanticInfo semanticInfo, String asrText) {
        MyLog.d("SemanticAnalyzeMainTask", "generalAnalyzeTask.");

        if (TextUtils.isEmpty(asrText) || semanticInfo == null) {
            return false;
        }

        long category = semanticInfo.getAsrCategory();

        if (!interrupted && (category & 0x1L) == 0) {

            boolean result = false;

            result = generalController.parseAsrText(this.asrText);
            if (result) {
                resultCategory |= 0x1L;
            }
            return result;
        }

        return false;
    }

    /**
     * Decides whether a step should stand aside because the keywords point elsewhere. It returns
     * false as soon as any keyword's bits overlap category, and true only if no keyword overlaps
     * category but at least one carries some other bit; an empty map gives false. Example: for
     * 0x100 the map {tomorrow: 0x100, song: 0x20} gives false, while {song: 0x20} alone gives
     * true.
     */
    private boolean hasOtherCategoryKeyword(long category, SemanticInfo semanticInfo) {
        MyLog.d("SemanticAnalyzeMainTask", "hasOtherCategoryKeyword, topAppCat:" + category + ",keyword num:" + semanticInfo.getKeywordMap().size());

        boolean skip = false;

        // neg holds every bit outside category, so the second test below catches keywords of other
        // categories.
        long neg = ~category;

        try {
            Iterator<Map.Entry<String, Long>> entries = null;

            MyLog.d("SemanticAnalyzeMainTask", "category:" + category + ",neg:" + neg);

            entries = semanticInfo.getKeywordMap().entrySet().iterator();

            while (entries.hasNext()) {

                Map.Entry<String, Long> keyword = entries.next();

                String name = keyword.getKey();
                long cat = keyword.getValue();
                MyLog.d("SemanticAnalyzeMainTask", "keyword:" + name + ", cat:" + cat);

                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                // A keyword in the step's own category settles the answer, even after a keyword of
                // another category was seen, so map order does not change the result.
                if ((cat & category) > 0) {
                    skip = false;
                    break;
                }

                // Keywords with an empty name were skipped above and never set skip.
                if ((cat & neg) > 0) {
                    skip = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return skip;
    }

    /**
     * Returns true in both branches: an unauthorized feature plays the VIP prompt and still counts
     * as handled, which stops the chain and keeps the unknown-text audio from playing.
     */
    private boolean runSkillTask(Context context, String asrText) {
        AuthorizeController authoriseAnalyzer = AuthorizeController.getInstance(this.context);
        if (!authoriseAnalyzer.checkFeatures(4096L)) {
            // 提示需要授权
            SpeechUtils.playVipPrompt(this.context, 4096L);
            return true;
        }
        homeAnalyzer.executeRawAsr(asrText);
        return true;
    }

    /**
     * Hands the text to chat directly on the home screen, when no top app is known, or when the
     * top app is one the chat handler lists. Otherwise the user is prompted and chat runs only if
     * waitForUserResponse returns true; the short-circuit means the prompt is sent only in that
     * last case. The karaoke, live, music, PS video, shopping, story and video helpers below use
     * the same gate.
     */
    private boolean runChatTask(Context context, String asrText) {
        boolean recognizedTopApp = isHome || TextUtils.isEmpty(topApp) || chatAnalyzer.containsPackage(topApp);
        String prompt = "Chat\u8f6f\u4ef6";
        recognizedTopApp = recognizedTopApp || waitForUserResponse(prompt);
        if (recognizedTopApp) {
            return chatAnalyzer.handleChat(topApp, asrText);
        }
        return false;
    }

    /**
     * Same authorization pattern as runSkillTask, with feature 8192; with the grant present the
     * result comes from sceneAnalyzer.executeAsr.
     */
    private boolean runSceneTask(Context context, String asrText) {
        AuthorizeController authoriseAnalyzer = AuthorizeController.getInstance(this.context);
        if (!authoriseAnalyzer.checkFeatures(8192L)) {
            // 提示需要授权
            SpeechUtils.playVipPrompt(this.context, 8192L);
            return true;
        }
        return sceneAnalyzer.executeAsr(topApp, asrText);
    }

    private boolean runEducationTask(Context context, String asrText) {
        AuthorizeController authoriseAnalyzer = AuthorizeController.getInstance(this.context);
        if (!authoriseAnalyzer.checkFeatures(65536L)) {
            // 提示需要授权
            SpeechUtils.playVipPrompt(this.context, 65536L);
            return true;
        }
        return educationAnalyzer.executeRawAsr(topApp, asrText);
    }

    /**
     * Authorization comes before the foreground gate, so an unauthorized request returns true
     * without ever prompting the user.
     */
    private boolean runKaraokeTask(Context context, String asrText) {
        AuthorizeController authoriseAnalyzer = AuthorizeController.getInstance(this.context);
        if (!authoriseAnalyzer.checkFeatures(64L)) {
            // 提示需要授权
            SpeechUtils.playVipPrompt(this.context, 64L);
            return true;
        }
        boolean recognizedTopApp = isHome || TextUtils.isEmpty(topApp) || karaokeAnalyzer.checkCategory(topApp);
        String prompt = "K\u6b4c\u8f6f\u4ef6";
        recognizedTopApp = recognizedTopApp || waitForUserResponse(prompt);
        if (recognizedTopApp) {
            return karaokeAnalyzer.openByRawName(topApp, asrText);
        }
        return false;
    }

    /**
     * Unlike the other helpers, the live handler also receives the keyword map from the semantic
     * info alongside the text.
     */
    private boolean runLiveTask(Context context, String asrText, HashMap keywordBundle) {
        boolean recognizedTopApp = isHome || TextUtils.isEmpty(topApp) || liveAnalyzer.checkCategory(topApp);
        String prompt = "\u76f4\u64ad\u8f6f\u4ef6";
        recognizedTopApp = recognizedTopApp || waitForUserResponse(prompt);
        if (recognizedTopApp) {
            return liveAnalyzer.openByChannelName(topApp, keywordBundle, asrText);
        }
        return false;
    }

    private boolean runMusicTask(Context context, String asrText) {
        boolean isHandled = isHome || TextUtils.isEmpty(topApp) || musicAnalyzer.checkCategory(topApp);
        String prompt = "\u97f3\u4e50\u8f6f\u4ef6";
        isHandled = isHandled || waitForUserResponse(prompt);
        if (isHandled) {
            return musicAnalyzer.openByRawName(topApp, asrText);
        }
        return false;
    }

    private boolean runPsVideoTask(Context context, String asrText) {
        boolean isHandled = isHome || TextUtils.isEmpty(topApp) || voiceAnalyzer.checkCategory(topApp);
        String prompt = "\u89c6\u9891\u8f6f\u4ef6";
        isHandled = isHandled || waitForUserResponse(prompt);
        if (isHandled) {
            return voiceAnalyzer.searchByRawName(topApp, asrText);
        }
        return false;
    }

    private boolean runShoppingTask(Context context, String asrText) {
        // 检查购物是否授权
        AuthorizeController authoriseAnalyzer = AuthorizeController.getInstance(this.context);
        if (!authoriseAnalyzer.checkFeatures(512L)) {
            // 提示需要授权
            SpeechUtils.playVipPrompt(this.context, 512L);
            return true;
        }
        boolean isHandled = isHome || TextUtils.isEmpty(topApp) || shoppingAnalyzer.checkCategory(topApp);
        String prompt = "\u8d2d\u7269\u8f6f\u4ef6";
        isHandled = isHandled || waitForUserResponse(prompt);
        if (isHandled) {
            return shoppingAnalyzer.searchByRawName(topApp, asrText);
        }
        return false;
    }

    private boolean runStoryTask(Context context, String asrText) {
        // 检查故事是否授权
        AuthorizeController authoriseAnalyzer = AuthorizeController.getInstance(this.context);
        if (!authoriseAnalyzer.checkFeatures(8388608L)) {
            // 提示需要授权
            SpeechUtils.playVipPrompt(this.context, 8388608L);
            return true;
        }
        boolean isHandled = isHome || TextUtils.isEmpty(topApp) || storyAnalyzer.checkCategory(topApp);
        String prompt = "\u6545\u4e8b\u8f6f\u4ef6";
        isHandled = isHandled || waitForUserResponse(prompt);
        if (isHandled) {
            return storyAnalyzer.searchStory(topApp, asrText);
        }
        return false;
    }

    /**
     * No authorization or foreground gate here; the training controller alone decides the result.
     */
    private boolean runSpeechControlTask(Context context, String asrText) {
        return voiceAssistantAnalyzer.executeAsr(topApp, asrText);
    }

    private boolean runVideoPlayerTask(Context context, String asrText) {
        boolean isHandled = isHome || TextUtils.isEmpty(topApp) || videoAnalyzer.checkCategory(context, topApp);
        String prompt = "\u89c6\u9891\u8f6f\u4ef6";
        isHandled = isHandled || waitForUserResponse(prompt);
        if (isHandled) {
            return videoAnalyzer.searchByRawName(topApp, asrText);
        }
        return false;
    }

    /**
     * Offers the text to each category handler in the order written, one block per bit of
     * category. A block runs only while interrupted is false and its bit is set, and its handler
     * is called only while no earlier block succeeded, so the first success wins;
     * hasOtherCategoryKeyword is still evaluated in later blocks but then has no effect. Each
     * success ORs its bit into resultCategory. The text is read from this.asrText; the parameter
     * only feeds the empty check.
     */
    private boolean runPriorityAnalyzeTask(SemanticInfo semanticInfo, String asrText, long topAppCat) {
        MyLog.d("SemanticAnalyzeMainTask", "priorityAnalyzeTask.");

        if (TextUtils.isEmpty(asrText) || semanticInfo == null) {
            return false;
        }
        long category = semanticInfo.getAsrCategory();

        if (category == 0) {
            return false;
        }

        HashMap keywordBundle = semanticInfo.getKeywordMap();

        boolean result = false;

        // 通用语音命令
        if (!interrupted && (category & 0x1L) > 0) {
            // topAppCat reaches only this call; it is zero when processAsrText found no top-app
            // category.
            result = generalController.parseAsrText(this.asrText, topAppCat);
            if (result) {
                resultCategory |= 0x1L;
            }
        }

        // 应用程序开启
        if (!interrupted && (category & 0x2L) > 0 && !result) {
            result = generalController.openAppByName(this.asrText);
            if (result) {
                resultCategory |= 0x2L;
            }
        }

        // 直播识别
        if (!interrupted && (category & 0x4L) > 0 && !result) {
            result = runLiveTask(context, this.asrText, keywordBundle);
            if (result) {
                resultCategory |= 0x4L;
            }
        }

        // 天气识别
        if (!interrupted && (category & 0x100L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x100L, semanticInfo);
            if (!result && !skip) {
                // onlyTime is true when the analyzer found no keywords at all, null or empty map
                // alike.
                boolean onlyTime = semanticInfo.getKeywordMap() == null || semanticInfo.getKeywordMap().size() == 0;
                result = systemController.handleWeatherQuery(this.asrText, onlyTime);
                if (result) {
                    resultCategory |= 0x100L;
                }
            }
        }

        // 电话呼叫
        if (!interrupted && (category & 0x4000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x4000L, semanticInfo);
            if (!result && !skip) {
                AuthorizeController authorizeController = AuthorizeController.getInstance(context);
                if (!authorizeController.checkFeatures(0x4000L)) {
                    // 提示需要授权
                    SpeechUtils.playVipPrompt(context, 0x4000L);
                    // An unauthorized phone-call feature ends the whole chain at once with true,
                    // so later handlers, chat included, are never tried for this text.
                    return true;
                }

                result = phoneCallController.handleText(this.asrText);
                if (result) {
                    resultCategory |= 0x4000L;
                }
            }
        }

        // 闹铃
        if (!interrupted && (category & 0x20000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x20000L, semanticInfo);
            if (!result && !skip) {
                result = this.alarmController.handleCommand(this.asrText);
                if (result) {
                    resultCategory |= 0x20000L;
                }
            }
        }

        // AI技能
        if (!interrupted && (category & 0x1000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x1000L, semanticInfo);
            if (!result && !skip) {
                result = runSkillTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x1000L;
                }
            }
        }

        // 企业应用
        if (!interrupted && (category & 0x1000000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x1000000L, semanticInfo);
            if (!result && !skip) {
                result = corporateAnalyzer.execute(this.asrText);
                if (result) {
                    resultCategory |= 0x1000000L;
                }
            }
        }

        // processAsrText adds this bit when the top-scene controller claims the foreground app and
        // no top category was found; this block tries it ahead of navigation.
        if (!interrupted && (category & 0x1000000000000000L) > 0 && !result) {
            result = aiManagerAnalyzer.dispatchAsr(topApp, this.asrText);

            if (result) {
                resultCategory |= 0x1000000000000000L;
            }
        }

        // 导航
        if (!interrupted && (category & 0x40000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x40000L, semanticInfo);
            if (!result && !skip) {
                result = navigationAnalyzer.executeAsr(topApp, this.asrText);
                if (result) {
                    resultCategory |= 0x40000L;
                }
            }
        }

        // 购物
        if (!interrupted && (category & 0x200L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x200L, semanticInfo);
            if (!result && !skip) {
                result = runShoppingTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x200L;
                }
            }
        }

        // 路线导航
        if (!interrupted && (category & 0x100000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x100000L, semanticInfo);
            if (!result && !skip) {
                result = alarmSceneController.executeVoice(topApp, this.asrText);
                if (result) {
                    resultCategory |= 0x100000L;
                }
            }
        }


        // 地图导航
        if (!interrupted && (category & 0x80000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x80000L, semanticInfo);
            if (!result && !skip) {
                result = mapController.executeRawAsr(topApp, this.asrText);
                if (result) {
                    resultCategory |= 0x80000L;
                }
            }
        }

        // 系统设置
        if (!interrupted && (category & 0x80L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x80L, semanticInfo);
            if (!result && !skip) {
                result = settingsController.dispatch(this.asrText);
                if (result) {
                    resultCategory |= 0x80L;
                }
            }
        }

        // Bit 0x10 goes to the same settings dispatcher as 0x80, but only when the 0x80 step did
        // not already succeed.
        if (!interrupted && (category & 0x10L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x10L, semanticInfo);
            if (!result && !skip) {
                result = settingsController.dispatch(this.asrText);
                if (result) {
                    resultCategory |= 0x10L;
                }
            }
        }

        // IoT控制
        if (!interrupted && (category & 0x80000000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x80000000L, semanticInfo);
            if (!result && !skip) {
                result = iotAnalyzer.executeIotCommand(topApp, this.asrText);
                if (result) {
                    resultCategory |= 0x80000000L;
                }
            }
        }

        // 设备控制
        if (!interrupted && (category & 0x400L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x400L, semanticInfo);
            if (!result && !skip) {
                result = deviceControlAnalyzer.executeDeviceCommand(topApp, this.asrText);
                if (result) {
                    resultCategory |= 0x400L;
                }
            }
        }

        // 故事识别
        if (!interrupted && (category & 0x800000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x800000L, semanticInfo);
            if (!result && !skip) {
                result = runStoryTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x800000L;
                }
            }
        }

        // K歌优先时先尝试K歌, 否则先尝试音乐
        if (karaokeAnalyzer.getPriority() && !interrupted && (category & 0x40L) > 0) {
            // 96 is 0x20 | 0x40, so a keyword of either music or karaoke keeps all three of these
            // steps from standing aside.
            boolean skip = hasOtherCategoryKeyword(96L, semanticInfo);
            if (!result && !skip) {
                result = runKaraokeTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x40L;
                    karaokeAnalyzer.setPriority(true);
                }
            }
        }

        if (!interrupted && (0x20L & category) > 0) {
            boolean skip = hasOtherCategoryKeyword(96L, semanticInfo);
            if (!result && !skip) {
                result = runMusicTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x20L;
                    karaokeAnalyzer.setPriority(false);
                }
            }
        }

        // Karaoke success sets the priority and music success clears it, so whichever of the two
        // last succeeded is tried first on the next text. The two karaoke blocks test opposite
        // values of getPriority, and a priority change happens only on a success that already
        // stops the chain, so at most one karaoke call is made per run.
        if (!karaokeAnalyzer.getPriority() && !interrupted && (category & 0x40L) > 0) {
            boolean skip = hasOtherCategoryKeyword(96L, semanticInfo);
            if (!result && !skip) {
                result = runKaraokeTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x40L;
                    karaokeAnalyzer.setPriority(true);
                }
            }
        }

        // PS视频识别
        if (!interrupted && (category & 0x400000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x400000L, semanticInfo);
            if (!result && !skip) {
                result = runPsVideoTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x400000L;
                }
            }
        }

        // 场景识别
        if (!interrupted && (category & 0x2000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x2000L, semanticInfo);
            if (!result && !skip) {
                result = runSceneTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x2000L;
                }
            }
        }

        // AI课堂
        if (!interrupted && (category & 0x10000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x10000L, semanticInfo);
            if (!result && !skip) {
                result = runEducationTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x10000L;
                }
            }
        }

        // AI助手
        if (!interrupted && (category & 0x40000000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x40000000L, semanticInfo);
            if (!result && !skip) {
                result = runSpeechControlTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x40000000L;
                }
            }
        }

        // 应用商店
        if (!interrupted && (category & 0x2000000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x2000000L, semanticInfo);
            if (!result && !skip) {
                result = appStoreAnalyzer.handleCommand(topApp, this.asrText);
                if (result) {
                    resultCategory |= 0x2000000L;
                }
            }
        }

        // 视频识别
        if (!interrupted && (category & 0x8L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x8L, semanticInfo);
            if (!result && !skip) {
                result = runVideoPlayerTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x8L;
                }
            }
        }

        // 提醒
        if (!interrupted && (category & 0x8000000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x8000000L, semanticInfo);
            if (!result && !skip) {
                result = reminderController.handleRecognizedText(this.asrText);
                if (result) {
                    resultCategory |= 0x8000000L;
                }
            }
        }

        // Independently of any category bit, the top-scene controller gets a late try whenever it
        // claims the foreground app, just before chat.
        if (!interrupted && aiManagerAnalyzer.hasCategory(topApp) && !result) {
            result = aiManagerAnalyzer.dispatchAsr(topApp, this.asrText);

            if (result) {
                resultCategory |= 0x1000000000000000L;
            }
        }

        // 纯聊天,优先级最低
        if (!interrupted && (category & 0x8000L) > 0) {
            boolean skip = hasOtherCategoryKeyword(0x8000L, semanticInfo);
            if (!result && !skip) {
                result = runChatTask(context, this.asrText);
                if (result) {
                    resultCategory |= 0x8000L;
                }
                // Chat is the last step, so returning here gives the same result as falling
                // through.
                return result;
            }
        }

        return result;
    }

    /**
     * Reloads every analyzer whose check accepts the package; unlike getCategoryFlags, karaoke and
     * music are tested independently, so both may reload. Returns false only for an empty name.
     */
    private boolean reloadAppCategories(String packageName) {
        MyLog.d("SemanticAnalyzeMainTask", "reload app," + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        if (liveAnalyzer.checkCategory(packageName)) {
            liveAnalyzer.reload(packageName);
        }

        if (videoAnalyzer.checkCategory(context, packageName)) {
            videoAnalyzer.reload(packageName);
        }

        if (karaokeAnalyzer.checkCategory(packageName)) {
            karaokeAnalyzer.reload(packageName);
        }

        if (musicAnalyzer.checkCategory(packageName)) {
            musicAnalyzer.reloadLibraryDefault(packageName);
        }

        return true;
    }

    /**
     * The reload callbacks lock the instance, so they wait while processAsrText runs on it,
     * including any prompt wait inside it.
     */
    public synchronized void onLiveAppChanged(String appName) {
        liveAnalyzer.reloadLibrary(appName);
    }

    public synchronized void onMusicAppChanged(String item) {
        musicAnalyzer.reloadLibrary(item);
    }

    /**
     * Calls reloadOpenApps on the scene controller that processAsrText consults before any
     * category work.
     */
    public synchronized void clearCommandCache() {
        remoteCommandController.reloadOpenApps();
    }

    public synchronized void onAppReloaded(String packageName) {

        if(TextUtils.isEmpty(packageName)){
            return;
        }

        reloadAppCategories(packageName);
    }
    public synchronized void onVideoAppChanged(String appName) {
        videoAnalyzer.reloadLibrary(appName);
    }

    /**
     * A text that arrives while a run is going is kept aside and processed when that run ends.
     */
    public void setAsrText(String text){
        synchronized (SemanticAnalyzeMainTask.class) {
            // The class lock pairs with run and finishRun, so the running check and the store
            // cannot interleave with a run starting or ending. Because pendingText is static, a
            // text stored while busy is picked up by whichever instance finishes its run next, not
            // necessarily this one.
            if (taskRunning) {
                pendingText = text;
                return;
            }
            this.asrText = text;
        }
    }

    /**
     * Resolves the foreground app, classifies the text, runs the steps and reports. resultCategory
     * is reset first so bits from an earlier text never reach this report.
     */
    public synchronized void processAsrText() {
        resultCategory = 0;
        String oldAsrText = asrText;
        // A busy phone call receives the raw text, before keyword mapping, and the method returns
        // without the behavior bundle or the unknown-text audio.
        if (phoneCallController.isBusy()) {
            phoneCallController.handleText(asrText);
            return;
        }
        // From here asrText holds the mapped text while oldAsrText keeps the spoken one for the
        // behavior bundle.
        asrText = applyKeywordMapping(asrText);
        // 获取最顶部应用名
        topApp = topAppProvider.getTopActivity();
        // When the AIDL lookup gives nothing, BaseUtils supplies a fallback, and the monitor
        // service is sent the clear value if that works or the usage-permission value if it too
        // gives nothing.
        if (TextUtils.isEmpty(topApp)) {
            topApp = BaseUtils.getTopApp(context);
            if (!TextUtils.isEmpty(topApp)) {
                SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.clear");
            } else {
                SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.value.usage.permission");
            }
        }

        isHome = BaseUtils.isHome(context, topApp);

        MyLog.d("SemanticAnalyzeMainTask", "home " + isHome);
        // Chat mode takes every text before classification and returns without a report, whatever
        // handleChat returns.
        if (chatAnalyzer.isChatMode()) {
            chatAnalyzer.handleChat(topApp, asrText);
            return;
        }
        // A match by the scene controller also ends the run here, again with no behavior bundle
        // and no unknown-text audio.
        if(remoteCommandController.hasCategories()){
            if(remoteCommandController.matchVoiceCommand(topApp, this.asrText)){
                return;
            }
        }
        long topCategory = getCategoryFlags(topApp);
        boolean result = false;
        // parseAsrText fills the analyzer's state and getAsrSemanticInfo reads it back; its
        // category bits and keyword map drive every later step.
        this.semanticAnalyzer.parseAsrText(topApp, asrText);
        SemanticInfo semanticInfo = this.semanticAnalyzer.getAsrSemanticInfo();
        MyLog.d("SemanticAnalyzeMainTask", "semanticInfo:" + semanticInfo.getAsrCategory());
        // With no known top-app category, two fallbacks may add bits: the top-scene bit when that
        // controller claims the app, and, only if the text still has no bits, the category stored
        // from an earlier scene.
        if (topCategory == 0) {
            MyLog.d("SemanticAnalyzeMainTask", "topCategory:" + topCategory);

            if (aiManagerAnalyzer.hasCategory(topApp)) {
                semanticInfo.addAsrCategory(0x1000000000000000L);
                MyLog.d("SemanticAnalyzeMainTask", "add top category");
            }

            // 如果顶部的activity无法识别，则尝试使用最后一次语音识别的category.
            long cat = 0;
            if (semanticInfo.getAsrCategory() == 0) {
                try {
                    // When the foreground package is this app itself, the stored category is
                    // judged by the home rule below.
                    if (!TextUtils.isEmpty(topApp) && context.getApplicationInfo().packageName.equals(topApp)) {
                        MyLog.d("SemanticAnalyzeMainTask", "try as home!");
                        isHome = true;
                    }
                    SceneInfoStore store = SceneInfoStore.getInstance(context.getApplicationContext());
                    String json = store.getSceneJson();
                    JSONObject object = new JSONObject(json);
                    cat = object.getLong("category");
                    if (object.has("time")) {
                        // A stored category older than 15 minutes, 900000 ms, is dropped: stored
                        // 10 minutes ago gives 600000 and is kept, 20 minutes ago gives 1200000
                        // and becomes 0. Without a time field the category is used whatever its
                        // age.
                        long time = object.getLong("time");
                        long cur = System.currentTimeMillis();
                        // 上一次的category超过15分钟则不再使用
                        if ((cur - time) > (60 * 15 * 1000)) {
                            cat = 0;
                        }
                    }
                    MyLog.d("SemanticAnalyzeMainTask", "is home:" + isHome);
                    if (isHome) {

                        if ((cat & 0x100L) != 0) {
                            // On the home screen the whole stored category is added only if it has
                            // the weather bit and the mapped text is shorter than five characters.
                            // Example: a stored 0x100 with a four-character text adds 0x100; a
                            // five-character text adds nothing.
                            if (this.asrText.length() < 5) {
                                semanticInfo.addAsrCategory(cat);
                            }
                        }
                    } else {

                        // Away from home the whole stored category is added when it overlaps the
                        // fixed mask.
                        if ((cat & 0x86fd267cL) != 0) {
                            semanticInfo.addAsrCategory(cat);
                            MyLog.d("SemanticAnalyzeMainTask", "add last category," + cat + "," + semanticInfo.getAsrCategory());
                        }
                    }
                } catch (Exception e) {
                    // Missing scene JSON or a missing category field ends up here; the text then
                    // keeps zero bits, the priority chain returns at once, and only the general
                    // parser and later fallbacks remain.
                    MyLog.d("SemanticAnalyzeMainTask", "AsrStackUtil error!");
                }
            }
        } else {

            // 尝试最顶部应用优先语音识别
            if ((semanticInfo.getAsrCategory() & topCategory) > 0) {
                // With a known top-app category that overlaps the text's bits, the narrowed chain
                // goes first; topCategory is then merged in either way, so the full chain below
                // also tries the app's own categories.
                result = runTopAppPriorityTask(topCategory, semanticInfo, asrText);
            }

            semanticInfo.addAsrCategory(topCategory);
            MyLog.d("SemanticAnalyzeMainTask", "add top category," + topCategory + "," + semanticInfo.getAsrCategory());
        }


        // 尝试本地语音识别
        if (!result) {
            // Reached only when the narrowed run was skipped or failed; handlers that run already
            // tried may be offered the text a second time here.
            result = runPriorityAnalyzeTask(semanticInfo, asrText, topCategory);
        }

        // 尝试通用语音识别
        if (!result) {
            // Reached only when no chain step succeeded, so the general parser acts as a fallback.
            result = runGeneralAnalyze(semanticInfo, asrText);
        }


        // Unlike the chain, this fallback and the reminder one below do not check interrupted.
        if (!result && aiManagerAnalyzer.hasCategory(topApp)) {
            result = aiManagerAnalyzer.dispatchAsr(topApp, asrText);

            if (result) {
                resultCategory |= 0x1000000000000000L;
            }
        }

        // The category is read again from semanticAnalyzer rather than from the local
        // semanticInfo.
        if (!result && this.semanticAnalyzer.getAsrSemanticInfo().getAsrCategory() == 0) {
            result = reminderController.handleRecognizedText(asrText);
            if (result) {
                resultCategory |= 0x10000000L;
            }
        }

        if (result) {
            Bundle bundle = new Bundle();
            // The report carries the text as spoken, before mapping, plus the bits of the steps
            // that succeeded.
            bundle.putString("asr.behavior.ai.result", oldAsrText);
            bundle.putLong("asr.behavior.ai.category", resultCategory);
            SpeechUtils.sendBehaviorBundle(context.getApplicationContext(), bundle);
        }

        // 播放识别未成功的提示语音
        if (!result) {
            // Any text no step handled ends with the unknown-text audio, including texts whose
            // chain steps were all skipped by markInterrupted, unless the top-scene or reminder
            // fallback handled them.
            SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        }
    }

    /**
     * Not synchronized, so it can be called while waitForUserResponse holds the instance lock; the
     * wait loop checks the flag once a second and returns false when it sees it.
     */
    public void markInterrupted() {
        interrupted = true;
    }

    /**
     * Clearing promptActive is what waitForUserResponse reads as a normal answer, so a pending
     * prompt wait ends with true on its next poll; interrupted is cleared as well.
     */
    public void clearInterruptFlags() {
        promptActive = false;
        interrupted = false;
    }

    @Override
    public void run() {

        // It is only allowed for at most one task to be running at the same time; setAsrText has
        // kept the text of a run started meanwhile, and finishRun takes it up.
        synchronized (SemanticAnalyzeMainTask.class) {
            if (taskRunning) {
                MyLog.d("SemanticAnalyzeMainTask", "The last task is not finished yet. Just return.");
                return;
            }
            // The claim is made under the class lock, so two threads calling run at once cannot
            // both pass the check.
            taskRunning = true;
        }

        // 重置状态标志.
        interrupted = promptActive = false;

        if (resetPending) {
            resetPending = false;
        }

        // An empty or null text skips all processing, but finishRun still runs, so a pending text
        // is not lost.
        if (!TextUtils.isEmpty(asrText)) {

            // A top task claimed by the general controller ends the run before word analysis and
            // classification, and no behavior bundle is sent.
            if (GeneralController.getInstance(context).executeTopTask(asrText)) {
                finishRun();
                return;
            }

            // The word analyzer is reset and fed the text only when the voice controller reports
            // itself available; any failure there is printed and processing continues.
            try {
                // 开启词语分析时先进行分析.
                if(DangbeiController.getInstance(context).isAvailable()){
                    // Reset and start a new round analyze.
                    WordsAnalyseUtil.getInstance(context).reset();
                    WordsAnalyseUtil.getInstance(context).doAnalyse(asrText);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }

            processAsrText();

            // SceneClock records when the last text was fully processed; top tasks and empty texts
            // leave it unchanged.
            SceneClock.getInstance().lastUpdateTime = System.currentTimeMillis();
        }

        finishRun();
    }

    /**
     * Clears this text, then releases the running flag and takes over any pending text in one
     * class-locked step. The pending text is processed by calling run again on the same thread and
     * instance, so each queued text adds one level of nesting until the slot is empty.
     */
    private void finishRun() {
        asrText = null;
        synchronized (SemanticAnalyzeMainTask.class) {
            taskRunning = false;
            if (pendingText != null) {
                asrText = pendingText;
                pendingText = null;
            }
        }
        if (asrText != null) {
            run();
        }
    }

    /**
     * Locked like the other reload callbacks, so it waits for a running processAsrText on this
     * instance.
     */
    public synchronized void onKaraokeChanged(String item) {
        karaokeAnalyzer.reloadLibrary(item);
    }
}
