/*
 * Routes recognised speech text to device actions on a TV-style Android device, and reports
 * whether any action took the text. parseAsrText lowercases the text and offers it to each
 * optional controller in a fixed order. It then tries a long chain of phrase tests that open
 * settings pages, send key actions or send service messages; the first match wins. executeTopTask
 * is a separate entry point with its own delegate order, and openAppByName launches an app from a
 * spoken name. The optional controllers are created only in initModules, three seconds after the
 * singleton is built. Until then they and customerId stay null, so only the built-in phrase
 * handling runs.
 */
package com.sellator.quavador.analyze.general;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.MainActivity;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.SystemHelper;
import app.ktv.KtvController;
import app.voice.AllAppsController;
import app.voice.AppLaunchController;
import app.voice.ChangbaSpeechController;
import app.voice.DeviceController;
import app.voice.ExtUiCommandController;
import app.voice.FanghuaController;
import app.voice.FyxController;
import app.voice.JiChangController;
import app.voice.JmakeSpeechController;
import app.voice.KtvCommandController;
import app.voice.LetvController;
import app.voice.ProjectionController;
import app.voice.SdmController;
import app.voice.ShortcutController;
import app.voice.KtvSpeechController;
import app.voice.TopTaskController;
import app.voice.VoiceCommandHandler;
import app.voice.VoiceCommandHandler2;
import app.voice.KtvVoiceController;

public class GeneralController {
    private static String TAG = "GController";
    /**
     * Single shared instance created on the first getInstance call; it keeps the Context from that
     * first call for as long as the class stays loaded.
     */
    private static GeneralController instance;

    private Context context;
    /**
     * Filled in by initModules and still null before that runs; the volume branch of parseAsrText
     * reads it, so early commands take the default volume path.
     */
    private String customerId;

    /**
     * Controllers created only when a matching package is installed on the device; null means that
     * package was absent or initModules has not run yet.
     */
    private JiChangController rrrbController = null;
    private FanghuaController fanghuaController = null;
    private DeviceController dazzleController = null;
    private ExtUiCommandController vstController = null;
    private LetvController letvController = null;

    /**
     * Controllers enabled by customer id rather than by installed package; each stays null unless
     * initModules finds a matching id.
     */
    private KtvCommandController customerAppController = null;
    private SdmController profileAppController = null;
    private ProjectionController sinjetController = null;
    private ShortcutController ikukanController = null;
    private AppLaunchController modelAppController = null;
    private VoiceCommandHandler2 supplierAppController = null;
    private KtvSpeechController brandAppController = null;
    private JmakeSpeechController legacyAppController = null;
    private ChangbaSpeechController regionAppController = null;
    private FyxController productAppController = null;
    private AllAppsController specialCustomerController = null;
    private KtvVoiceController vendorAppController = null;
    private VoiceCommandHandler extraAppController = null;

    /**
     * Private so instances come only through getInstance; the controllers are not built here but
     * three seconds later on a Handler.
     */
    private GeneralController(Context ctx) {
        context = ctx;
        scheduleInit();
    }

    /**
     * When requestCode is 64, KtvController gets the first chance to handle the home request; if
     * it declines, or for any other code, the system home is shown.
     */
    private void openHomePage(String text, long requestCode) {
        if (requestCode == 64L) {
            if (KtvController.getInstance(context).openHomePage(text)) {
                return;
            }
        }

        SystemHelper.goHome(context);
    }

