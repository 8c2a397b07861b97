/*
 * Finds the device's customer ID and applies the default settings tied to it. The ID normally
 * comes from a bound remote service in an external customer app; without that app it is read from
 * a file in the Downloads folder, and after repeated bind failures from a stored userId. The
 * ServiceConnection callbacks set connected and remoteService, which fetchCustomerId polls; a
 * successful remote read unbinds again and writes per-customer defaults to the settings
 * preferences. Most defaults are saved only while their key is absent, so stored values are never
 * overwritten. It also keeps a persistent random soft UUID.
 */
package com.sellator.quavador.authorize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.AppConfig;

import app.aidl.AidlController;

import app.authorize.AuthorizeInfo;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import customer.service.RemoteService;

import app.voice.DangbeiController;

public class CustomerController extends CustomerControllerBase {

    private static final String TAG = "CustomerController";
    private static CustomerController instance;
    /**
     * Failures allowed before falling back to the stored userId; twice this many come before the
     * customer app is launched directly.
     */
    private final int maxRetry = 3;
    private Context context;
    private String customerId;
    /**
     * Changed only by the ServiceConnection callbacks and release; fetchCustomerId reads it to
     * know when remoteService can be used.
     */
    private boolean connected = false;
    private String softUuid;
    /**
     * Counts failed remote fetches for the life of the process; nothing resets it, not even a
     * later success.
     */
    private int retryCount;
    RemoteService remoteService;
    /**
     * Becomes false when the disableKeyevent setting is true, read at construction and again after
     * customer defaults are written; setValidVoiceKeyEvent can also change it in memory.
     */
    private boolean validVoiceKeyEvent = true;

    /**
     * Android delivers these callbacks on the main thread, so the polling loop in fetchCustomerId
     * can only see connected become true while it runs on another thread.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLog.i(TAG, "onServiceConnected");
            remoteService = RemoteService.Stub.asInterface(service);
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyLog.i(TAG, "onServiceDisconnected");
            connected = false;
            remoteService = null;
        }
    };

    private CustomerController(Context context) {
        this.context = context;
        customerId = null;
        softUuid = null;
        remoteService = null;
        connected = false;
        retryCount = 0;
        if (new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName())
                .load(this.context, "disableKeyevent", false)) {
            validVoiceKeyEvent = false;
        }
    }

    /**
     * Acts only while disconnected: a leftover remoteService triggers release first, then the
     * service is started and a new bind requested, which completes later through
     * serviceConnection.
     */
    private void rebindService() {
        if (!connected) {
            if (remoteService != null) {
                MyLog.d(TAG, "reconnect-----");
                release();
            } else {
                MyLog.d(TAG, "reinit-----");
            }
            startCustomerService();
            bindCustomerService();
        }
    }

