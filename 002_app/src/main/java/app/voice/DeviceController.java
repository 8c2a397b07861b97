/*
 * Turns a recognised voice command string into a device action. handleCommand first offers the
 * text to tryOpenApp for plain app launches. It then makes sure a DataManagerService binder exists
 * through connectService. After that it walks an ordered chain of keyword tests, each of which
 * either opens a settings page or builds a DataInfo and sends it through applyAction. Brightness
 * and signal-source commands go to adjustBrightness and handleSignal, which first read the current
 * value with sendRequest. The binder is the shared state: the ServiceConnection sets it and
 * registers the callback when binding completes, and clears it on disconnect.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dazzle.system.service.aidl.DataInfo;
import com.sellator.quavador.analyze.general.GeneralController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.SystemHelper;
import datamanager.aidl.DataCallback;
import datamanager.aidl.DataManagerService;

/**
 * Used as one process-wide instance obtained from getInstance; every request to the remote service
 * goes through the service field.
 */
public class DeviceController {
    /**
     * Created lazily by getInstance and never replaced, so the Context passed on the first call is
     * the one every later command uses.
     */
    private static DeviceController instance;
    private Context context;
    private String TAG = "DazzleController";
    /**
     * Null until onServiceConnected delivers the binder, and set back to null on disconnect.
     * handleCommand checks it once before any keyword branch, and the helper methods call it
     * without a further check.
     */
    private DataManagerService service;