    /**
     * Runs once from the delayed Runnable. The package checks come first, so those controllers are
     * set even when no customer id is known.
     */
    private void initModules() {
        if (BaseUtils.checkPackageInstalled(context, "com.letv.leso")) {
            letvController = LetvController.getInstance(context);
        }
        if (BaseUtils.checkPackageInstalled(context, "com.rrrb.launcher")) {
            rrrbController = JiChangController.getInstance(context);
        }
        if (BaseUtils.checkPackageInstalled(context, "com.dazzle.system.service")) {
            dazzleController = DeviceController.getInstance(context);
        }
        if (BaseUtils.checkPackageInstalled(context, "com.vst.extui")) {
            vstController = ExtUiCommandController.getInstance(context);
        }
        if (BaseUtils.checkPackageInstalled(context, "cn.sinjet.sinjetservice")) {
            sinjetController = ProjectionController.getInstance(context);
        }
        if (BaseUtils.checkPackageInstalled(context, "com.ikukan.launcher")) {
            ikukanController = ShortcutController.getInstance(context);
        }
        if (BaseUtils.checkPackageInstalled(context, "com.fanghua.tech.tvloader")) {
            fanghuaController = FanghuaController.getInstance(context);
        }
        // With an empty id the method returns here and every customer-specific controller stays
        // null.
        customerId = CustomerController.getInstance(context).getCustomerId();
        if (TextUtils.isEmpty(customerId))
            return;
        // The tests are separate ifs, not else-ifs, but each id appears in only one test, so one
        // id enables at most one controller; SdmController alone also receives the id.
        if (customerId.equals("080205")) {
            customerAppController = KtvCommandController.getInstance(context);
        }
        if (customerId.equals("080142")
                || customerId.equals("080314")) {
            profileAppController = SdmController.getInstance(context, customerId);
        }
        if (customerId.equals("080230")
                || customerId.equals("080221")) {
            modelAppController = AppLaunchController.getInstance(context);
        }
        if (customerId.equals("080260")
                || customerId.equals("080264")) {
            supplierAppController = VoiceCommandHandler2.getInstance(context);
        }
        if (customerId.equals("080267")) {
            brandAppController = KtvSpeechController.getInstance(context);
        }
        if (customerId.equals("080279")) {
            legacyAppController = JmakeSpeechController.getInstance(context);
        }
        if (customerId.equals("080281")) {
            regionAppController = ChangbaSpeechController.getInstance(context);
        }
        if (customerId.equals("080252")) {
            productAppController = FyxController.getInstance(context);
        }
        if (customerId.equals("080270")) {
            vendorAppController = KtvVoiceController.getInstance(context);
        }
        if (customerId.equals("080235")) {
            specialCustomerController = AllAppsController.getInstance(context);
        }
        if (customerId.equals("080326")) {
            extraAppController = VoiceCommandHandler.getInstance(context);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none; the
     * catch then prints the error and initModules never runs, leaving all optional controllers
     * null.
     */
    private void scheduleInit() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initModules();
                }
            }, 3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text argument is ignored; every desktop request ends at the system home.
     */
    private void goToDesktop(String text) {
        SystemHelper.goHome(context);
    }

    private void openDisplaySettingPage() {
        SystemHelper.openDisplaySetting(context);
    }

    private void openNetworkSettingPage() {
        SystemHelper.openWifiSetting(context);
    }

    /**
     * The check is not synchronized, and the ctx argument is ignored once an instance exists.
     */
    public static GeneralController getInstance(Context ctx) {
        if (instance == null) {
            instance = new GeneralController(ctx);
        }
        return instance;
    }

    /**
     * 打开特殊的视频APP
     */
    private boolean openSpecialVideoApp(String text) {
        // text must be non-null because it is compared with equals directly. For the first app
        // name, two packages are tried in turn and the first that opens wins; if both fail,
        // control falls through to return false.
        if (text.equals("悦厅") || text.equals("打开悦厅") || text.equalsIgnoreCase("悦厅tv") || text.equalsIgnoreCase("打开悦厅tv")) {
            if (BaseUtils.openAppPure(context, "com.sohuott.tv.lite", null)) {
                return true;
            }
            if (BaseUtils.openAppPure(context, "com.sohuott.tv.vod", null)) {
                return true;
            }
        } else if (text.equals("糖豆") || text.equals("打开糖豆")) {
            return BaseUtils.openAppPure(context, "com.dancetv.bokecc.sqaredancetv", null);
        }
        return false;
    }

