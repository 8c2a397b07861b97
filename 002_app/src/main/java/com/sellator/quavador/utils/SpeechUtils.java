package com.sellator.quavador.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.aimic.AIMicService;
import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.analyze.behavior.BehaviorService;
import com.sellator.quavador.analyze.general.GeneralService;
import com.sellator.quavador.analyze.general.PopDisplayService;
import com.sellator.quavador.analyze.interact.InteractService;
import com.sellator.quavador.analyze.stock.StockService;
import com.sellator.quavador.analyze.translate.TranslateService;
import com.sellator.quavador.analyze.weather.WeatherService;
import com.sellator.quavador.appmanager.AppInstallService;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.daemon.DaemonService;
import com.sellator.quavador.general.GeneralJarService;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.floatball.FloatBallService;
import com.sylelin.floatingview.services.WebviewBubbleService;
import com.sylelin.player.ImageViewService;
import com.mibeto.whatsinput.AirInputMethod;

import app.device.AppConfig;
import app.device.SpeechEngineUtil;
import app.device.SystemHelper;
import app.device.ZipUtils;

import app.speech.SpeechServiceLauncher;

import java.io.File;
import java.io.InputStream;

/**
 * Holds only static members and is declared abstract, so it is never instantiated. Extending
 * WordsUtils lets the code here reach inherited statics such as forceCloseAsrView and
 * NATIVE_LIBRARY_SECOND_PATH. Writes to that path from here are seen by any code that reads the
 * WordsUtils field, and the last write wins.
 */
public abstract class SpeechUtils extends WordsUtils {
    public static String daemonTag = "deamon";
    public static String bootTag = "boot";