    /**
     * True when the paired-list preferences file holds any entry; MODE_MULTI_PROCESS makes entries
     * written by another process visible. Any exception counts as no paired devices.
     */
    private boolean hasPairedDevices() {
        SharedPreferences sp = context.getSharedPreferences(
                "com.sellator.sylelin.paired.list",
                Context.MODE_MULTI_PROCESS);
        try {
            Map<String, ?> mapContainer = sp.getAll();
            if (!mapContainer.isEmpty() && mapContainer.size() > 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the stored soft_uuid, or, when that key is missing or empty, creates a random UUID
     * and saves it, so later calls return the same value; getSoftUUID is synchronized so two
     * threads cannot both create one.
     */
    private String getOrCreateSoftUuid() {
        String vsSoftUUID = "";
        boolean existUUID = false;
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(
                SettingInfo.getSharedPrefsFileName());
        if (sharedPrefsCtl.contains(context, "soft_uuid")) {
            existUUID = true;
            vsSoftUUID = sharedPrefsCtl
                    .load(this.context, "soft_uuid", vsSoftUUID);
        }
        if (!existUUID || TextUtils.isEmpty(vsSoftUUID)) {
            vsSoftUUID = UUID.randomUUID().toString();
            MyLog.d(TAG, "create uuid:" + vsSoftUUID);
            sharedPrefsCtl.save(context, "soft_uuid", vsSoftUUID);
        }
        return vsSoftUUID;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; if bindService throws, the
     * connection is unbound so no half-registered binding stays, and an error from that unbind is
     * only logged.
     */
    private void bindCustomerService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.mibeto.customer", "com.mibeto.customer.MainService"));
        intent.setAction("com.sellator.TVManager.IRemoteService");
        intent.setPackage("com.mibeto.customer");
        try {
            context.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } catch (Exception e) {
            MyLog.d(TAG, "bind customer aidl error!");
            remoteService = null;
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The file content is accepted only when non-empty, at least five characters long and passing
     * BaseUtils.checkNumString; a missing file, a rejected value or any exception returns an empty
     * string, never null.
     */
    private String readChannelFromFile() {
        try {
            String filePathExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = filePathExternal + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "xjchannel";
            if (!BaseUtils.checkFileIsExist(filePath))
                return "";
            String channelFromFile = com.sellator.quavador.base.BaseUtils.ReadFile(filePath);
            if (TextUtils.isEmpty(channelFromFile) || channelFromFile.length() < 5 || !BaseUtils.checkNumString(channelFromFile))
                return "";
            MyLog.d(TAG, "load customer xjchannel:" + channelFromFile);
            return channelFromFile;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * An empty or null ID does nothing. Each block saves a setting only while its key is absent,
     * so the first save of a key wins over later blocks and later runs, and the AppConfig fields
     * set beside those saves change only on that first write. A few AppConfig assignments are
     * outside the contains checks and apply on every call.
     */
    private void applyCustomerDefaults(String cuCustomerId) {
        if (TextUtils.isEmpty(cuCustomerId)) return;

        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(
                SettingInfo.getSharedPrefsFileName());
        if ("080138".equals(cuCustomerId))
            if (!sharedPrefsCtl.contains(context, "muteRecording")) {
                sharedPrefsCtl.save(context, "muteRecording", false);
                AppConfig.muteRecording = false;
            }

        // Runs before every customer block, so when available it claims the music and KTV keys and
        // later customer-specific saves of those keys are skipped. Example: customer 080221 keeps
        // the KTV package saved here rather than the one from its KTV block further down.
        if (DangbeiController.getInstance(context).isAvailable()) {
            if (!sharedPrefsCtl.contains(context, "defaultPackageMusic"))
                sharedPrefsCtl.save(context, "defaultPackageMusic", "com.dangbei.dbmusic");
            if (!sharedPrefsCtl.contains(context, "defaultPackageKtv"))
                sharedPrefsCtl.save(context, "defaultPackageKtv", "com.dangbei.dbmusic");
        }
        if ("080188".equals(cuCustomerId) || "080221".equals(cuCustomerId) ||
                "080222".equals(cuCustomerId) || "080246".equals(cuCustomerId) ||
                "080260".equals(cuCustomerId) || "080264".equals(cuCustomerId) ||
                "080267".equals(cuCustomerId) || "080279".equals(cuCustomerId) ||
                "080281".equals(cuCustomerId) || "080312".equals(cuCustomerId) ||
                "080313".equals(cuCustomerId) || "080204".equals(cuCustomerId)) {
            // The scan code save and the start of AIMonitorService with the voice-key action and
            // keyCode both sit behind this one contains check, so the service is told only on the
            // first run.
            if (!sharedPrefsCtl.contains(context, "voiceKeyScanCode")) {
                MyLog.d("VoiceKey", "add customer voice keyScanCode " + 194);
                sharedPrefsCtl.save(context, "voiceKeyScanCode", 194);
                Intent intent = new Intent(context, AIMonitorService.class);
                Bundle bundle = new Bundle();
                bundle.putString("asr.input.action",
                        "asr.input.voice.key");
                bundle.putInt("keyCode", 194);
                intent.putExtras(bundle);
                context.startService(intent);
            }
        }

        if ("080263".equals(cuCustomerId) && !sharedPrefsCtl
                .contains(context, "voiceKeyScanCode")) {
            MyLog.d("VoiceKey", "add customer voice keyScanCode " + 217);
            sharedPrefsCtl.save(context, "voiceKeyScanCode", 217);
            Intent intent = new Intent(context, AIMonitorService.class);
            Bundle bundle = new Bundle();
            bundle.putString("asr.input.action",
                    "asr.input.voice.key");
            bundle.putInt("keyCode", 217);
            intent.putExtras(bundle);
            context.startService(intent);
        }
        if (("080230".equals(cuCustomerId) || "080235".equals(cuCustomerId)
                || "080260".equals(cuCustomerId)) && !sharedPrefsCtl
                .contains(context, "defaultPackageVideo"))
            sharedPrefsCtl.save(context, "defaultPackageVideo",
                    "com.vcinema.client.tv");
        if ("080222".equals(cuCustomerId) && !sharedPrefsCtl
                .contains(context, "defaultPackageVideo"))
            sharedPrefsCtl.save(context, "defaultPackageVideo",
                    "com.tvxm.launcher");
        if (("080221".equals(cuCustomerId) || "080267".equals(cuCustomerId)
                || "080279".equals(cuCustomerId) || "080281".equals(cuCustomerId)) &&
                !sharedPrefsCtl.contains(context, "defaultPackageVideo"))
            sharedPrefsCtl.save(context, "defaultPackageVideo",
                    "com.sohuott.tv.lite");
        if (("080221".equals(cuCustomerId) || "080222".equals(cuCustomerId)
                || "080230".equals(cuCustomerId) || "080279".equals(cuCustomerId)
                || "080235".equals(cuCustomerId) || "080246".equals(cuCustomerId)) &&
                !sharedPrefsCtl.contains(context, "defaultPackageKtv"))
            sharedPrefsCtl.save(context, "defaultPackageKtv", "cn.jmake.karaoke.box.ott");
        if (("080260".equals(cuCustomerId) || "080264".equals(cuCustomerId)) &&
                !sharedPrefsCtl.contains(context, "defaultPackageKtv"))
            sharedPrefsCtl.save(context, "defaultPackageKtv", "com.thunder.ktvplayer");
        if ("080281".equals(cuCustomerId) && !sharedPrefsCtl.contains(context, "defaultPackageKtv"))
            sharedPrefsCtl.save(context, "defaultPackageKtv", "com.changba.sd");
        if (("080246".equals(cuCustomerId) || "080264".equals(cuCustomerId)) &&
                !sharedPrefsCtl.contains(context, "defaultPackageVideo"))
            sharedPrefsCtl.save(context, "defaultPackageVideo",
                    "com.ktcp.tvvideo");
        if ("080221".equals(cuCustomerId)
                || "080222".equals(cuCustomerId)
                || "080260".equals(cuCustomerId)
                || "080264".equals(cuCustomerId)
                || "080267".equals(cuCustomerId)
                || "080279".equals(cuCustomerId)
                || "080281".equals(cuCustomerId)
                || "080246".equals(cuCustomerId)) {
            // The mute default is skipped for models whose name contains the string checked here,
            // yet adjustSystemVolume is cleared for all these customers on every call, whatever
            // the model.
            String deviceName = BaseUtils.getDeviceModel();
            if (TextUtils.isEmpty(deviceName) || !deviceName.contains("HS905"))
                if (!sharedPrefsCtl.contains(context, "muteSystemVolume")) {
                    sharedPrefsCtl.save(context, "muteSystemVolume", true);
                    AppConfig.muteSystemVolume = true;
                }
            AppConfig.adjustSystemVolume = false;
        }


        // The monitor service receives the force-enable action only when enableVolumeTrigger is
        // first written.
        if ("080193".equals(cuCustomerId)) {
            if (!sharedPrefsCtl.contains(context, "enableVolumeTrigger")) {
                sharedPrefsCtl.save(context, "enableVolumeTrigger", true);
                SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action",
                        "asr.aimic.volume.trigger.force.enable");
            }
            if (!sharedPrefsCtl.contains(context, "ktvFirst")) {
                sharedPrefsCtl.save(context, "ktvFirst", true);
            }
        }
        if ("080230".equals(cuCustomerId)
                || "080255".equals(cuCustomerId)
                || "080252".equals(cuCustomerId))
            if (!sharedPrefsCtl.contains(context, "enableGoogleRc")) {
                sharedPrefsCtl.save(context, "enableGoogleRc", true);
                AppConfig.enableGoogleRc = true;
            }
        if ("080252".equals(cuCustomerId)) {
            if (!sharedPrefsCtl.contains(context, "enableBroadcastStatus")) {
                sharedPrefsCtl.save(context, "enableBroadcastStatus", true);
                AppConfig.enableBroadcastStatus = true;
            }
            AppConfig.adjustSystemVolume = false;
        }
        if (("080226".equals(cuCustomerId) || "080300".equals(cuCustomerId)
                || "080310".equals(cuCustomerId) || "080305".equals(cuCustomerId)
                || "080295".equals(cuCustomerId)))
            if (!sharedPrefsCtl.contains(context, "disableKeyevent"))
                sharedPrefsCtl.save(context, "disableKeyevent", true);

        if ("080201".equals(cuCustomerId)) {
            if (!sharedPrefsCtl.contains(context, "disableKeyevent"))
                sharedPrefsCtl.save(context, "disableKeyevent", true);
            if (!sharedPrefsCtl.contains(context, "forceSetDefaultIms"))
                sharedPrefsCtl.save(context, "forceSetDefaultIms", false);
        }
        if ("080142".equals(cuCustomerId)
                || "080252".equals(cuCustomerId)
                || "080235".equals(cuCustomerId)
                || "080204".equals(cuCustomerId)
                || "080221".equals(cuCustomerId)
                || "080222".equals(cuCustomerId)
                || "080246".equals(cuCustomerId)
                || "080260".equals(cuCustomerId)
                || "080264".equals(cuCustomerId) || "080267".equals(cuCustomerId)
                || "080270".equals(cuCustomerId) || "080279".equals(cuCustomerId)
                || "080281".equals(cuCustomerId) || "080288".equals(cuCustomerId)
                || "080290".equals(cuCustomerId))
            if (!sharedPrefsCtl.contains(context, "ktvFirst"))
                sharedPrefsCtl.save(context, "ktvFirst", true);
        // No stored key guards this call, so it repeats each time defaults are applied for this
        // customer.
        if ("080142".equals(cuCustomerId)) {
            DefaultMicInputStream.getInstance().validReleaseRecorder(false);
        }
        if ("080122".equals(cuCustomerId)
                || "080221".equals(cuCustomerId)
                || "080222".equals(cuCustomerId)
                || "080246".equals(cuCustomerId)
                || "080260".equals(cuCustomerId)
                || "080264".equals(cuCustomerId)
                || "080267".equals(cuCustomerId)
                || "080279".equals(cuCustomerId)
                || "080281".equals(cuCustomerId))
            if (!sharedPrefsCtl.contains(context, "disableVad"))
                sharedPrefsCtl.save(context, "disableVad", true);
        if ("080073".equals(cuCustomerId)
                || "080131".equals(cuCustomerId)
                || "080129".equals(cuCustomerId))
            if (!sharedPrefsCtl.contains(context, "asrAnimationTop")) {
                sharedPrefsCtl.save(context, "asrAnimationTop", true);
                AppConfig.asrAnimationTop = true;
            }
        if ("080205".equals(cuCustomerId)) {
            if (!sharedPrefsCtl.contains(context, "isWakeUpMode"))
                sharedPrefsCtl.save(context, "isWakeUpMode", true);
            if (!sharedPrefsCtl.contains(context, "disableAsrPrompt")) {
                sharedPrefsCtl.save(context, "disableAsrPrompt", true);
                AppConfig.disableAsrPrompt = true;
            }
            if (!sharedPrefsCtl.contains(context, "ktvFirst"))
                sharedPrefsCtl.save(context, "ktvFirst", true);
        }
        if ("080211".equals(cuCustomerId)) {
            if (!sharedPrefsCtl.contains(context, "defaultPackageLive"))
                sharedPrefsCtl.save(context, "defaultPackageLive", "com.audiovisual.live");
            if (!sharedPrefsCtl.contains(context, "defaultPackageVideo"))
                sharedPrefsCtl.save(context, "defaultPackageVideo", "com.huaxisoftware.cc");
            if (!sharedPrefsCtl.contains(context, "defaultPackageMusic"))
                sharedPrefsCtl.save(context, "defaultPackageMusic", "com.singtagbox.tvktv");
            if (!sharedPrefsCtl.contains(context, "defaultPackageKtv"))
                sharedPrefsCtl.save(context, "defaultPackageKtv", "com.singtagbox.tvktv");
        }
        if ("080235".equals(cuCustomerId))
            if (!sharedPrefsCtl.contains(context, "enableHotKey")) {
                sharedPrefsCtl.save(context, "enableHotKey", true);
                AppConfig.enableHotKey = true;
            }
        if ("080254".equals(cuCustomerId)
                && !sharedPrefsCtl.contains(context, "defaultPackageVideo"))
            sharedPrefsCtl.save(context, "defaultPackageVideo", "com.bestv.ott");

        if (("080266".equals(cuCustomerId)
                || "080297".equals(cuCustomerId))
                && !sharedPrefsCtl.contains(context, "disableVoiceInput")) {
            sharedPrefsCtl.save(context, "disableVoiceInput", true);
            SpeechUtils.sendInputMethodExtra(context, "input.action",
                    "input.action.voice.disable");
        }

        // Unconditional and repeated on every call; featureLimited is never set back to false here
        // for other customers.
        if ("080207".equals(cuCustomerId) || "080276".equals(cuCustomerId))
            AppConfig.featureLimited = true;

        if ("080142".equals(cuCustomerId) || "080305".equals(cuCustomerId))
            AppConfig.customKeyScanCode = 139;
        // Read after the writes above so that a customer just given disableKeyevent true loses
        // voice key events at once, not only when the controller is next constructed.
        if (sharedPrefsCtl.load(context, "disableKeyevent", false))
            validVoiceKeyEvent = false;
    }

    /**
     * Lazily creates the singleton under the class lock; only the Context from the first call is
     * kept.
     */
    public static CustomerController getInstance(Context context) {
        synchronized (CustomerController.class) {
            if (instance == null) {
                instance = new CustomerController(context);
            }
        }
        return instance;
    }

    /**
     * Uses startForegroundService from Android O on and startService before; if that throws, it
     * falls back to launching the customer app's start activity, and a failure there is only
     * logged.
     */
    private void startCustomerService() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.sellator.TVManager.IRemoteService");
            intent.setPackage("com.mibeto.customer");
            intent.addFlags(
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent();
                intent.setAction("com.mibeto.customer.start");
                intent.setPackage("com.mibeto.customer");
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Without the customer app installed, the ID comes only from the Downloads file. Otherwise it
     * polls for the bind: count starts at 3 and the post-decrement compares 3, 2, 1 and then 0, so
     * there are up to four rebind attempts with 500 ms sleeps, about two seconds, before giving
     * up.
     */
    private String fetchCustomerId() {
        String getCustomer = null;
        if (!com.sellator.quavador.base.BaseUtils.checkPackageInstalled(context, "com.mibeto.customer")) {
            MyLog.d(TAG, "no customer channel app");
            getCustomer = readChannelFromFile();
            return getCustomer;
        }
        try {
            int count = 3;
            while (true) {
                if (!connected) {
                    rebindService();
                    Thread.sleep(500);
                }
                MyLog.i(TAG, "try Count:" + count);
                if (connected || (count--) <= 0)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only this path releases the binding and applies customer defaults; IDs from the file
            // or the stored userId return without them.
            if (connected) {
                getCustomer = remoteService.getRemoteInfo();
                MyLog.i(TAG, "get customer:" + getCustomer);
                release();
            } else {
                MyLog.i(TAG, "get customer error:" + getCustomer);
                // After repeated failures fall back to the stored user id.
                if (++retryCount > maxRetry) {
                    SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(
                            AuthorizeInfo.getSharedPrefsFileName());
                    getCustomer = sharedPrefsCtl.load(context, "userId",
                            null);
                }
                // With maxRetry 3, failures 1 to 3 return null, failures 4 to 6 return the stored
                // userId, which may itself be null, and from failure 7 on each failing call also
                // launches the customer app.
                if (retryCount > maxRetry + maxRetry) {
                    MyLog.e(TAG, "force start customer channel app!!!");
                    BaseUtils.openAppPure(context, "com.mibeto.customer", null);
                }
                return getCustomer;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        applyCustomerDefaults(getCustomer);
        return getCustomer;
    }

    public boolean checkValidVoiceKeyEvent() {
        return validVoiceKeyEvent;
    }

    /**
     * Only a non-empty result is cached; while the ID stays null or empty, every call repeats the
     * blocking fetch and passes the result, even null, to AidlController.
     */
    @Override
    public String getCustomerId() {
        if (TextUtils.isEmpty(customerId)) {
            customerId = fetchCustomerId();
            AidlController.getInstance(context).updateCustomerId(customerId);
        }
        return customerId;
    }

    public synchronized String getSoftUUID() {
        return getOrCreateSoftUuid();
    }

    /**
     * Unbinds only when connected but always marks the controller disconnected, so a later
     * rebindService will start and bind again.
     */
    public void release() {
        MyLog.d(TAG, "release bind service");
        if (connected) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            remoteService = null;
        }
        connected = false;
    }

    public void setValidVoiceKeyEvent(boolean valid) {
        validVoiceKeyEvent = valid;
    }

    /**
     * True when no paired devices are stored, without any lookup; otherwise it fetches the
     * customer ID, which can block, and is true only for 080103.
     */
    public boolean shouldRebuildUUID() {
        if (!hasPairedDevices()) return true;
        getCustomerId();
        return !TextUtils.isEmpty(customerId) &&
                "080103".equals(customerId);
    }

    /**
     * Depends only on the channel ID: a match with AppConfig.volumeTriggerChannelId saves
     * enableVolumeTrigger once, and the monitor service is told to enable the trigger only on that
     * first save.
     */
    public void specialChannelCustomization() {
        String channelId = BaseUtils.getChannelID(context);
        if (TextUtils.isEmpty(channelId)) return;
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(
                SettingInfo.getSharedPrefsFileName());
        if (channelId.equals(AppConfig.volumeTriggerChannelId)) {
            if (!sharedPrefsCtl.contains(context, "enableVolumeTrigger")) {
                sharedPrefsCtl.save(context, "enableVolumeTrigger", true);
                SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action",
                        "asr.aimic.volume.trigger.enable");
            }
        }
    }
}
