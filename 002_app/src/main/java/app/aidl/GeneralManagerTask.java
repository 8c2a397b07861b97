/*
 * Runs the assistant's one-time startup sequence on a background thread that has its own Looper.
 * run() copies prompt files, starts speech-library setup on a second looper thread, and loads the
 * semantic and domain packages. It then launches companion apps through a host service, requests
 * permissions, and copies shared-preference flags into static AppConfig and ImsConstant fields. It
 * pauses between stages and, about twenty seconds later, checks for updates and writes the channel
 * id file. All preferences come from the one SharedPrefsCtl file. The channel id is the customer
 * id, falling back to the build channel id.
 */
package app.aidl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.analyze.general.GeneralController;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;
import com.mibeto.inputmethod.utils.ImsConstant;

import app.apps.AppsController;

import app.device.AccessibilityUtil;
import app.device.AppConfig;
import app.device.SemanticWordMap;
import app.device.SystemHelper;

import app.update3.UpdateDialog2;

import app.authorize.SignatureChecker;

import app.voice.DeviceController;
import app.voice.ExtUiCommandController;
import app.voice.JiChangController;
import app.voice.RajarcenController;

import app.scene.SceneController;
import share.ShareCommandManager;
import app.open.AIOpenUtils;
import prompt.manager.PromptManager;

import java.io.File;

public class GeneralManagerTask implements Runnable {
    private Context context = null;
    /**
     * Passed unchanged to sendTextToSynthesizer during startup; this class does not interpret it.
     */
    private int startMode;
    public GeneralManagerTask(Context context, int startMode) {
        this.context = context;
        this.startMode = startMode;
    }