    /**
     * 检查智能控制应用是否已安装
     *
     * @param context
     * @param msg
     * @param packageName
     */
    public synchronized static void checkSmartControlInstalled(final Context context, String msg, final String packageName) {
        try {
            BaseUtils.checkPackageInstalled(context, "com.sellator.smartcontrol");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The caller's action string becomes the Bundle key and msg its value, so AIMicService has to
     * look the extra up by that same action name. For example, action "asr.start" with msg "x"
     * gives the single extra asr.start="x". This uses plain startService even on API 26+, unlike
     * the monitor helpers below.
     */
    public synchronized static void startAIMicService(Context context, String action, String msg) {
        Intent intent = new Intent(context, AIMicService.class);
        Bundle bundle = new Bundle();
        bundle.putString(action, msg);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    /**
     * The caller's bundle is copied into the intent extras as given. On API 26 and later,
     * startForegroundService is used, and the platform then requires AIMonitorService to call
     * startForeground shortly after it starts. The same version split appears in every method that
     * targets AIMonitorService.
     */
    public synchronized static void startAIMonitorService(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AIMonitorService.class);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Keys sent to SemanticAnalyzeService are case-sensitive: "asr.action" here, "asr.Result" with
     * a capital R in sendAsrResult, and "asr.prompt" in sendPromptAction. A receiver that reads a
     * different spelling gets null.
     */
    public synchronized static void sendSemanticAction(Context context, String option) {
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.action", option);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 发送识别结果进行语义解析
     */
    public synchronized static void sendAsrResult(Context context, String result) {
        // Only the recognition text is sent. Each call starts SemanticAnalyzeService if it is not
        // running, or delivers another onStartCommand if it is.
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.Result", result);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 发送提示文本给语义解析服务
     */
    public synchronized static void sendPromptAction(Context context, String prompt) {
        // The prompt travels under its own key, so the service can tell it apart from a
        // recognition result sent by sendAsrResult.
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.prompt", prompt);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Generic single key/value delivery to the monitor service. toastShow and notifyNetworkChanged
     * are thin wrappers over this, so they inherit the foreground-start rule on API 26+.
     */
    public synchronized static void sendActionToMonitorService(Context context, String key, String option) {
        Intent intent = new Intent(context, AIMonitorService.class);
        Bundle bundle = new Bundle();
        bundle.putString(key, option);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The option goes to ImageViewService under "player.action" and is delivered whether or not
     * the service was already running.
     */
    public synchronized static void sendPlayerAction(Context context, String option) {
        Intent intent = new Intent(context, ImageViewService.class);
        Bundle bundle = new Bundle();
        bundle.putString("player.action", option);
        intent.putExtras(bundle);
        context.startService(intent);

    }

    /**
     * Not synchronized, so it does not wait for the class lock. It can run while an init method
     * sleeps inside another synchronized call.
     */
    public static void sendPopDisplayAction(Context context, String option) {
        Intent intent = new Intent(context, PopDisplayService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.display.action", option);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    public synchronized static void sendWebviewBubbleAction(Context context, String option) {
        Intent intent = new Intent(context, WebviewBubbleService.class);
        Bundle bundle = new Bundle();
        // The key is spelled exactly as "webview.bublle", and the receiving service has to read
        // that same spelling.
        bundle.putString("webview.bublle", option);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 取消交互服务
     * @param context
     */
    public synchronized static void cancelInteractServiceDefault(Context context) {
        // Passes forceClose false. Callers that need the forced form call cancelInteractService
        // directly.
        cancelInteractService(context, false);
    }

    public synchronized static void cancelInteractService(Context context, boolean forceClose) {
        // 已经取消了，不再重复处理
        if (!BaseUtils.isServiceRunning(context, InteractService.class)) {
            MyLog.d("SpeechUtils", "InteractService not running, ignore");
            return;
        }

        Intent intent = new Intent(context, InteractService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.interact", "asr.interact.cancel");
        // The force flag goes in as a boolean beside the cancel value, so a single intent carries
        // both the command and how to apply it.
        bundle.putBoolean("asr.interact.force.close", forceClose);

        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 显示交互标题与文本
     *
     * @param context
     */
    public synchronized static void showInteractDisplay(Context context, String displayType, String displayInfo) {
        // Title and text travel in one intent, so the service receives them together rather than
        // in two separate deliveries.
        Intent intent = new Intent(context, InteractService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.interact.display.title", displayType);
        bundle.putString("asr.interact.display.text", displayInfo);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 显示交互消息
     *
     * @param context
     */
    public synchronized static void showInteractMessage(Context context, String message) {
        // Sends only the message extra, with no "asr.interact" command key, unlike the cancel and
        // completion intents.
        Intent intent = new Intent(context, InteractService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.interact.display.msg", message);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 通知交互服务文本播报完成
     *
     * @param context
     * @param delayMillis
     */
    public synchronized static void sendInteractTextComplete(Context context, long delayMillis) {
        Intent intent = new Intent(context, InteractService.class);
        Bundle bundle = new Bundle();
        // The delay is stored as a long under "delay". For example, sendInteractTextComplete(ctx,
        // 1500) yields asr.interact="asr.interact.text.audio.complete" and delay=1500L.
        bundle.putString("asr.interact", "asr.interact.text.audio.complete");
        bundle.putLong("delay", delayMillis);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 检测到唤醒词
     *
     * @param context
     * @param voiceSource
     * @param wakeupType
     * @param delayMillis
     */
    public synchronized static void onWakeup(final Context context, String voiceSource, int wakeupType, long delayMillis) {
        // The recording request is issued first, with the caller's delay, so capture is scheduled
        // before any of the cancellations below are sent.
        SpeechServiceLauncher.startRecordingWithDelay(context, "asr.start", voiceSource, wakeupType, delayMillis);
        MyLog.d("SpeechUtils", "wakeup sucess" + "----------");

        // 无延时时立即取消合成播报
        if (delayMillis == 0) {
            sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
        }

        // 关闭天气服务
        sendWeatherAction(context, "asr.weather.cancel");
        cancelInteractServiceDefault(context);
        cancelStockService(context);
    }

    public synchronized static void sendWeatherAction(Context context, String option) {
        // Any option string is forwarded under "asr.weather". The cancel value used elsewhere in
        // this class is "asr.weather.cancel".
        Intent intent = new Intent(context, WeatherService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.weather", option);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 取消天气服务
     * @param context
     */
    public synchronized static void cancelWeatherService(Context context) {
        // 已经取消了，不再重复处理
        if (!BaseUtils.isServiceRunning(context, WeatherService.class)) {
            MyLog.d("SpeechUtils", "WeatherService not running, ignore");
            return;
        }

        // Reached only while WeatherService is running. It sends the same cancel value that
        // onWakeup sends without checking.
        Intent intent = new Intent(context, WeatherService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.weather", "asr.weather.cancel");
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 取消股票服务
     * @param context
     */
    public synchronized static void cancelStockService(Context context) {

        // 已经取消了，不再重复处理
        if (!BaseUtils.isServiceRunning(context, StockService.class)) {
            MyLog.d("SpeechUtils", "StockService not running, ignore");
            return;
        }

        // Reached only while StockService is running, so a cancel never starts the service just to
        // stop it.
        Intent intent = new Intent(context, StockService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.stock", "asr.stock.cancel");
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void toastShow(Context context, String msg) {
        // Logs the text and hands it to the monitor service under "msg.action.toast.show". The
        // toast is therefore shown by AIMonitorService, and on API 26+ the call starts it as a
        // foreground service.
        MyLog.d("toast", msg);
        sendActionToMonitorService(context, "msg.action.toast.show", msg);
    }

    /**
     * 发送行为行为的数据bundle
     *
     * @param context
     * @param bundle
     */
    public synchronized static void sendBehaviorBundle(Context context, Bundle bundle ) {
        // The bundle is passed through untouched. sendHomeBehavior and sendWebBehavior build
        // specific bundles for the same service.
        Intent intent = new Intent(context, BehaviorService.class);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 发送指令到通用服务
     * @param context
     * @param action
     * @param info
     */
    public synchronized static void startGeneralService(Context context, String action, String info) {
        // As in startAIMicService, the action string is the Bundle key and info is its value.
        Intent intent = new Intent(context, GeneralService.class);
        Bundle bundle = new Bundle();
        bundle.putString(action, info);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void startGeneralJarService(Context context, String action, String data, String js_args, String curlJson) {
        Intent intent = new Intent(context, GeneralJarService.class);
        Bundle bundle = new Bundle();
        // The action/data pair is added only when both are non-empty. For example, action "run"
        // with data "" adds nothing. If every argument is empty, the service is still started with
        // an empty extras bundle.
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(data)) {
            bundle.putString(action, data);
        }
        if (!TextUtils.isEmpty(js_args)) {
            bundle.putString("js_args", js_args);
        }
        if (!TextUtils.isEmpty(curlJson)) {
            // The curlJson argument is stored under the key "customer_id", and the receiver reads
            // it by that key.
            bundle.putString("customer_id", curlJson);
        }
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 启动应用安装服务
     *
     * @param context
     * @param option
     */
    public synchronized static void startAppInstall(Context context, String option) {
        Intent intent = new Intent(context, AppInstallService.class);
        Bundle bundle = new Bundle();
        // Sends only the URL config, with no keyword extra, unlike startAppInstallWithKeyword.
        bundle.putString("app.install.url.config", option);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 启动应用安装服务，下载功能关闭时播报提示
     *
     * @param context
     * @param option
     */
    public synchronized static void startAppInstallWithKeyword(Context context, String option, String keyword) {
        // The switch is read from the SettingInfo preferences file each call. When
        // "disableDownloadApp" is absent it defaults to false, so installs proceed.
        SharedPrefsCtl sharedPrefsCtl =
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        if (sharedPrefsCtl.load(context, "disableDownloadApp", false)) {
            // When downloads are disabled, current audio is cancelled first so the refusal is not
            // spoken over other output, and AppInstallService is not started. Both audio calls do
            // nothing unless the engine value is 1.
            sendSynthesizerAudioAction(context, "asr.audio.cancel");
            sendAudioTextToSynthesizerService(context, "抱歉，已关闭软件下载功能！");
        } else {
            Intent intent = new Intent(context, AppInstallService.class);
            Bundle bundle = new Bundle();
            bundle.putString("app.install.url.config", option);
            // startAppInstallByUrl passes a null keyword, so the extra is present in the bundle
            // with a null value.
            bundle.putString("app.install.keyword", keyword);
            intent.putExtras(bundle);
            context.startService(intent);
        }
    }

    public synchronized static void startAppInstallByUrl(Context context, String option) {
        startAppInstallWithKeyword(context, option, null);
    }

    /**
     * 初始化动态库
     *
     * @param context
     */
    public synchronized static void initNativeLibraryPath(Context context) {
        // Only records the library path and does not extract anything; initSpeechLibraries sets
        // the same path and also unzips. For example, a cache dir of /data/x/cache with ABI
        // arm64-v8a gives /data/x/cache/lib/arm64-v8a/.
        String cpuAbi = Build.CPU_ABI;
        MyLog.d("SpeechUtils", "cpu abi, " + cpuAbi);
        String dataDir = context.getCacheDir().getAbsolutePath() + File.separator;
        WordsUtils.NATIVE_LIBRARY_SECOND_PATH = dataDir + "lib/" + cpuAbi + File.separator;
    }

    /**
     * 初始化语义包
     *
     * @param context
     * @param isForce
     */
    public synchronized static void initSemanticPackage(Context context, boolean isForce) {
        try {
            MyLog.d("QuavaDorInit", "initialSemantic");
            // Both the descriptor and the unpacked semantic package live under the cache
            // directory, not under filesDir like the jars.
            String dataDir = context.getCacheDir().getAbsolutePath() + File.separator;
            File configFile = new File(dataDir + "semantic_update.xml");
            // When no readable local descriptor exists, updateInfo is null and both version
            // numbers stay 0. The packageVersionCode <= 0 test below then forces a restore.
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfoLocal(configFile.getAbsolutePath());
            long packageVersionCode = 0;
            int requiredAppVersionCode = 0;
            if (updateInfo != null) {
                String versionContent = updateInfo.getVersion();
                packageVersionCode = BaseUtils.parseString2Long(versionContent);
                String minedAppVersion = updateInfo.getMinAiVersion();
                if (!TextUtils.isEmpty(minedAppVersion)) {
                    // Dots are stripped so a dotted minimum version can be compared with the
                    // integer versionCode. For example, "1.2.5" becomes "125", and an app with
                    // versionCode 120 is then treated as too old, so the package is restored.
                    minedAppVersion = minedAppVersion.replace(".", "");
                }
                requiredAppVersionCode = BaseUtils.parseString2Int(minedAppVersion);
            }

            // The bundled descriptor is read from assets and the stream is closed straight after
            // parsing. If the asset is missing, open throws, the catch at the end is reached, and
            // nothing is restored.
            InputStream localUpdInfoStream = context.getAssets().open("semantic_update.xml");
            UpdateInfo localUpdInfo = UpdateInfoProvider.getUpdateInfo(localUpdInfoStream);
            localUpdInfoStream.close();
            long localVersion = 0;
            // "semantic.data" is the asset name used when the bundled descriptor cannot be parsed.
            // Otherwise the descriptor's url field supplies it.
            String semanticPackage = "semantic.data";
            if (localUpdInfo != null) {
                localVersion = BaseUtils.parseString2Long(localUpdInfo.getVersion());
                semanticPackage = localUpdInfo.getUrl();
            }
            // The app's own versionCode, compared with the minimum parsed from the local
            // descriptor.
            int mineAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            // A restore happens when forced, when the app is older than the local descriptor's
            // minimum, when the bundled version is newer than the installed one, or when the
            // installed version is unknown or not positive. For example, installed 5 and bundled 6
            // restores; installed 6, bundled 6, app 300 and minimum 250 skips unless isForce is
            // true.
            if (isForce || mineAppVersion < requiredAppVersionCode ||
                    localVersion > packageVersionCode || packageVersionCode <= 0) {
                MyLog.d("QuavaDorInit", "recover semantic package");
                // Keeps only the last path segment as the asset name. "pkg/semantic.zip" gives pos
                // 3 and "semantic.zip". A name with no slash gives pos -1, so substring(0) keeps
                // it whole.
                int pos = semanticPackage.lastIndexOf('/');
                semanticPackage = semanticPackage.substring(pos + 1);
                // The archive is first copied under cache/assets/ and then unzipped into the cache
                // root, where the descriptor also lives.
                SystemHelper.copyAssetFile(context, semanticPackage, dataDir + "assets/", true);
                ZipUtils.unzipByPath(dataDir + "assets/" + semanticPackage, dataDir);
                String updateInfoFile = dataDir + "semantic_update.xml";
                // The old descriptor is removed and the bundled one is copied only after the
                // unzip, so the local version reflects the new package only once the files are in
                // place. The one-second sleep runs while the class lock is held.
                if (BaseUtils.checkFileIsExist(updateInfoFile)) {
                    BaseUtils.deleteFile(updateInfoFile);
                    Thread.sleep(1 * 1000);
                }
                SystemHelper.copyAssetFile(context, "semantic_update.xml", dataDir, true);
            }
        } catch (Exception ex) {
            // Any failure is only printed. The caller gets no signal and can be left with a partly
            // restored package.
            ex.printStackTrace();
        }
    }

    /**
     * 初始化直播jar包
     *
     * @param context
     * @param isForce
     */
    public synchronized static void initBriroRia(Context context, boolean isForce) {
        try {
            MyLog.d("QuavaDorInit", "initialBriroRia");
            // The jar and its descriptor live in files/live/. The other jar init methods follow
            // the same layout in their own folders.
            String dataDir = context.getFilesDir().getAbsolutePath() + "/live" + File.separator;
            File configFile = new File(dataDir + "live_jar_update.xml");
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfoLocal(configFile.getAbsolutePath());
            long packageVersionCode = 0;
            int requiredAppVersionCode = 0;
            // Set when the installed jar cannot be confirmed against the local descriptor's MD5.
            // It joins the version tests in deciding on a restore.
            boolean packageMd5checkFailed = false;
            if (updateInfo != null) {
                // 解析或校验出错时强制恢复
                try {
                    String versionContent = updateInfo.getVersion();
                    packageVersionCode = BaseUtils.parseString2Long(versionContent);
                    String minedAppVersion = updateInfo.getMinAiVersion();
                    if (!TextUtils.isEmpty(minedAppVersion)) {
                        minedAppVersion = minedAppVersion.replace(".", "");
                    }
                    requiredAppVersionCode = BaseUtils.parseString2Int(minedAppVersion);

                    String localMd5 = updateInfo.getMd5();
                    String jarPackageFilePath = dataDir + "sharjecklive.jar";
                    // Both hashes are upper-cased so letter case cannot cause a mismatch. The test
                    // is a substring check, so the stored field passes if the file's hash appears
                    // anywhere within it; for example, a field holding two hashes separated by a
                    // comma accepts either one.
                    String jarMd5 = Md5Utils.getFileMD5(new File(jarPackageFilePath)).toUpperCase();
                    String requestMd5 = localMd5.toUpperCase();
                    MyLog.d("SpeechUtils", "jar package md5:" + jarMd5 + ", request md5:"+requestMd5);
                    if (!requestMd5.contains(jarMd5)) {
                        packageMd5checkFailed = true;
                        MyLog.e("SpeechUtils", "jar md5 failed, force reload");
                    }
                } catch (Exception e) {
                    packageMd5checkFailed = true;
                    e.printStackTrace();
                }
            }

            // The bundled descriptor supplies only the version here. The jar's asset name is fixed
            // in this method rather than taken from the url field as in initSemanticPackage.
            InputStream localUpdInfoStream = context.getAssets().open("live_jar_update.xml");
            UpdateInfo localUpdInfo = UpdateInfoProvider.getUpdateInfo(localUpdInfoStream);
            localUpdInfoStream.close();
            long localVersion = 0;
            if (localUpdInfo != null) {
                localVersion = BaseUtils.parseString2Long(localUpdInfo.getVersion());
            }
            int mineAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            // Same restore rules as initSemanticPackage, plus the MD5 flag, so a corrupted or
            // replaced jar is restored even when its version numbers look current.
            if (isForce || mineAppVersion < requiredAppVersionCode ||
                    localVersion > packageVersionCode || packageVersionCode <= 0 || packageMd5checkFailed) {
                MyLog.d("QuavaDorInit", "recover jar package");
                String jarFile = dataDir + "sharjecklive.jar";
                // The old jar is deleted before the copy, with a 500 ms pause after each delete
                // and 100 ms more before the reload. A full restore therefore blocks the calling
                // thread, and the class lock, for up to 1.1 s plus copy time.
                if (BaseUtils.checkFileIsExist(jarFile)) {
                    BaseUtils.deleteFile(jarFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "sharjecklive.jar", dataDir, true);
                String updateInfoFile = dataDir + "live_jar_update.xml";
                if (BaseUtils.checkFileIsExist(updateInfoFile)) {
                    BaseUtils.deleteFile(updateInfoFile);
                    Thread.sleep(1 * 500);
                }
                // The descriptor is written after the jar, so the next run compares the new jar
                // against the MD5 of the bundled descriptor.
                SystemHelper.copyAssetFile(context, "live_jar_update.xml", dataDir, true);

                Thread.sleep(100);
                // Asks SemanticAnalyzeService to reload, with the directory path under "from".
                // Because this goes through startService, the service is also started if it was
                // not running.
                sendSemanticActionFrom(context, "asr.action.reload.jar.live",
                        dataDir);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 初始化音乐jar包
     *
     * @param context
     * @param isForce
     */
    public synchronized static void initMusicJar(Context context, boolean isForce) {
        // Follows the same steps as initBriroRia for sharjeckmusic.jar under files/music/, ending
        // with "asr.action.reload.jar.music".
        try {
            MyLog.d("QuavaDorInit", "initialMusicJar");
            // Uses files/music/ and the music descriptor and jar names. Every check and step
            // matches initBriroRia.
            String dataDir = context.getFilesDir().getAbsolutePath() + "/music" + File.separator;
            File configFile = new File(dataDir + "music_jar_update.xml");
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfoLocal(configFile.getAbsolutePath());
            long packageVersionCode = 0;
            int requiredAppVersionCode = 0;
            boolean packageMd5checkFailed = false;
            if (updateInfo != null) {
                // 解析或校验出错时强制恢复
                try {
                    String versionContent = updateInfo.getVersion();
                    packageVersionCode = BaseUtils.parseString2Long(versionContent);
                    String minedAppVersion = updateInfo.getMinAiVersion();
                    if (!TextUtils.isEmpty(minedAppVersion)) {
                        minedAppVersion = minedAppVersion.replace(".", "");
                    }
                    requiredAppVersionCode = BaseUtils.parseString2Int(minedAppVersion);

                    String localMd5 = updateInfo.getMd5();
                    String jarPackageFilePath = dataDir + "sharjeckmusic.jar";
                    String jarMd5 = Md5Utils.getFileMD5(new File(jarPackageFilePath)).toUpperCase();
                    String requestMd5 = localMd5.toUpperCase();
                    MyLog.d("SpeechUtils", "jar package md5:" + jarMd5 + ", request md5:"+requestMd5);
                    if (!requestMd5.contains(jarMd5)) {
                        packageMd5checkFailed = true;
                        MyLog.e("SpeechUtils", "jar md5 failed, force reload");
                    }
                } catch (Exception e) {
                    packageMd5checkFailed = true;
                    e.printStackTrace();
                }
            }

            InputStream localUpdInfoStream = context.getAssets().open("music_jar_update.xml");
            UpdateInfo localUpdInfo = UpdateInfoProvider.getUpdateInfo(localUpdInfoStream);
            localUpdInfoStream.close();
            long localVersion = 0;
            if (localUpdInfo != null) {
                localVersion = BaseUtils.parseString2Long(localUpdInfo.getVersion());
            }
            int mineAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            if (isForce || mineAppVersion < requiredAppVersionCode ||
                    localVersion > packageVersionCode || packageVersionCode <= 0  || packageMd5checkFailed) {
                MyLog.d("QuavaDorInit", "recover jar package");
                String jarFile = dataDir + "sharjeckmusic.jar";
                if (BaseUtils.checkFileIsExist(jarFile)) {
                    BaseUtils.deleteFile(jarFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "sharjeckmusic.jar", dataDir, true);
                String updateInfoFile = dataDir + "music_jar_update.xml";
                if (BaseUtils.checkFileIsExist(updateInfoFile)) {
                    BaseUtils.deleteFile(updateInfoFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "music_jar_update.xml", dataDir, true);

                Thread.sleep(100);
                // The reload carries the music directory path under "from", the same shape as the
                // live reload.
                sendSemanticActionFrom(context, "asr.action.reload.jar.music",
                        dataDir);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same steps as initBriroRia for sharjeckvideo.jar under files/video/, ending with
     * "asr.action.reload.jar.video".
     */
    public synchronized static void initVideoJar(Context context, boolean isForce) {
        try {
            MyLog.d("QuavaDorInit", "initialVideoJar");
            // Uses files/video/. The restore rules, pauses and trailing reload match the other jar
            // init methods.
            String dataDir = context.getFilesDir().getAbsolutePath() + "/video" + File.separator;
            File configFile = new File(dataDir + "video_jar_update.xml");
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfoLocal(configFile.getAbsolutePath());
            long packageVersionCode = 0;
            int requiredAppVersionCode = 0;
            boolean packageMd5checkFailed = false;
            if (updateInfo != null) {
                // 解析或校验出错时强制恢复
                try {
                    String versionContent = updateInfo.getVersion();
                    packageVersionCode = BaseUtils.parseString2Long(versionContent);
                    String minedAppVersion = updateInfo.getMinAiVersion();
                    if (!TextUtils.isEmpty(minedAppVersion)) {
                        minedAppVersion = minedAppVersion.replace(".", "");
                    }
                    requiredAppVersionCode = BaseUtils.parseString2Int(minedAppVersion);

                    String localMd5 = updateInfo.getMd5();
                    String jarPackageFilePath = dataDir + "sharjeckvideo.jar";
                    String jarMd5 = Md5Utils.getFileMD5(new File(jarPackageFilePath)).toUpperCase();
                    String requestMd5 = localMd5.toUpperCase();
                    MyLog.d("SpeechUtils", "jar package md5:" + jarMd5 + ", request md5:"+requestMd5);
                    if (!requestMd5.contains(jarMd5)) {
                        packageMd5checkFailed = true;
                        MyLog.e("SpeechUtils", "jar md5 failed, force reload");
                    }
                } catch (Exception e) {
                    packageMd5checkFailed = true;
                    e.printStackTrace();
                }
            }

            InputStream localUpdInfoStream = context.getAssets().open("video_jar_update.xml");
            UpdateInfo localUpdInfo = UpdateInfoProvider.getUpdateInfo(localUpdInfoStream);
            localUpdInfoStream.close();
            long localVersion = 0;
            if (localUpdInfo != null) {
                localVersion = BaseUtils.parseString2Long(localUpdInfo.getVersion());
            }
            int mineAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            if (isForce || mineAppVersion < requiredAppVersionCode ||
                    localVersion > packageVersionCode || packageVersionCode <= 0 || packageMd5checkFailed) {
                MyLog.d("QuavaDorInit", "recover jar package");
                String jarFile = dataDir + "sharjeckvideo.jar";
                if (BaseUtils.checkFileIsExist(jarFile)) {
                    BaseUtils.deleteFile(jarFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "sharjeckvideo.jar", dataDir, true);
                String updateInfoFile = dataDir + "video_jar_update.xml";
                if (BaseUtils.checkFileIsExist(updateInfoFile)) {
                    BaseUtils.deleteFile(updateInfoFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "video_jar_update.xml", dataDir, true);

                Thread.sleep(100);
                sendSemanticActionFrom(context, "asr.action.reload.jar.video",
                        dataDir);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Follows the same steps as initBriroRia for sharjeckktv.jar under files/ktv/, ending with
     * "asr.action.reload.jar.ktv".
     */
    public synchronized static void initKtvJar(Context context, boolean isForce) {
        try {
            MyLog.d("QuavaDorInit", "initialKtvJar");
            // Uses files/ktv/. The MD5 and version checks are the same as in initBriroRia.
            String dataDir = context.getFilesDir().getAbsolutePath() + "/ktv" + File.separator;
            File configFile = new File(dataDir + "ktv_jar_update.xml");
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfoLocal(configFile.getAbsolutePath());
            long packageVersionCode = 0;
            int requiredAppVersionCode = 0;
            boolean packageMd5checkFailed = false;
            if (updateInfo != null) {
                // 解析或校验出错时强制恢复
                try {
                    String versionContent = updateInfo.getVersion();
                    packageVersionCode = BaseUtils.parseString2Long(versionContent);
                    String minedAppVersion = updateInfo.getMinAiVersion();
                    if (!TextUtils.isEmpty(minedAppVersion)) {
                        minedAppVersion = minedAppVersion.replace(".", "");
                    }
                    requiredAppVersionCode = BaseUtils.parseString2Int(minedAppVersion);

                    String localMd5 = updateInfo.getMd5();
                    String jarPackageFilePath = dataDir + "sharjeckktv.jar";
                    String jarMd5 = Md5Utils.getFileMD5(new File(jarPackageFilePath)).toUpperCase();
                    String requestMd5 = localMd5.toUpperCase();
                    MyLog.d("SpeechUtils", "jar package md5:" + jarMd5 + ", request md5:"+requestMd5);
                    if (!requestMd5.contains(jarMd5)) {
                        packageMd5checkFailed = true;
                        MyLog.e("SpeechUtils", "jar md5 failed, force reload");
                    }
                } catch (Exception e) {
                    packageMd5checkFailed = true;
                    e.printStackTrace();
                }
            }

            InputStream localUpdInfoStream = context.getAssets().open("ktv_jar_update.xml");
            UpdateInfo localUpdInfo = UpdateInfoProvider.getUpdateInfo(localUpdInfoStream);
            localUpdInfoStream.close();
            long localVersion = 0;
            if (localUpdInfo != null) {
                localVersion = BaseUtils.parseString2Long(localUpdInfo.getVersion());
            }
            int mineAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            if (isForce || mineAppVersion < requiredAppVersionCode ||
                    localVersion > packageVersionCode || packageVersionCode <= 0 || packageMd5checkFailed) {
                MyLog.d("QuavaDorInit", "recover jar package");
                String jarFile = dataDir + "sharjeckktv.jar";
                if (BaseUtils.checkFileIsExist(jarFile)) {
                    BaseUtils.deleteFile(jarFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "sharjeckktv.jar", dataDir, true);
                String updateInfoFile = dataDir + "ktv_jar_update.xml";
                if (BaseUtils.checkFileIsExist(updateInfoFile)) {
                    BaseUtils.deleteFile(updateInfoFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "ktv_jar_update.xml", dataDir, true);

                Thread.sleep(100);
                sendSemanticActionFrom(context, "asr.action.reload.jar.ktv",
                        dataDir);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 初始化通用jar包
     *
     * @param context
     * @param isForce
     */
    public synchronized static void initGeneralJar(Context context, boolean isForce) {
        // Follows the same steps as initBriroRia for aigeneral.jar under files/general/. No reload
        // message is sent after the copy.
        try {
            MyLog.d("QuavaDorInit", "initialGeneralJar");
            // Uses files/general/. It follows the same checks, but the restore block ends after
            // the descriptor copy, with no trailing 100 ms pause.
            String dataDir = context.getFilesDir().getAbsolutePath() + "/general" + File.separator;
            File configFile = new File(dataDir + "general_jar_update.xml");
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfoLocal(configFile.getAbsolutePath());
            long packageVersionCode = 0;
            int requiredAppVersionCode = 0;
            boolean packageMd5checkFailed = false;
            if (updateInfo != null) {
                // 解析或校验出错时强制恢复
                try {
                    String versionContent = updateInfo.getVersion();
                    packageVersionCode = BaseUtils.parseString2Long(versionContent);
                    String minedAppVersion = updateInfo.getMinAiVersion();
                    if (!TextUtils.isEmpty(minedAppVersion)) {
                        minedAppVersion = minedAppVersion.replace(".", "");
                    }
                    requiredAppVersionCode = BaseUtils.parseString2Int(minedAppVersion);

                    String localMd5 = updateInfo.getMd5();
                    String jarPackageFilePath = dataDir + "aigeneral.jar";
                    String jarMd5 = Md5Utils.getFileMD5(new File(jarPackageFilePath)).toUpperCase();
                    String requestMd5 = localMd5.toUpperCase();
                    MyLog.d("SpeechUtils", "jar package md5:" + jarMd5 + ", request md5:"+requestMd5);
                    if (!requestMd5.contains(jarMd5)) {
                        packageMd5checkFailed = true;
                        MyLog.e("SpeechUtils", "jar md5 failed, force reload");
                    }
                } catch (Exception e) {
                    packageMd5checkFailed = true;
                    e.printStackTrace();
                }
            }

            InputStream localUpdInfoStream = context.getAssets().open("general_jar_update.xml");
            UpdateInfo localUpdInfo = UpdateInfoProvider.getUpdateInfo(localUpdInfoStream);
            localUpdInfoStream.close();
            long localVersion = 0;
            if (localUpdInfo != null) {
                localVersion = BaseUtils.parseString2Long(localUpdInfo.getVersion());
            }
            int mineAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            if (isForce || mineAppVersion < requiredAppVersionCode ||
                    localVersion > packageVersionCode || packageVersionCode <= 0 || packageMd5checkFailed) {
                MyLog.d("QuavaDorInit", "recover jar package");
                String jarFile = dataDir + "aigeneral.jar";
                if (BaseUtils.checkFileIsExist(jarFile)) {
                    BaseUtils.deleteFile(jarFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "aigeneral.jar", dataDir, true);
                String updateInfoFile = dataDir + "general_jar_update.xml";
                if (BaseUtils.checkFileIsExist(updateInfoFile)) {
                    BaseUtils.deleteFile(updateInfoFile);
                    Thread.sleep(1 * 500);
                }
                SystemHelper.copyAssetFile(context, "general_jar_update.xml", dataDir, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Copies prompt audio into cacheDir. The wake-reply clips are copied only when the channel ID
     * equals AppConfig.channelKws, and prompt.data is copied last.
     */
    public synchronized static void copyPromptFiles(Context context) {
        // Every file is copied with the overwrite flag set, so each call rewrites the prompt audio
        // in the cache directory.
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        SystemHelper.copyAssetFile(context, "notice.mp3", cacheDir, true);
        SystemHelper.copyAssetFile(context, "processor.mp3", cacheDir, true);
        SystemHelper.copyAssetFile(context, "vf_channel_switching_cn.mp3", cacheDir, true);
        SystemHelper.copyAssetFile(context, "vf_executing_now_cn.mp3", cacheDir, true);
        SystemHelper.copyAssetFile(context, "vf_speak_again_cn.mp3", cacheDir, true);
        String code = BaseUtils.getChannelID(context);
        // The empty check keeps a null channel ID from reaching equals. In that case the
        // wake-reply clips are simply not copied.
        if (!TextUtils.isEmpty(code) && code.equals(AppConfig.channelKws)) {
            SystemHelper.copyAssetFile(context, "vf_wp_qingfenfu_chs.mp3", cacheDir, true);
            SystemHelper.copyAssetFile(context, "vf_wp_wozai_chs.mp3", cacheDir, true);
            SystemHelper.copyAssetFile(context, "vf_wp_zaide_chs.mp3", cacheDir, true);
            SystemHelper.copyAssetFile(context, "vf_wp_ellaishere_en.mp3", cacheDir, true);
            SystemHelper.copyAssetFile(context, "vf_wp_iamhere_en.mp3", cacheDir, true);
            SystemHelper.copyAssetFile(context, "vf_wp_whatcanidoforyou_en.mp3", cacheDir, true);

        }
        SystemHelper.copyAssetFile(context, "prompt.data", cacheDir, true);
    }

    /**
     * 解压本地库并设置库路径
     *
     * @param context
     */
    public synchronized static void initSpeechLibraries(Context context) {
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        // sourceDir is the installed APK path. The APK is read as a zip, and the folder matching
        // the device ABI is extracted into the cache directory.
        String apkFile = context.getApplicationInfo().sourceDir;
        String cpuAbi = Build.CPU_ABI;
        MyLog.d("SpeechUtils", "sourceDir," + apkFile + "; cpu abi," + cpuAbi);
        // The path matches the lib/<abi>/ layout used inside an APK. For example, ABI arm64-v8a
        // gives cacheDir + "lib/arm64-v8a/".
        WordsUtils.NATIVE_LIBRARY_SECOND_PATH = cacheDir
                + "lib/" + cpuAbi + File.separator;
        ZipUtils.unzipInsideFolder(apkFile, cpuAbi, cacheDir);
    }



    /**
     * 启动外部服务
     *
     * @param context
     */
    public synchronized static void startTvHostService(Context context) {
        try {
            // The external service is started only if its package is installed, by explicit
            // component name. On API 26+ the target must call startForeground after a foreground
            // start. Exceptions, such as a missing component, are printed and swallowed.
            if (BaseUtils.checkPackageInstalled(context, "com.erazl.tv.usbtvhost")) {
                Intent intent = new Intent();
                intent.setClassName("com.erazl.tv.usbtvhost", "com.erazl.tv.service.TvHostService");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Not synchronized. The package name goes under "packageName", whereas the jar reloads send
     * their directory under "from".
     */
    public static void reloadSemanticPackage(Context context, String from) {
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.action", "asr.action.reload.package");
        bundle.putString("packageName", from);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Private helper used only by the jar init methods to send a reload command together with the
     * source directory.
     */
    private static void sendSemanticActionFrom(Context context, String option, String from) {
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.action", option);
        bundle.putString("from", from);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void sendTextToSynthesizer(Context context, int engine, String msg) {
        // An engine of 0 means "use the stored engine"; any other value is used as given, and the
        // text is sent only if the result is 1. For example, engine 0 with stored 1 sends, while
        // engine 2 skips no matter what is stored.
        if ((engine == 0 ? SpeechEngineUtil.getSpeechEngine(context)
                : engine) == 1) {
            SpeechServiceLauncher.startRecogAction(context, msg);
        }
    }

    public synchronized static void useSystemNativeLibDir(Context context) {
        MyLog.d("SpeechUtils", "lib dir default:" + context.getApplicationInfo().nativeLibraryDir);
        // Only when isInstalledAsSystemApp returns true is nativeLibraryDir set to /system/lib/ on
        // the ApplicationInfo returned by getApplicationInfo(). The log lines show the value
        // before and after.
        if (isInstalledAsSystemApp(context)) {
            MyLog.d("SpeechUtils", "set load lib from /system/lib/");
            context.getApplicationInfo().nativeLibraryDir = "/system/lib/";
        } else {
            MyLog.d("SpeechUtils", "load lib from " + context.getApplicationInfo().nativeLibraryDir);
        }
        MyLog.d("SpeechUtils", "lib dir last:" + context.getApplicationInfo().nativeLibraryDir);
    }

    /**
     * 发送按键命令
     */
    public synchronized static boolean requireKeyAction(Context context, int keyCode, int keyAction, int repeatCount, long delaytime) {
        String imeService = BaseUtils.getDefaultInputMethodPkgName(context);
        // Only works when this app's own package is the default input method. A null, empty or
        // different IME package returns false so callers can fall back to TVManager.
        if (TextUtils.isEmpty(imeService) || !imeService.equals(context.getPackageName())) {
            return false;
        }

        Intent intent = new Intent(context, AirInputMethod.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.input.action", "asr.input.keyevent");
        // Keys are capitalised here (KeyCode, KeyAction, RepeatTimes, DelayMs). All callers in
        // this class pass -1 as the action and 1 as the repeat.
        bundle.putInt("KeyCode", keyCode);
        bundle.putInt("KeyAction", keyAction);
        bundle.putInt("RepeatTimes", repeatCount);
        bundle.putLong("DelayMs", delaytime);
        intent.putExtras(bundle);
        context.startService(intent);

        return true;
    }

    public synchronized static boolean requireKeyActionDefault(final Context context, final int keyCode) {
        // The ASR view is force-closed before the key is sent, so the key does not go to that
        // view.
        WordsUtils.forceCloseAsrView(context);
        // Tries the input method first with a 500 ms delay. Only if that path is unavailable and
        // TVManager is installed does the shell-style fallback run.
        if (requireKeyAction(context, keyCode, -1,  1, 500)) {
            return true;
        } else {
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                // Returns true as soon as the thread starts, not when the key is delivered. Errors
                // inside the thread are logged only. keyCode 3, for example, produces the command
                // "input keyevent 3 \n" after 500 ms.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                            String cmd = "input keyevent " + keyCode + " \n";
                            BaseUtils.sendActionToTVManagerService(context, cmd);
                        } catch (Exception ex) {
                            MyLog.e("InputKey", ex.toString());
                        }
                    }
                }.start();
                return true;
            }
        }
        return false;
    }

    public synchronized static boolean requireKeyActionDefault(final Context context,
                                                               final int keyCode,
                                                               final int count,
                                                               final long delayMs) {
        // Unlike the two-argument form, this does not close the ASR view. The input-method path
        // sends one event with delayMs, and count applies only to the TVManager fallback.
        if (requireKeyAction(context, keyCode, -1,  1, delayMs)) {
            return true;
        } else {
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                new Thread() {
                    public void run() {
                        try {
                            // At least one event is always sent: a count of 0 or less still yields
                            // one. With count 3 and delayMs 200 the thread waits 200 ms, then
                            // sends three commands one second apart and sleeps one more second,
                            // ending after about 3.2 s.
                            int remaining = Math.max(1, count);
                            Thread.sleep(delayMs);
                            do {
                                remaining--;
                                String cmd = "input keyevent " + keyCode + " \n";
                                BaseUtils.sendActionToTVManagerService(context, cmd);
                                Thread.sleep(1000);
                            } while (remaining > 0);
                        } catch (Exception ex) {
                            MyLog.e("InputKey", ex.toString());
                        }
                    }
                }.start();
                return true;
            }
        }
        return false;
    }

    /**
     * @param context
     * @param keyCode
     * @return
     */
    public synchronized static boolean sendKeyEvent(final Context context, final int keyCode) {
        return sendKeyEventDelayed(context, keyCode, 0);
    }

    /**
     * @param context
     * @param keyCode
     * @return
     */
    public synchronized static boolean sendKeyEventDelayed(final Context context, final int keyCode, final long delayMs) {
        // The order is reversed from requireKeyActionDefault: TVManager is tried first, and the
        // input method is used only when TVManager is not installed.
        if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(delayMs);
                        String cmd = "input keyevent " + keyCode + " \n";
                        BaseUtils.sendActionToTVManagerService(context, cmd);
                    } catch (Exception ex) {
                        MyLog.e("InputKey", ex.toString());
                    }
                }
            }.start();
            return true;
        } else {
            // The input-method fallback passes delayMs straight through as DelayMs, so both paths
            // apply the same delay.
            if (requireKeyAction(context, keyCode, -1,  1, delayMs)) {
                return true;
            }
        }
        return false;
    }



    /**
     * 发送HOME行为
     * @param context
     */
    public synchronized static void sendHomeBehavior(Context context) {
        Intent intent = new Intent(context, BehaviorService.class);
        Bundle bundle = new Bundle();
        // The behavior is sent as a result string plus a long category: HOME with 0 here, WEB with
        // 16 in sendWebBehavior. The category is put with putLong, so a receiver reading it as an
        // int will not find it.
        bundle.putString("asr.behavior.ai.result", "HOME");
        bundle.putLong("asr.behavior.ai.category", 0);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 发送WEB行为
     * @param context
     */
    public synchronized static void sendWebBehavior(Context context) {
        Intent intent = new Intent(context, BehaviorService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.behavior.ai.result", "WEB");
        bundle.putLong("asr.behavior.ai.category", 16);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void sendKeyEventToMonitor(Context context, int keyCode, int keyAction) {
        Intent intent = new Intent(context, AIMonitorService.class);
        Bundle bundle = new Bundle();
        // This uses lowercase keyCode and keyAction, while requireKeyAction sends KeyCode and
        // KeyAction. Each receiving service reads its own spelling.
        bundle.putString("asr.input.action", "asr.input.keyevent");
        bundle.putInt("keyCode", keyCode);
        bundle.putInt("keyAction", keyAction);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public synchronized static void sendTranslateKeyEvent(Context context, int keyCode) {
        Intent intent = new Intent(context, TranslateService.class);
        Bundle bundle = new Bundle();
        // The key code is an int under "asr.key.event", while sendTranslateText uses a string
        // extra under "asr.translate.query" for the same service.
        bundle.putInt("asr.key.event", keyCode);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void sendTranslateText(Context context, String text) {
        Intent intent = new Intent(context, TranslateService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.translate.query", text);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void notifyNetworkChanged(Context context) {
        MyLog.d("Receiver", "do network changed action");
        // Network changes are forwarded to the monitor service as a fixed action/value pair, so on
        // API 26+ this is a foreground start.
        sendActionToMonitorService(context, "action.network",
                "action.network.change");
    }

    public synchronized static void sendInputMethodExtra(Context context, String key, String exText) {
        String imeService = BaseUtils.getDefaultInputMethodPkgName(context);
        // Same default-IME guard as requireKeyAction, but here the method returns silently with no
        // result.
        if (TextUtils.isEmpty(imeService) || !imeService.equals(context.getPackageName())) {
            return;
        }

        Intent intent = new Intent(context, AirInputMethod.class);
        Bundle bundle = new Bundle();
        bundle.putString(key, exText);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 显示悬浮球
     */
    public static void showFloatBall(Context context) {
        Intent intent = new Intent(context, FloatBallService.class);
        Bundle bundle = new Bundle();
        // The type int selects the operation, with 0 here and 1 in hideFloatBall. Neither method
        // is synchronized, and only hideFloatBall catches failures to start the service.
        bundle.putInt("type", 0);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 隐藏悬浮球
     */
    public static void hideFloatBall(Context context) {
        try {
            Intent intent = new Intent(context, FloatBallService.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 启动客服中心
     *
     * @param context
     */
    public synchronized static void startCustomerService(final Context context, final String packageName) {
        // Only "com.mibeto.customer" is handled; any other name does nothing. new Handler() binds
        // to the calling thread's Looper and throws on a thread without one, and the catch below
        // absorbs that.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            if ("com.mibeto.customer".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyLog.d("QuavaDor", "Start Service, " + packageName);
                            Intent intent = new Intent();
                            intent.setAction("com.sellator.TVManager.IRemoteService");
                            intent.setPackage(packageName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(intent);
                            } else {
                                context.startService(intent);
                            }
                        }
                    }, 1000);
                    // Both runnables are posted with the same 1000 ms delay on the same Looper, so
                    // they run in the order posted: first the service start, then an activity
                    // start with the same action. Exceptions from the activity start are
                    // discarded.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MyLog.d("QuavaDor", "Start Service, " + packageName);
                                Intent intent = new Intent();
                                intent.setAction("com.sellator.TVManager.IRemoteService");
                                intent.setPackage(packageName);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                            }
                        }
                    }, 1000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 启动外部服务
     *
     * @param context
     */
    public synchronized static void startDeviceService(Context context, String packageName) {
        // Each recognised package name maps to a fixed component and is started only if installed.
        // Unmatched names do nothing, and exceptions are swallowed without logging.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        try {
            if ("com.sellator.voiceble".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.sellator.voiceble", "com.sellator.quavador.voiceble.VoiceBleService");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            } else if ("com.sellator.voiceusb".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.sellator.voiceusb", "com.sellator.smartcontrol.SmartControlService");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            } else if ("com.sellator.voicehid".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.sellator.voicehid", "com.sellator.hiddrive.bgservice.VoiceHidService");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            } else if ("com.sellator.hiddrive".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.sellator.hiddrive", "com.sellator.hiddrive.bgservice.VoiceHidService");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            } else if ("com.sellator.smartcontrol".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    Intent intent = new Intent();
                    // This branch targets the same component class name as the voiceble branch,
                    // but inside its own package.
                    intent.setClassName("com.sellator.smartcontrol", "com.sellator.quavador.voiceble.VoiceBleService");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            } else if ("com.sellator.kws".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.sellator.kws", "com.sellator.kws.AudioCaptureService");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 启动语音控制外部服务
     *
     * @param context
     */
    public synchronized static void startVoiceControlService(final Context context, final String packageName) {
        // These are implicit intents narrowed by setPackage. Both recognised names send the same
        // action string, and unlike startDeviceService they add no NEW_TASK flag.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            if ("com.sellator.tuyatv".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    MyLog.d("QuavaDor", "Start Service, " + packageName);
                    Intent intent = new Intent();
                    intent.setAction("com.sellator.tuyatv.IVoiceControlInterface");
                    intent.setPackage(packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            } else if ("com.sellator.tyiot".equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    MyLog.d("QuavaDor", "Start Service, " + packageName);
                    Intent intent = new Intent();
                    intent.setAction("com.sellator.tuyatv.IVoiceControlInterface");
                    intent.setPackage(packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized static void startMonitorFrom(Context context, String from) {
        Intent intent = new Intent();
        intent.setClass(context, AIMonitorService.class);
        // The source tag goes in through putExtra directly rather than a Bundle, and is read as
        // the "from" extra.
        intent.putExtra("from", from);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public synchronized static void initInputMethodService(Context context) {
        try {
            String imeService = BaseUtils.getDefaultInputMethodPkgName(context);
            // The input-method service is started only when this app is the default IME. The
            // intent is action-based but limited to this package, and failures log a fixed
            // message.
            if (TextUtils.isEmpty(imeService) || !imeService.equals(context.getPackageName())) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction("com.sellator.quavador.action.inputmethod");
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        } catch (Exception ex) {
            MyLog.e("SpeechUtils", "start acme ime error!");
        }
    }

    public static boolean isEnabled(Context context) {
        // Always returns true, whatever the context.
        return true;
    }

    /**
     * The wake-up words file for the wake-up engine's "kws-file", shipped in the assets.
     */
    public synchronized static String getWakeUpWordsFile(Context context) {
        return "assets:///WakeUp.bin";
    }

    public synchronized static String getWelcomeText(Context context) {
        // Returns the same escaped constant string on every call.
        return "\u60a8\u597d\uff0c\u6211\u662f\u5c0f\u9ea6\uff0c\u8bed\u97f3\u5524\u9192\u5df2\u542f\u7528\uff0c\u968f\u65f6\u4e3a\u60a8\u670d\u52a1\uff01";
    }

    public static synchronized void restartDaemonService(final Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DaemonService.class);
        Bundle bundle = new Bundle();
        // DaemonService receives the restart request with the service name "AIMonitorService" as
        // the value.
        bundle.putString("asr.action.service.restart", "AIMonitorService");
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized static void playSynthesizerPrompt(Context context, String promptUrl) {
        // The engine is read on every call, so a change to the stored engine takes effect on the
        // next prompt.
        if (SpeechEngineUtil.getSpeechEngine(context) == 1) {
            SpeechServiceLauncher.playAudioUrl(context, promptUrl);
        }
    }

    public synchronized static void sendSynthesizerCommand(Context context, String cmd) {
        // Unlike the other synthesizer helpers, this forwards the command to
        // SpeechServiceLauncher.startWakeup without any engine check.
        SpeechServiceLauncher.startWakeup(context, cmd);
    }

    public synchronized static void cancelSynthesizerAudio(Context context, int engine) {
         // Same engine rule as sendTextToSynthesizer: 0 means "read the stored engine", and
         // stopRecogService is called only when the result is 1.
         if ((engine == 0 ? SpeechEngineUtil.getSpeechEngine(context)
                :  engine) == 1) {
             SpeechServiceLauncher.stopRecogService(context);
         }
    }

    /**
     * The form its callers use: the cancel value ("asr.audio.cancel[.synthesizer]") goes to the
     * synthesizer, as sendSynthesizerAudioAction sends it.
     */
    public synchronized static void cancelSynthesizerAudio(Context context, String action) {
        sendSynthesizerAudioAction(context, action);
    }

    public synchronized static void sendSynthesizerAudioAction(Context context, String action) {
        // Used by onWakeup and startAppInstallWithKeyword to cancel audio. It does nothing unless
        // the stored engine is 1.
        if (SpeechEngineUtil.getSpeechEngine(context) == 1) {
            SpeechServiceLauncher.sendAudioAction(context, action);
        }
    }

    public synchronized static void sendAudioFileToSynthesizerService(Context context, String file) {
        // The file name is passed as given; playVipPrompt uses this with a fixed file name.
        if (SpeechEngineUtil.getSpeechEngine(context) == 1) {
            SpeechServiceLauncher.playAudio(context, file);
        }
    }

    /**
     * 是否作为系统应用安装
     *
     * @param context
     * @return
     */
    private static boolean isInstalledAsSystemApp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            // The updated-system-app check comes first, so such a package yields false even if
            // isSystemApp would also accept it. Lookup failures and any other exception also yield
            // false.
            if (BaseUtils.isSystemUpdateApp(info))
                return false;
            if (BaseUtils.isSystemApp(info))
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    public synchronized static void sendAudioTextToSynthesizerService(Context context, String audioText) {
        // Speaks the text with a null extra through speakTextWithExtra, so it follows the same
        // engine check.
        speakTextWithExtra(context, audioText, null);
    }

    public synchronized static void speakTextWithExtra(Context context, String audioText,
                                                        String extra) {
        // Text and extra go to SpeechServiceLauncher.speakText only when the stored engine is 1;
        // otherwise the call does nothing.
        if (SpeechEngineUtil.getSpeechEngine(context) == 1) {
            SpeechServiceLauncher.speakText(context, audioText, extra);
        }
    }

    public synchronized static void sendBundleToSynthesizer(Context context, int engine, Bundle bundle) {
        // Same engine resolution as sendTextToSynthesizer. The bundle is passed to
        // startRecogService untouched.
        if ((engine == 0 ? SpeechEngineUtil.getSpeechEngine(context)
                : engine) == 1) {
            SpeechServiceLauncher.startRecogService(context, bundle);
        }
    }

    public synchronized static void sendTextToSynthesizerRepeated(Context context, int engine, String text, int repeated) {
        // Same engine resolution again. The repeat count is passed through to startRecogWithLang
        // without adjustment.
        if ((engine == 0 ? SpeechEngineUtil.getSpeechEngine(context)
                : engine) == 1) {
            SpeechServiceLauncher.startRecogWithLang(context, text, repeated);
        }
    }

    /**
     * 播放VIP提示
     * @param context
     * @param seconds
     */
    public synchronized static void playVipPrompt(Context context, long seconds) {
        // Plays a fixed file name through sendAudioFileToSynthesizerService, so it is subject to
        // the engine check, and the seconds argument does not affect the call.
        sendAudioFileToSynthesizerService(context, "vf_request_vip_prompt_cn.mp3");
    }
}