    /**
     * Passed to bindService in connectService; its two callbacks are the only places that set or
     * clear service.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyLog.i("BindLog", "onServiceConnected");
            // The binder is wrapped and stored before registering, because registerCallback does
            // nothing while service is null.
            DeviceController.this.service = DataManagerService.DataManagerStub.asInterface(service);
            DeviceController.this.registerCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.i("BindLog", "onServiceDisconnected");
            // Unregistering comes before service is cleared, since unregisterCallback skips the
            // remote call once service is null.
            DeviceController.this.unregisterCallback();
            DeviceController.this.service = null;
        }
    };

    private DeviceController(Context context) {
        this.context = context;
        service = null;
    }

    /**
     * Synchronous query used by the brightness and signal handlers to read the current state. A
     * RemoteException becomes null, and those callers then leave their current value at -1.
     */
    private DataInfo sendRequest(DataInfo info) {
        try {
            return service.processData(info);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Later calls ignore their argument and return the instance built on the first call.
     */
    public static DeviceController getInstance(Context context) {
        if (null == instance) {
            instance = new DeviceController(context);
        }
        return instance;
    }

    /**
     * A RemoteException here is only printed; commands still work without the callback, because
     * they use only processData and verifyData.
     */
    private void registerCallback() {
        if (null != service) {
            MyLog.d("notifyDateChange", "=======>>>register");
            try {
                service.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterCallback() {
        MyLog.d("notifyDateChange", "=======>>>unregister");
        if (null != service) {
            try {
                service.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs field e of each pushed DataInfo; no command logic depends on what arrives here.
     */
    private DataCallback.DataCallbackStub callback = new DataCallback.DataCallbackStub() {

        @Override
        public void onDataReceived(DataInfo info) {
            MyLog.d("notifyDateChange", "callback message" + info.e);
        }
    };

    /**
     * Returns true when a branch claimed the command. Returns false when no keyword matched, the
     * service is not bound, or an exception occurs. Branch order matters because many keys
     * overlap: '直接关机' must be tested before '关机', and the wifi branch comes before the plain '网络'
     * branches so '关闭无线网络' switches wifi, not ethernet.
     */
    public boolean handleCommand(String cmd) {
        try {
            // App shortcuts run before the service check, so they work even without a binder. Any
            // exception there is dropped, and the command falls through to the keyword chain.
            if (tryOpenApp(cmd)) {
                return true;
            }
        } catch (Exception exx) {
        }
        try {
            // bindService returns before the connection exists; the binder arrives later through
            // onServiceConnected. The check below can therefore still find service null, and the
            // command is then rejected with false.
            if (null == service) {
                connectService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (null == service) {
                MyLog.d(TAG, "初始化失败");
                return false;
            }
            boolean res = false;
            // Lowercasing lets 'WiFi', 'HDMI' or 'OPS' match the lowercase keys below; tryOpenApp
            // above saw the original text.
            cmd = cmd.toLowerCase();
            // If the manager package is installed, the launch goes through its remote service,
            // with the target package and class passed as extras. Otherwise the activity is
            // started directly, and only that path speaks a failure message. res is true in both
            // cases.
            if (cmd.contains("本地应用") || cmd.contains("更多应用") ||
                    cmd.contains("我的应用") || cmd.contains("全部应用")) {
                if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                    try {
                        Intent intent = new Intent();
                        intent.setPackage("com.sellator.TVManager");
                        intent.setAction("com.sellator.TVManager.IRemoteService");
                        intent.putExtra("packageName", "com.dazzle.videoconferencesystem");
                        intent.putExtra("className", "com.dazzle.videoconferencesystem.allapp.AllAppActivity");
                        intent.putExtra("intentType", 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // From Android 8.0 a background app has to use startForegroundService to
                        // start a service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("com.dazzle.videoconferencesystem", "com.dazzle.videoconferencesystem.allapp.AllAppActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SpeechUtils.sendAudioTextToSynthesizerService(context, "执行失败");
                    }
                }
                MyLog.d(TAG, "open all app");
                res = true;
            } else if ((cmd.contains("开") && (cmd.contains("蓝牙"))) || (cmd.contains("蓝牙") && cmd.contains("设置"))) {
                if (cmd.contains("设置")) {
                    res = true;
                    SystemHelper.openBluetoothSetting(context);
                } else {
                    DataInfo info = new DataInfo("bluetooth");
                    info.b = "enable";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "open bluetooth");
                }
            } else if (cmd.contains("关") && (cmd.contains("蓝牙"))) {
                DataInfo info = new DataInfo("bluetooth");
                info.b = "disable";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "close bluetooth");
            } else if ((cmd.contains("开") && (cmd.contains("wifi") || cmd.contains("无线网络"))) || (cmd.contains("设置") && (cmd.contains("wifi") || cmd.contains("无线网络"))) || cmd.equals("网络")) {
                if (!cmd.contains("设置") && !cmd.equals("网络")) {
                    DataInfo info = new DataInfo("wifi");
                    info.b = "setWifiEnable";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "open wifi");
                } else {
                    res = true;
                    SystemHelper.openWifiSetting(context);
                }
            } else if (cmd.contains("关") && (cmd.contains("wifi") || cmd.contains("无线网络"))) {
                DataInfo info = new DataInfo("wifi");
                info.b = "setWifiDisable";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "close wifi");
            } else if ((cmd.contains("开") && (cmd.contains("网络"))) || (cmd.contains("设置") && cmd.contains("网络"))) {
                if (cmd.contains("设置")) {
                    res = true;
                    SystemHelper.openNetworkSetting(context);
                } else {
                    DataInfo info = new DataInfo("eth");
                    info.b = "setEthEnable";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "open eth");
                    SpeechUtils.toastShow(context, "网络已启用");
                }
            } else if (cmd.contains("关") && (cmd.contains("网络"))) {
                DataInfo info = new DataInfo("eth");
                info.b = "setEthDisable";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "close eth");
            } else if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁")) && (cmd.contains("批注"))) ||
                    ((cmd.contains("启") || cmd.contains("开")) && (cmd.contains("批注")))) {
                if ((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁")) && (cmd.contains("批注"))) {
                    DataInfo info = new DataInfo("app");
                    info.b = "closeAnnotation";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "close Annotation");
                } else if (cmd.contains("启") || cmd.contains("开")) {
                    DataInfo info = new DataInfo("app");
                    info.b = "startAnnotation";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "start Annotation");
                }
            } else if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁")) && (cmd.contains("护眼"))) ||
                    ((cmd.contains("启") || cmd.contains("开")) && (cmd.contains("护眼")))) {
                if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁")) && (cmd.contains("护眼")))) {
                    DataInfo info = new DataInfo("screen");
                    info.b = "closeEyeProtection";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "close EyeProtection");
                } else if (cmd.contains("启") || cmd.contains("开")) {
                    DataInfo info = new DataInfo("screen");
                    info.b = "startEyeProtection";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "start EyeProtection");
                }
            } else if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁")) && (cmd.contains("录制"))) ||
                    ((cmd.contains("启") || cmd.contains("开")) && (cmd.contains("录制")))) {
                if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁")) && (cmd.contains("录制")))) {
                    DataInfo info = new DataInfo("screenRec");
                    info.b = "screenRecStop";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "screenRecStop");
                } else if (cmd.contains("启") || cmd.contains("开")) {
                    DataInfo info = new DataInfo("screenRec");
                    info.b = "screenRecStart";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "screenRecStart");
                }
            } else if (cmd.endsWith("亮屏") || cmd.endsWith("打开屏幕") || cmd.endsWith("关闭节能")) {
                DataInfo info = new DataInfo("screen");
                info.b = "screenOff";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "screen on");
            } else if (cmd.endsWith("熄屏") || cmd.endsWith("关闭屏幕") ||
                    cmd.equals("黑屏") || cmd.equals("打开节能") || cmd.equals("节能")) {
                DataInfo info = new DataInfo("screen");
                info.b = "screenOn";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "screen off");
            } else if ((cmd.contains("解锁") && (cmd.contains("屏幕"))) ||
                    ((cmd.contains("解除") || cmd.contains("取消") || cmd.contains("关") || cmd.contains("禁") || cmd.contains("停")) && (cmd.endsWith("童锁")))) {
                DataInfo info = new DataInfo("screen");
                info.b ="screenUnlock";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "screenUnlock");
            } else if ((cmd.contains("锁定") && (cmd.contains("屏幕"))) ||
                    (cmd.endsWith("童锁") || cmd.endsWith("锁屏"))) {
                DataInfo info = new DataInfo("screen");
                info.b ="screenLock";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "screenLock");
            } else if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁") || cmd.contains("失效")) && (cmd.contains("触摸"))) ||
                    ((cmd.contains("启") || cmd.contains("开") || (cmd.contains("生效"))) && (cmd.contains("触摸")))) {

                if (((cmd.contains("关") || cmd.contains("停") || cmd.contains("禁") || cmd.contains("失效")) && (cmd.contains("触摸")))) {
                    DataInfo info = new DataInfo("screen");
                    info.b = "touchLock";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "touch lock");
                } else if ((cmd.contains("启") || cmd.contains("开") || (cmd.contains("生效")) && (cmd.contains("触摸")))) {
                    DataInfo info = new DataInfo("screen");
                    info.b = "touchUnlock";
                    applyAction(info);
                    res = true;
                    MyLog.d(TAG, "touch unlock");
                }
            } else if ((cmd.contains("hdmi") || cmd.contains("高清口") ||
                    cmd.contains("vga") || cmd.contains("分量") ||
                    cmd.contains("内置电脑") || cmd.contains("ops") ||
                    cmd.contains("前置高清") || cmd.contains("信号源"))) {

                res = handleSignal(cmd);
            } else if ((cmd.contains("背光") || cmd.contains("亮度") || cmd.contains("亮一点") ||
                    cmd.contains("暗一点") || cmd.contains("太亮") || cmd.contains("太暗"))) {
                res = adjustBrightness(cmd);
            } else if (cmd.contains("直接关机")) {
                DataInfo info = new DataInfo("power");
                info.b = "powerDirect";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "power direct");
            } else if (cmd.contains("关机")) {
                DataInfo info = new DataInfo("power");
                info.b = "powerOff";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "power off");
            } else if (cmd.contains("重启")) {
                DataInfo info = new DataInfo("power");
                info.b = "powerReboot";
                applyAction(info);
                res = true;
                MyLog.d(TAG, "reboot");
            }
            return res;
        } catch (NullPointerException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when it launched something. Settings, screen-mirroring and wallpaper
     * launches fall through to false when openAppPure reports failure. Calendar and calculator
     * start their activities directly and return true; a missing activity throws to the caller,
     * which swallows it.
     */
    private boolean tryOpenApp(String cmd) {
        // Equality matches only the exact phrase, so '打开设置' opens the settings app but '蓝牙设置'
        // falls through to the keyword chain.
        if (cmd.equals("设置") || cmd.equals("打开设置")) {
            if (BaseUtils.openAppPure(context, "com.dazzleviewtech.cssettings", null)) {
                return true;
            }
        } else  if (cmd.endsWith("日历")) {
            Intent intent = new Intent();
            intent.setClassName("com.dazzlewisdom.calendar", "com.dazzlewisdom.calendar.CalendarActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (cmd.endsWith("拍照")) {
            // Camera, file manager and child-lock commands are delegated to GeneralController with
            // a fixed phrase, and its result is returned unchanged.
            return GeneralController.getInstance(context).openAppByName("打开相机");
        } else if (cmd.endsWith("文件管理") || cmd.endsWith("文件管理器")) {
            return GeneralController.getInstance(context).openAppByName("打开文件管理");
        } else if (cmd.endsWith("童锁")) {
            return GeneralController.getInstance(context).openAppByName("打开童锁");
        } else if (cmd.equals("安卓")) {
            SystemHelper.goHome(context);
            return true;
        } else if (cmd.endsWith("多屏互动") || cmd.endsWith("投屏") || cmd.endsWith("同屏")) {
            if (BaseUtils.openAppPure(context, "com.ecloud.eshare.server", null)) {
                return true;
            }
        } else if (cmd.endsWith("计算器")) {
            Intent intent = new Intent();
            intent.setClassName("com.dazzlewisdom.calculator", "com.dazzlewisdom.calculator.MainActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (cmd.equals("壁纸") || cmd.contains("打开壁纸") || cmd.contains("打开主题")) {
            if (BaseUtils.openAppPure(context, "com.dazzleviewtech.cssettings", null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs fields b and c, then passes the whole DataInfo to verifyData. Every caller ignores the
     * returned flag, so handleCommand reports success once the request is sent, whatever the
     * service answers.
     */
    private boolean applyAction(DataInfo info) {
        try {
            MyLog.d(TAG, "set action:" + info.b + ", v:" + info.c);
            return service.verifyData(info);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reuses one DataInfo: b is 'get' for sendRequest, then b becomes 'set' and c carries the
     * target as a decimal string. Absolute requests (highest, lowest, middle, spoken number) work
     * without the current value. Relative ones return false when the query failed and brightness
     * stayed -1.
     */
    private boolean adjustBrightness(String cmd) {
        DataInfo info = new DataInfo("brightness");
        info.b ="get";
        DataInfo infoNow = sendRequest(info);
        int brightness = -1;
        if (null != infoNow) {
            MyLog.d(TAG, "got brightness:" + infoNow.d);
            brightness = BaseUtils.chineseToNumber(infoNow.d);
        }
        info.b = "set";
        // Extremes are tested first, so '最大' gives 100 rather than being taken as one step up by
        // the '大' branch below.
        if (cmd.contains("最") && (cmd.contains("大") || cmd.contains("高") || cmd.contains("亮"))) {
            info.c = "100";
            applyAction(info);
        } else if (cmd.contains("最") && (cmd.contains("小") || cmd.contains("低") || cmd.contains("暗"))) {
            info.c = "0";
            applyAction(info);
        } else if (cmd.contains("max")) {
            info.c = "100";
            applyAction(info);
        } else if (cmd.contains("lowest")) {
            info.c = "0";
            applyAction(info);
        } else if (cmd.contains("小") || cmd.contains("低") || cmd.contains("减") || cmd.contains("暗")) { //调低
            if (brightness < 0) {
                return false;
            }
            if (cmd.contains("太")) {
                brightness = Math.min(brightness + 10, 100);
                info.c = String.valueOf(brightness);
                applyAction(info);
            } else {
                brightness = Math.max(brightness - 10, 0);
                info.c = String.valueOf(brightness);
                applyAction(info);
            }
        } else if (cmd.contains("大") || cmd.contains("高") || cmd.contains("加") || cmd.contains("太亮") || cmd.contains("亮一点")) { //调高
            if (brightness < 0) {
                return false;
            }
            if (cmd.contains("太")) {
                brightness = Math.max(brightness - 10, 0);
                info.c = String.valueOf(brightness);
                applyAction(info);
            } else {
                brightness = Math.min(brightness + 10, 100);
                info.c = String.valueOf(brightness);
                applyAction(info);
            }
        } else if (cmd.contains("中")) {
            info.c = "50";
            applyAction(info);
        } else if (cmd.contains("设置") && cmd.contains("打开")) {
            // opening the settings sets no brightness value
        } else {
            // Any other phrase is treated as a spoken level. The value taken from the text is
            // capped at 100; no lower bound is applied here.
            int level = Math.min(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(cmd)), 100);
            info.c = String.valueOf(level);
            applyAction(info);
        }
        return true;
    }

    /**
     * Source numbers differ by manufacturer, so builds whose MANUFACTURER string contains the
     * tested value use a separate table. All other builds use the standard one.
     */
    private boolean handleSignal(String cmd) {
        String model = android.os.Build.MANUFACTURER;
        if (!TextUtils.isEmpty(model) && model.contains("Droidlogic")) {
            return handleSignalDroidlogic(cmd);
        }
        return handleSignalStandard(cmd);
    }

    /**
     * Both the current source and the name list are requested, but only the current value is used,
     * for cycling; the list is just logged. Specific keys are tested first, since '前置hdmi' and
     * 'hdmi2' both contain 'hdmi', and '分量2' contains '分量'.
     */
    private boolean handleSignalStandard(String cmd) {
        cmd = WordsUtils.deleteSpecialWord(cmd, " ");
        DataInfo info = new DataInfo("signal");
        info.b ="get";
        DataInfo infoNow = sendRequest(info);
        int now = -1;
        if (null != infoNow) {
            MyLog.d(TAG, "got signal:" + infoNow.d);
            now = BaseUtils.chineseToNumber(infoNow.d);
        }
        info.b ="getSignalNameList";
        infoNow = sendRequest(info);
        if (null != infoNow) {
            MyLog.d(TAG, "got signal list:" + infoNow.d);
        }
        info.b ="set";
        if (cmd.contains("前置hdmi") || cmd.contains("前置高清")) {
            info.c = String.valueOf(6);
            applyAction(info);
        } else if (cmd.contains("hdmi2")) {
            info.c = String.valueOf(8);
            applyAction(info);
        } else if (cmd.contains("hdmi")) {
            info.c = String.valueOf(7);
            applyAction(info);
        } else if ((cmd.contains("内置电脑") || cmd.contains("ops")) && (cmd.contains("切换") || cmd.contains("打开"))) {
            info.c = String.valueOf(5);
            applyAction(info);
        } else if (cmd.contains("vga")) {
            info.c = String.valueOf(9);
            applyAction(info);
        } else if (cmd.contains("分量2")) {
            info.c = String.valueOf(4);
            applyAction(info);
        } else if (cmd.contains("分量")) {
            info.c = String.valueOf(3);
            applyAction(info);
        } else  if (cmd.contains("切换") && cmd.contains("信号源")) { ////hdmi,hdmi2,前置高清,内置电脑,VGA,分量,分量2
            if (now < 0) {
                return false;
            }
            info.c = String.valueOf((now + 1) <= 24 ? (now + 1) : 0);
            applyAction(info);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same flow as the standard handler, with a different number table plus '安卓' and '视频' keys.
     * Here an unmatched phrase shows a toast and still returns true, so handleCommand treats it as
     * handled.
     */
    private boolean handleSignalDroidlogic(String cmd) {
        cmd = WordsUtils.deleteSpecialWord(cmd, " ");
        DataInfo info = new DataInfo("signal");
        info.b ="get";
        DataInfo infoNow = sendRequest(info);
        int now = -1;
        if (null != infoNow) {
            MyLog.d(TAG, "got signal:" + infoNow.d);
            now = BaseUtils.chineseToNumber(infoNow.d);
        }
        info.b ="getSignalNameList";
        infoNow = sendRequest(info);
        if (null != infoNow) {
            MyLog.d(TAG, "got signal list:" + infoNow.d);
        }
        info.b ="set";
        if (cmd.contains("前置hdmi") || cmd.contains("前置高清")) {
            info.c = String.valueOf(11);
            applyAction(info);
        } else if (cmd.contains("hdmi2")) {
            info.c = String.valueOf(12);
            applyAction(info);
        } else if (cmd.contains("hdmi")) {
            info.c = String.valueOf(10);
            applyAction(info);
        } else if ((cmd.contains("内置电脑") || cmd.contains("ops")) && (cmd.contains("切换") || cmd.contains("打开"))) {
            info.c = String.valueOf(9);
            applyAction(info);
        } else if (cmd.contains("vga")) {
            info.c = String.valueOf(6);
            applyAction(info);
        } else if (cmd.contains("分量2")) {
            info.c = String.valueOf(8);
            applyAction(info);
        } else if (cmd.contains("分量")) {
            info.c = String.valueOf(7);
            applyAction(info);
        } else if (cmd.contains("安卓")) {
            info.c = String.valueOf(15);
            applyAction(info);
        } else if (cmd.contains("视频")) {
            info.c = String.valueOf(3);
            applyAction(info);
        } else if (cmd.contains("切换") && cmd.contains("信号源")) {
            if (now < 0) {
                return false;
            }
            info.c = String.valueOf((now + 1) <= 24 ? (now + 1) : 0);
            applyAction(info);
        } else {
            SpeechUtils.toastShow(context, "不支持该指令");
            return true;
        }
        return true;
    }

    /**
     * Binds by explicit package and class with BIND_AUTO_CREATE, so the system starts the service
     * if needed. bindService returns at once and the binder arrives through connection. Each call
     * binds again; handleCommand calls this only while service is null.
     */
    public void connectService() {
        MyLog.d(TAG, "initConnect");

        Intent intent = new Intent();
        intent.setPackage("com.dazzle.system.service");
        intent.setClassName("com.dazzle.system.service", "com.dazzle.system.service.DataManagerService");

        try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            service = null;
        }
    }
}