    /**
     * Static and synchronized, so concurrent callers run one at a time on the class lock. With
     * forceUpdate true, the channel and preference checks are skipped and UpdateDialog2 always
     * runs. Any exception is printed and swallowed.
     */
    synchronized public static void checkUpdate(Context ctx, boolean forceUpdate) {
        try {
            if (!forceUpdate) {
                boolean isSpecialChannel = false;
                String channelId = CustomerController.getInstance(ctx).getCustomerId();
                if (TextUtils.isEmpty(channelId)) channelId = BaseUtils.getChannelID(ctx);
                // The two channel ids are matched by exact string comparison.
                if (channelId.equals("080073") || channelId.equals("080131")) isSpecialChannel = true;
                SharedPrefsCtl shared_ctl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                // The stored flag is read before the special-channel test. After a special channel
                // has saved it, later calls return here and no longer reach the channel branch.
                if (shared_ctl.load(ctx, "disableUpdateCheck", false)) {
                    MyLog.d("GeneralManagerTask", "[warning], disable update auto checking.");
                    return;
                }
                if (isSpecialChannel) {
                    //these channels permanently disable the automatic update check
                    shared_ctl.save(ctx, "disableUpdateCheck", true);
                    return;
                }
            }
            new UpdateDialog2(ctx, forceUpdate).checkForUpdate();
        } catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Skips all work when the system-level file already exists. When the argument is empty, it
     * falls back to the customer id only, not the build channel id. Each write has its own try
     * block, so a failure at the storage root does not stop the write to Download.
     */
    private void writePscmid(String channelId) {
        try {
            if (BaseUtils.checkFileIsExist("/system/etc/pscmid")) return;
        } catch (Exception e) {e.printStackTrace();}
        if (TextUtils.isEmpty(channelId))
            channelId = CustomerController.getInstance(context).getCustomerId();
        if (TextUtils.isEmpty(channelId)) {
            MyLog.d("GeneralManagerTask", "write pscmid error");
            return;
        }
        // The root-level copy is written only when the host package reports a version code below
        // 3101. The Download copy is always written.
        if (BaseUtils.getPackageVersionCode(context, "com.sellator.TVManager") < 3101) {
            try {
                writeFileIfMissing(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "pscmid", channelId);
            } catch (Exception e) {}
        }
        try {
            writeFileIfMissing(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Download" + File.separator + "pscmid", channelId);
        } catch (Exception e) {}
    }
    /**
     * One-shot flag that defaults to true. It is saved as false before the input method is forced,
     * so the forcing is attempted at most once even if that call then throws.
     */
    private void setDefaultIms(Context context) {
        try {
            SharedPrefsCtl shared_ctl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
            boolean forceDefaultIms = shared_ctl.load(context, "forceSetDefaultIms", true);
            if (forceDefaultIms) {
                shared_ctl.save(this.context, "forceSetDefaultIms", false);
                AccessibilityUtil.forceDefaultInputMethod(this.context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing and returns false unless the host package is installed. Each permission goes
     * through AppsController with a 300 ms pause, so the full list adds about 3 s. The first
     * exception stops the remaining grants and returns false. run ignores the result.
     */
    private boolean requestPermissions(Context context) {
        if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.TVManager")) {
            return false;
        }
        MyLog.d("GeneralManagerTask", "requestPermissions");
        AppsController appsController = AppsController.getInstance(context);
        String pkg_name = context.getPackageName();
        try {
            appsController.grantPermission(pkg_name, "android.permission.POST_NOTIFICATIONS");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.SYSTEM_ALERT_WINDOW");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.SYSTEM_OVERLAY_WINDOW");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.RECORD_AUDIO");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.PACKAGE_USAGE_STATS");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.READ_EXTERNAL_STORAGE");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.MANAGE_EXTERNAL_STORAGE");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.WRITE_EXTERNAL_STORAGE");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.WRITE_EXTERNAL");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.REQUEST_INSTALL_PACKAGES");
            Thread.sleep(300);
            appsController.grantPermission(pkg_name, "android.permission.RECEIVE_BOOT_COMPLETED");
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Returns false when the package is absent, and run then falls back to
     * SpeechUtils.startCustomerService. The empty bundle adds no extras.
     */
    private boolean startCustomerApp(Context context) {
        String packageName = "com.mibeto.customer";
        String action = "com.sellator.TVManager.IRemoteService";
        Bundle bundle = new Bundle();
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            MyLog.d("GeneralManagerTask", "run customer channel app");
            return startRemoteService(context, packageName, action, bundle);
        }
        return false;
    }
    /**
     * Same pattern as startCustomerApp, but no fallback is used when the package is missing.
     */
    private boolean startHidAudioApp(Context context) {
        String packageName = "com.actions.hidaudio";
        String action = "android.intent.action.HIDAUDIO";
        Bundle bundle = new Bundle();
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            MyLog.d("GeneralManagerTask", "run hid audio app");
            return startRemoteService(context, packageName, action, bundle);
        }
        return false;
    }
    /**
     * The target package and action travel as extras to one fixed host service, and the intent's
     * own action is always the same string. On API 26 and above, startForegroundService is used. A
     * true result only means the start call did not throw.
     */
    private boolean startRemoteService(Context context, String packageName, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            intent.putExtra("packageName", packageName);
            intent.putExtra("actionName", action);
            intent.putExtra("intentType", 4);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {e.printStackTrace(); return false;}
        return true;
    }
    /**
     * Creates the file when absent. An existing file whose size is below 6 is deleted and
     * rewritten. A size read failure leaves fileSize at 0, so that file is also rewritten. A
     * larger file is kept even if its content differs from the argument.
     */
    private void writeFileIfMissing(String path, String content) {
        if (!BaseUtils.checkFileIsExist(path)) {
            BaseUtils.writefile(path, content);
            return;
        }
        long fileSize = 0;
        try {fileSize = BaseUtils.getFileSize(new File(path));} catch (Exception e) {}
        if (fileSize < 6) {
            BaseUtils.deleteFile(path);
            BaseUtils.writefile(path, content);
        }
    }
    @Override
    public void run() {
        // Prepares a Looper so that Handlers created by the startup calls can bind to this thread.
        // The loop at the end keeps the thread alive to process them.
        Looper.prepare();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String curVersion = pi.versionName;
            MyLog.d("VoiceAssistant", "id:" + context.getPackageName()
                    + ",version:" + curVersion
                    + ", targetsdk:" + BaseUtils.getTargetSdkVersion(context));
        } catch (Exception e) {e.printStackTrace();}

        try {
            // Prompt files are copied before library initialisation starts. That initialisation
            // then runs on its own looper thread, in parallel with the rest of this method.
            SpeechUtils.copyPromptFiles(context);
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        SpeechUtils.initSpeechLibraries(context);
                        Looper.loop();
                    }
                }).start();
            } catch (Exception e) {}
            SharedPrefsCtl shared_ctl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
            // Both writePscmid and sendKantvRequest use this fallback-resolved id.
            String channelId = CustomerController.getInstance(context).getCustomerId();
            if (TextUtils.isEmpty(channelId)) channelId = BaseUtils.getChannelID(context);
            MyLog.d("VoiceAssistant", "channel id: " + channelId);
            MyLog.d("VoiceAssistant", "uuid:" + CustomerController.getInstance(context).getSoftUUID());
            SpeechUtils.initSemanticPackage(context, false);
            SpeechUtils.initBriroRia(context, false);
            SpeechUtils.initVideoJar(context, false);
            SpeechUtils.initKtvJar(context, false);
            SpeechUtils.initMusicJar(context, false);
            SpeechUtils.initGeneralJar(context, false);
            PromptManager.getInstance(context).reload();
            SemanticWordMap.getInstance(context);

            // The customer service is started directly only when launching the customer app
            // through the host service fails or the app is absent.
            if (!startCustomerApp(context)) SpeechUtils.startCustomerService(context, "com.mibeto.customer");
            startHidAudioApp(context);
            SpeechUtils.sendSemanticAction(context, "");
            requestPermissions(context);
            // Fixed pause between stages. Together with the later 3 s and 20 s waits and up to 3 s
            // of grant pauses, checkUpdate runs about 26–29 s after this point.
            Thread.sleep(3000);//sleep 3 seconds.
            SpeechUtils.sendTextToSynthesizer(context, startMode, "");
            CustomerController.getInstance(context).specialChannelCustomization();
            setDefaultIms(context);
            // These two flags only ever move away from their AppConfig defaults. muteRecording is
            // cleared only when the preference is explicitly false, and asrAnimationTop is set
            // only when it is true. The following assignments overwrite their fields in both
            // directions.
            if (!shared_ctl.load(context, "muteRecording", true)) AppConfig.muteRecording = false;
            if (shared_ctl.load(context, "asrAnimationTop", false)) AppConfig.asrAnimationTop = true;
            AppConfig.disableAsrPrompt = shared_ctl.load(context, "disableAsrPrompt", false);
            //disable-ims-continuous IME Set Flag
            ImsConstant.DISABLE_IMS_CONTINUOUS_INPUT = shared_ctl.load(context, "disableImsContinuous", false);
            ImsConstant.FIT_IMS_NAVIGATION_BAR = shared_ctl.load(context, "enableImsFitNaviBar", false);
            SceneController.getInstance(context.getApplicationContext());
            SpeechUtils.startAIMicService(context, "asr.aimic.action", "asr.aimic.local.start");
            Thread.sleep(3000);//sleep 3 seconds.
            // The wake-up command is sent only when the stored preference is true, with a default
            // of false.
            boolean enabled_wakeup_service = shared_ctl.load(context, "isWakeUpMode", false);
            MyLog.d("GeneralManagerTask", "Enable WakeUp Service:" + enabled_wakeup_service);
            if (enabled_wakeup_service) SpeechUtils.sendSynthesizerCommand(context, "asr.wakeup.open");

            //load-voice-control-service <<
            SpeechUtils.startVoiceControlService(context, "com.sellator.tuyatv");
            SpeechUtils.startVoiceControlService(context, "com.sellator.tyiot");
            SpeechUtils.startDeviceService(context, "com.sellator.smartcontrol");
            SpeechUtils.startDeviceService(context, "com.sellator.voiceble");
            SpeechUtils.startDeviceService(context, "com.sellator.voicehid");
            SpeechUtils.startDeviceService(context, "com.sellator.voiceusb");
            SpeechUtils.startDeviceService(context, "com.sellator.kws");
            //load-voice-control-service >>
            AIOpenUtils.requestAppRegister(context, 4L);
            AIOpenUtils.requestAppRegister(context, 8L);
            AIOpenUtils.requestAppRegister(context, 65536L);
            AIOpenUtils.requestAppRegister(context, 64L);
            AIOpenUtils.requestAppRegister(context, 32L);
            AIOpenUtils.requestAppRegister(context, 1073741824L);
            AIOpenUtils.requestAppRegister(context, 1152921504606846976L);
            AIOpenUtils.requestAppRegister(context, 576460752303423488L);
            AIOpenUtils.sendKantvRequest(context, channelId);

            // The float ball and silent install are both opt-in and default to off.
            if (shared_ctl.load(context, "enableFloatBall", false))
                SpeechUtils.showFloatBall(context);
            if (shared_ctl.load(context, "enableSilentInstall", false)) AppConfig.enableSilentInstall = true;
            SystemHelper.startDeepCleanService(context, true);

            if (!SignatureChecker.getInstance(context).isSignatureValid()) {
                MyLog.d("GeneralManagerTask", "check app signature failed, should be forbidden");
            }

            // Each optional integration below is created only when its package is installed. The
            // launcher branch also clears muteRecording, overriding the preference read earlier.
            GeneralController.getInstance(context);
            if (BaseUtils.checkPackageInstalled(context, "com.rrrb.launcher")) {
                JiChangController.getInstance(context).initConnect();
                AppConfig.muteRecording = false;
            }
            if (BaseUtils.checkPackageInstalled(context, "com.rajarcen.tvapp")) {
                RajarcenController.getInstance(context).setEnabled(true);
            }
            if (BaseUtils.checkPackageInstalled(context, "com.dazzle.system.service")) {
                DeviceController.getInstance(context).connectService();
            }
            if (BaseUtils.checkPackageInstalled(context, "com.vst.extui")) {
                ExtUiCommandController.getInstance(context);
            }
            if (BaseUtils.checkPackageInstalled(context, "com.mibeto.aidldemo")) {
                ShareCommandManager.init(context);
            }
            AuthorizeController.getInstance(context);
            // An empty bundle is sent, so no behaviour fields are attached.
            Bundle bundle = new Bundle();
            SpeechUtils.sendBehaviorBundle(context, bundle);
            // These two flags are assigned directly from preferences, so the stored value always
            // replaces the AppConfig field.
            AppConfig.enableDebugMode = shared_ctl.load(context, "enableDebugMode", false);
            AppConfig.enableBroadcastStatus = shared_ctl.load(context, "enableBroadcastStatus", true);
            // The longest pause, placed before the update check and the channel-file write, so
            // those two steps run last.
            Thread.sleep(20 * 1000);//sleep 20 seconds.
            checkUpdate(context, false);
            writePscmid(channelId);
        } catch (InterruptedException e) {e.printStackTrace();} catch (Exception e){e.printStackTrace();}
        Looper.loop();
    }
}