    /**
     * The text is not lowercased here, unlike in parseAsrText. TopTaskController is always asked
     * first, then the special video apps, then each controller that exists; the first true return
     * stops the chain.
     */
    public boolean executeTopTask(String text) {
        if (TopTaskController.getInstance(context).handleCommand(text)) {
            return true;
        }
        if (openSpecialVideoApp(text)) {
            return true;
        }
        // Each null check skips a controller that initModules did not create, whether because of
        // the customer id or because the three-second delay has not yet passed.
        if (modelAppController != null && modelAppController.handleIfEnabled(text))
            return true;
        if (supplierAppController != null && supplierAppController.execute(text))
            return true;
        if (brandAppController != null && brandAppController.handleIfVerified(text))
            return true;
        if (legacyAppController != null && legacyAppController.handleIfEnabled(text))
            return true;
        if (regionAppController != null && regionAppController.handleIfEnabled(text))
            return true;
        if (sinjetController != null && sinjetController.handle(text))
            return true;
        if (productAppController != null && productAppController.handle(text))
            return true;
        if (vendorAppController != null && vendorAppController.handleSpeech(text))
            return true;
        if (specialCustomerController != null && specialCustomerController.handle(text))
            return true;
        if (ikukanController != null && ikukanController.handle(text))
            return true;
        if (extraAppController != null && extraAppController.handleVoiceCommand(text))
            return true;
        return false;
    }

    public boolean openAppByName(String text) {
        // Uppercasing lets the trigger test and the prefix removal use only the "OPEN " and "GO TO
        // " forms; Chinese text is unaffected.
        text = text.toUpperCase();
        // Text without any of these trigger words is rejected at once, before any package lookup.
        if (!(text.contains("打开") || text.contains("OPEN") || text.startsWith("GO TO ") || text.contains("启动") || text.contains("启用")))
            return false;
        // The prefixes are removed in order: the three Chinese verbs first, then the English ones.
        text = WordsUtils.deleteStartWords(text, "打开");
        text = WordsUtils.deleteStartWords(text, "启用");
        text = WordsUtils.deleteStartWords(text, "启动");
        text = WordsUtils.deleteStartWords(text, "OPEN ");
        text = WordsUtils.deleteStartWords(text, "GO TO ");
        // Spaces are dropped before the lookup, so the name is matched without them.
        text = WordsUtils.deleteSpecialWord(text, " ");
        // An empty or null package result means no installed app matched the name, and the method
        // returns false.
        String pkg = BaseUtils.getPackageByName(context, text);
        if (!TextUtils.isEmpty(pkg)) {
            return BaseUtils.openAppPure(context, pkg, null);
        }
        return false;
    }

    /**
     * Uses the Context parameter, not the field; parseAsrText passes the field.
     */
    public boolean openLocalPlayer(Context context, String text) {
        if (text.endsWith("本地视频") || text.endsWith("视频播放器")) {
            return BaseUtils.runLocalVideoPlayer(context);
        }
        return false;
    }

    /**
     * Uses requestCode 0, which never meets the 64 checks in the home-page branches.
     */
    public boolean parseAsrText(String asr) {
        return parseAsrText(asr, 0L);
    }

    /**
     * 根据语义进行一些动作..
     */
    public boolean parseAsrText(String asr, long requestCode) {
        MyLog.d(TAG, "do:");
        // TextUtils.isEmpty covers both null and "", so no lowercasing or dispatch happens for
        // them.
        if (TextUtils.isEmpty(asr))
            return false;
        // Lowercasing makes the English phrase tests below case-insensitive; the Chinese phrases
        // are unchanged by it.
        asr = asr.toLowerCase();
        // The optional controllers see the text before any built-in phrase, so an installed
        // controller can take over phrases such as settings or volume.
        if (letvController != null && letvController.handleCommand(asr))
            return true;
        if (rrrbController != null && rrrbController.handleVoiceCommand(asr))
            return true;
        if (dazzleController != null && dazzleController.handleCommand(asr))
            return true;
        if (profileAppController != null && profileAppController.handleCommand(asr, requestCode))
            return true;
        if (vstController != null && vstController.handleCommand(asr))
            return true;
        if (fanghuaController != null && fanghuaController.handleVoiceCommand(asr))
            return true;
        if (customerAppController != null && customerAppController.handle(asr, requestCode))
            return true;
        // Local-player phrases are checked before the else-if chain; after this point the first
        // branch whose test matches decides the result.
        if (openLocalPlayer(context, asr))
            return true;
        // Settings phrases come before the broad volume branch, so 音量设置 and 声音设置 open the sound
        // settings instead of changing the volume.
        if (asr.endsWith("系统设置") || asr.equals("打开设置") || asr.contains("system setting")) {
            SystemHelper.openSystemSettings(context);
            return true;
        } else if (asr.equals("打开语音设置") || asr.equals("打开示例语音") || asr.equals("打开语音助手")
                || asr.equals("打开语音电视助手") || asr.contains("电视助手") && asr.contains("开") || asr.equals("电视助手")
                || asr.equals("打开语音") || asr.equals("打开语音软件") || asr.equals("语音软件") || asr.equals("打开ai语音")
                || asr.equals("打开语音帮助") || asr.equals("open voice") || asr.endsWith("voice setting")) {
            // Because && groups before ||, the 电视助手 clause means "contains 电视助手 and contains 开".
            // FLAG_ACTIVITY_NEW_TASK is needed when the stored Context is not an Activity, and
            // CLEAR_TOP returns to an existing MainActivity rather than stacking a new one.
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (asr.endsWith("手机控制") || asr.endsWith("手机语音控制")) {
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        else if (asr.endsWith("更多应用") || asr.endsWith("本地应用") || asr.endsWith("全部应用") || asr.endsWith("local application")) {
            // Unlike most branches, the result here is the helper's own success value.
            return BaseUtils.openMyApplications(context);
        } else if (asr.endsWith("音量设置") || asr.endsWith("声音设置")) {
            SystemHelper.openSoundSetting(context);
            return true;
        } else if (asr.contains("音量") || asr.contains("volume") || asr.contains("sound") || asr.contains("声音")
                || asr.startsWith("音乐") || asr.contains("静音") || asr.contains("安静") || asr.contains("大声")
                || asr.contains("小声") || asr.contains("小点声") || asr.contains("大点声") || asr.equals("silence")
                || asr.equals("louder") || asr.equals("lower") || asr.equals("quieter") || asr.equals("i can't hear tv")
                || asr.equals("turn it up") || asr.equals("turn it down") || asr.equals("mute")
                || asr.equals("unmute")) {
            // Only customer id 080280 passes false as the extra argument; before initModules sets
            // the id, the one-argument call is used.
            if (!TextUtils.isEmpty(customerId) && customerId.equals("080280")) {
                return AudioController.getInstance(context).setVolume(asr, false);
            } else {
                return AudioController.getInstance(context).setVolume(asr);
            }
        } else if (asr.contains("主屏幕应用设置")) {
            BaseUtils.openSysHomeSetting(context);
            return true;
        } else if (asr.endsWith("主页") || asr.endsWith("主界面")) {
            // For example, "打开主页" with requestCode 64 is offered to KtvController first, and
            // otherwise goes to the system home.
            openHomePage(asr, requestCode);
            return true;
        } else if (asr.endsWith("首页")) {
            // requestCode 64 lets KtvController try first. If it declines, openHomePage runs its
            // own 64 check again before it goes home.
            if (requestCode == 64L) {
                if (KtvController.getInstance(context).openHomePage(asr)) {
                    return true;
                }
            }
            openHomePage(asr, requestCode);
            return true;
        } else if (asr.endsWith("主桌面") || asr.endsWith("桌面") || asr.endsWith("返回桌面") || asr.equals("open home")
                || asr.equals("go home") || asr.equals("go back") || asr.equals("launch home")) {
            // Desktop phrases and the quit-app phrases below both end at the system home, never at
            // a back action.
            goToDesktop(asr);
            return true;
        } else if ((asr.contains("退出") || asr.contains("结束") || asr.contains("关闭"))
                && (asr.contains("应用") || asr.contains("软件"))) {
            // Needs both a quit word and 应用 or 软件, so "退出应用" lands here before the shorter
            // back-action branch can see it.
            goToDesktop(asr);
            return true;
        } else if ((asr.contains("返回") || asr.contains("退出") || asr.contains("取消") || asr.contains("回退")
                || (asr.contains("上一步") && !asr.contains("向上") && !asr.contains("往上"))) && asr.length() < 6) {
            // Only short commands under 6 characters count, e.g. "返回" (2) or "退出" (2); 上一步
            // together with 向上 or 往上 is left for the direction branch.
            SpeechUtils.requireKeyActionDefault(context, 4);
            return true;
        } else if (asr.equals("next")) {
            // The single English media words map one-to-one to fixed numeric actions sent through
            // SpeechUtils.
            SpeechUtils.requireKeyActionDefault(context, 87);
            return true;
        } else if (asr.equals("previous")) {
            SpeechUtils.requireKeyActionDefault(context, 88);
            return true;
        } else if (asr.equals("pause")) {
            SpeechUtils.requireKeyActionDefault(context, 127);
            return true;
        } else if (asr.equals("play") || asr.equals("resume")) {
            SpeechUtils.requireKeyActionDefault(context, 126);
            return true;
        } else if (asr.equals("fast forward")) { // 快进
            SpeechUtils.requireKeyActionDefault(context, 90);
            return true;
        } else if (asr.equals("fast rewind") || asr.equals("rewind")) { // 快退
            SpeechUtils.requireKeyActionDefault(context, 89);
            return true;
        } else if (asr.contains("向右") || asr.contains("向左") || asr.contains("向上") || asr.contains("向下")
                || asr.contains("往右") || asr.contains("往左") || asr.contains("往上") || asr.contains("往下")
                || asr.contains("右边")) {
            // Longer phrases are rejected so that sentences merely containing a direction word are
            // not taken as navigation.
            int length = asr.length();
            if (length > 6) {
                return false;
            }
            int action = -1;
            int count = 0;
            // A count is read only when a unit word (个, 步 or 格) is present; otherwise count stays
            // 0.
            if (asr.contains("个") || asr.contains("步") || asr.contains("格")) {
                String number = BaseUtils.getChineseNumberString(asr);
                if (!TextUtils.isEmpty(number)) {
                    count = BaseUtils.chineseToNumber(number);
                    // A parsed count of 12 becomes 9, so at most nine repeats are sent.
                    count = Math.min(count, 9); // 最多9格
                }
            }
            // A bare two-character command such as "向右" passes with count 0, while "向右边走" (4
            // characters, no unit word) returns false here; "向右三步" passes once the number yields a
            // count of 3.
            if (length > 2 && count < 1) // 超多两个字，说明格式不正确。
                return false;
            // The order of these tests decides mixed phrases: 右 wins over 下, 下 over 左, and 左 over
            // 上. For example, "往上" gives 19 and "向右" gives 22.
            if (asr.contains("右")) { // 向右
                action = 22;
            } else if (asr.contains("下")) { // 向下
                action = 20;
            } else if (asr.contains("左")) { // 向左
                action = 21;
            } else if (asr.contains("上")) { // 向上
                action = 19;
            }
            // The branch returns true even if no direction letter matched, so the text is consumed
            // without a key action.
            if (action != -1) {
                WordsUtils.forceCloseAsrView(context);
                // The first key request is given -1 and a 500 ms interval; if it reports failure,
                // the default sender is used with the same count and interval.
                if (!SpeechUtils.requireKeyAction(context, action, -1, count, 500L)) {
                    SpeechUtils.requireKeyActionDefault(context, action, count, 500L);
                }
            }
            return true;
        } else if (asr.endsWith("网络设置") || asr.endsWith("网络连接") || asr.endsWith("网路设置") || asr.endsWith("打开网络")
                || asr.endsWith("打开wifi") || asr.endsWith("wifi设置") || asr.endsWith("wifi连接")
                || asr.endsWith("wi-fi setting") || asr.endsWith("wifi setting") || asr.endsWith("ethernet setting")
                || asr.endsWith("internet setting")) { // 网络设置
            // Matches by suffix, so longer sentences that end in one of these phrases also open
            // the Wi-Fi settings.
            openNetworkSettingPage();
            return true;
        } else if (asr.endsWith("显示设置") || asr.endsWith("display setting")) {
            openDisplaySettingPage();
            return true;
        } else if (asr.endsWith("蓝牙设置") || asr.endsWith("打开蓝牙") || asr.endsWith("bluetooth setting")) { // 蓝牙设置
            SystemHelper.openBluetoothSetting(context);
            return true;
        } else if (asr.endsWith("语言设置") || asr.endsWith("language setting")) { // 语言设置
            SystemHelper.openLocaleSetting(context);
            return true;
        } else if (asr.equals("打开菜单") || asr.equals("open menu")) { // 打开设置菜单键
            // Only the exact phrases trigger the menu action, not longer sentences.
            SpeechUtils.requireKeyActionDefault(context, 82);
            return true;
        } else if (asr.endsWith("日期设置") || asr.endsWith("时间设置") || asr.endsWith("time setting")
                || asr.endsWith("date setting")) { // 日期设置
            SystemHelper.openDateSetting(context);
            return true;
        } else if ((asr.contains("输入法") || asr.contains("input method")) // 输入法设置
                && (asr.contains("设置") || asr.contains("打开") || asr.contains("setting"))) {
            // Needs both an input-method word and a setting or open word; the general settings
            // activity is opened.
            SystemHelper.openSettingsActivity(context);
            return true;
        } else if (asr.endsWith("应用设置") || asr.endsWith("应用管理") || asr.endsWith("application setting")) {
            BaseUtils.openApplicationSetting(context);
            return true;
        } else if ((asr.contains("打开") || asr.contains("open"))
                && (asr.endsWith("硬盘") || asr.endsWith("u盘") || asr.endsWith("优盘") || asr.endsWith("磁盘")
                        || asr.endsWith("本地存储") || asr.endsWith("媒体文件") || asr.endsWith("文件夹")
                        || asr.endsWith("文件管理") || asr.endsWith("文件管理器") || asr.endsWith("disk")
                        || asr.endsWith("folder"))) {
            BaseUtils.runTVFileManager(context);
            return true;
        } else if ((asr.contains("打开") || asr.contains("open"))
                && (asr.endsWith("相机") || asr.endsWith("拍照") || asr.endsWith("camera") || asr.endsWith("录像"))
                || asr.equals("相机") || asr.equals("拍照") || asr.equals("录像") || asr.equals("camera")) {
            // Because && groups before ||, this reads as "(an open word and a camera suffix) or
            // the bare word alone"; the result of openCamera is returned.
            return BaseUtils.openCamera(context);
        } else if ((asr.contains("打开") || asr.contains("open")) && (asr.endsWith("日历") || asr.endsWith("calendar"))
                || asr.equals("日历") || asr.equals("calendar")) {
            return BaseUtils.openCalendar(context);
        } else if ((asr.contains("清理") || asr.contains("加速") || asr.contains("优化") || asr.contains("clean")
                || asr.contains("accelerate"))
                && (asr.contains("系统") || asr.contains("内存") || asr.contains("设备") || asr.contains("system")
                        || asr.contains("device") || asr.contains("ram"))) {
            // The second argument here is non-null, unlike the other openAppPure calls. The status
            // phrase is spoken and true is returned whatever the launch result.
            BaseUtils.openAppPure(context, "com.sellator.TVManager",
                    "http://downloads.example/up/apks/preinstall/TVManager_release.apk");
            SpeechUtils.sendAudioTextToSynthesizerService(context, "正在清理");
            return true;
        } else if (asr.contains("唤醒")) { // 语音唤醒功能
            // Any text containing 唤醒 returns true, even with neither an open nor a close word, so
            // it never reaches the later branches.
            if (asr.contains("打开") || asr.contains("启用")) {
                // Opening together with 麦克风 or 遥控器 sends the karaoke open action first, then the
                // wake-up open action.
                if (asr.contains("麦克风") || asr.contains("遥控器")) { // 唤醒和麦克风一起才能开启卡拉
                    SpeechUtils.sendActionToMonitorService(context, "asr.karaoke",
                            "asr.karaoke.open");
                }
                SpeechUtils.sendActionToMonitorService(context, "asr.wakeup",
                        "asr.wakeup.open");
                // After wake-up is enabled, the welcome text from SpeechUtils is spoken.
                String text2 = SpeechUtils.getWelcomeText(context);
                SpeechUtils.sendAudioTextToSynthesizerService(context, text2);
            } else if (asr.contains("关闭")) {
                SpeechUtils.sendActionToMonitorService(context, "asr.wakeup",
                        "asr.wakeup.close");
                SpeechUtils.sendAudioTextToSynthesizerService(context, "语音唤醒功能关闭，请您用语音遥控操作！");
            }
            return true;
        } else if (asr.contains("麦克风") || asr.contains("话筒")) {
            // Reached only when 唤醒 is absent; like the wake branch, it consumes the text even when
            // neither 打开 nor 关闭 appears.
            if (asr.contains("打开")) {
                SpeechUtils.sendActionToMonitorService(context, "asr.karaoke",
                        "asr.karaoke.open");
                SpeechUtils.sendAudioTextToSynthesizerService(context, "麦克风功能已启用，请将遥控器切换到麦克风模式。");
            } else if (asr.contains("关闭")) {
                SpeechUtils.sendActionToMonitorService(context, "asr.karaoke",
                        "asr.karaoke.close");
                SpeechUtils.sendAudioTextToSynthesizerService(context, "麦克风功能已关闭");
            }
            return true;
        } else if (asr.endsWith("设备信息") || asr.endsWith("关于设备") || asr.endsWith("关于系统") || asr.endsWith("系统信息")
                || asr.endsWith("device information")) { // 关于
            SystemHelper.openAboutSetting(context);
            return true;
        } else if (asr.endsWith("确认")) { // 确定键
            // A suffix match, so any phrase ending in 确认 sends this confirm action.
            SpeechUtils.requireKeyActionDefault(context, 23);
            return true;
        } else if (asr.equals("恢复出厂") || asr.equals("系统重置") || asr.equals("factory reset")) { // 系统恢复
            // Reset phrases only open the privacy settings page; no reset is started here.
            BaseUtils.openPrivacySetting(context);
            return true;
        } else if (asr.equals("关机") || asr.equals("待机") || asr.equals("开机") || asr.equals("turn off")
                || asr.equals("power off") || asr.equals("shut down")) { // 关机
            // The broadcast goes first, then the ASR view is closed, then the delayed key action
            // is sent after 500 ms.
            SystemHelper.sendPowerDownBroadcast(context);
            WordsUtils.forceCloseAsrView(context);
            SpeechUtils.sendKeyEventDelayed(context, 26, 500L);
            return true;
        } else {
            // Reached when neither the controllers nor any phrase matched, so the caller can try
            // other handling.
            return false;
        }
    }
}
