package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sellator.quavador.log.MyLog;

import java.lang.reflect.Method;

/**
 * VoiceCommandHandler - 语音命令处理器
 */
public class VoiceCommandHandler {

    private static VoiceCommandHandler instance = null;
    private Context context = null;

    private String logTag = "ChuangyController";

    private VoiceCommandHandler(Context context) {
        this.context = context;
    }


    public static VoiceCommandHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceCommandHandler(context);
        }
        return instance;
    }

    /**
     * 处理语音命令
     */
    public boolean handleVoiceCommand(String wakeupWord) {
        try {
            wakeupWord = wakeupWord.toLowerCase();

            if (wakeupWord.endsWith("投影设置")) {
                return openProjectionSettings();

            } else if (wakeupWord.endsWith("系统设置") ||
                    wakeupWord.endsWith("打开设置") ||
                    wakeupWord.endsWith("system setting")) {
                return openSettings();

            } else if (wakeupWord.equals("重启") || ((wakeupWord.contains("重启")) && wakeupWord.contains("投影"))) {
                return reboot();

            } else if (wakeupWord.equals("关机") || ((wakeupWord.contains("关机") || wakeupWord.contains("关闭") || wakeupWord.contains("关掉")
                    || wakeupWord.contains("关投影") || wakeupWord.contains("投影关") || wakeupWord.contains("投影仪关")) &&
                    wakeupWord.contains("投影"))) {
                return shutdown();

            } else if (wakeupWord.endsWith("画面翻转")) {
                return flipScreen();

            } else if (wakeupWord.endsWith("蓝牙音箱") || wakeupWord.endsWith("蓝牙音箱模式")) {
                return openBluetoothSpeaker();

            } else if (wakeupWord.endsWith("蓝牙设置") || wakeupWord.endsWith("打开蓝牙") || wakeupWord.endsWith("bluetooth setting")) {
                return openBluetoothSettings();

            } else if (wakeupWord.contains("网络设置") ||
                    wakeupWord.contains("网络连接") ||
                    wakeupWord.contains("网路设置") ||
                    wakeupWord.contains("打开网络") ||
                    wakeupWord.contains("打开wifi") ||
                    wakeupWord.contains("wifi设置") ||
                    wakeupWord.contains("wifi连接") ||
                    wakeupWord.contains("wi-fi setting") ||
                    wakeupWord.contains("wifi setting") ||
                    wakeupWord.contains("ethernet setting") ||
                    wakeupWord.contains("internet setting")) {
                return openNetworkSettings();

            } else if (wakeupWord.endsWith("全部应用") || wakeupWord.endsWith("我的应用")) {
                return openAppsSettings();

            } else if (wakeupWord.endsWith("主页") || wakeupWord.endsWith("主界面") || wakeupWord.endsWith("首页") || wakeupWord.endsWith("主桌面") || wakeupWord.endsWith("返回桌面")
                    || wakeupWord.endsWith("open home") || wakeupWord.endsWith("go home") || wakeupWord.endsWith("launch home")) {
                return goHome();

            } else if ((wakeupWord.contains("打开") || wakeupWord.contains("open")) &&
                    (wakeupWord.endsWith("硬盘") || wakeupWord.endsWith("u盘") || wakeupWord.endsWith("usb")
                            || wakeupWord.endsWith("优盘") || wakeupWord.endsWith("磁盘")
                            || wakeupWord.endsWith("本地存储") || wakeupWord.endsWith("媒体文件")
                            || wakeupWord.endsWith("文件夹") || wakeupWord.endsWith("多媒体")
                            || wakeupWord.endsWith("disk")|| wakeupWord.endsWith("folder"))) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.hisilicon.explorer", "com.hisilicon.explorer.activity.TabBarExample"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            } else if (wakeupWord.endsWith("信号源")) {
                return openSignalSource();
            } else if (wakeupWord.contains("打开hdmi") || wakeupWord.contains("打开高清口") || wakeupWord.contains("打开h d m i") || wakeupWord.contains("打开高清")) {
                return switchToHdmiInput();
            } else if (wakeupWord.contains("打开av") || wakeupWord.contains("打开a v")) {
                return switchToAvInput();
            } else if (wakeupWord.contains("对焦") || wakeupWord.contains("聚焦")) {
                try {
                    return handleFocusCommand(wakeupWord);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }  else if (wakeupWord.endsWith("爱奇艺") || wakeupWord.endsWith("银河奇异果")) {
                return openGitvVideo();
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean handleFocusCommand(String wakeupWord) {
        MyLog.d(logTag, "do focus action.., do nothing");
        String action =  "zvt.intent.action.MOTOR_STATE_CHANGE";

        if (wakeupWord.contains("左")){
           String propertyKey = "persist.zvt.MotorType";
           String motorType = getSystemProperty(propertyKey, "0");
           int type = Integer.parseInt(motorType);
           if(type == 1){
               action =  "zvt.intent.action.CY_STEPPER_MOTOR";
           }else if(type == 2){
               action =  "zvt.intent.action.JIANSU_MOTOR";
           }else if(type == 3){
               action =  "zvt.intent.action.COUNT_MOTOR";
           }
           propertyKey = "vendor.motor_state";
           String motorState = getSystemProperty(propertyKey, "finish");
           if(motorState.equals("finish")){
               Intent intent = new Intent(action);
               intent.setPackage("com.zvt.zfocus");
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               int antiClockWise = 2;
               intent.putExtra("MOTOR_STATE", antiClockWise);
               intent.putExtra("REPEAT_COUNT", 0);
               intent.putExtra("MOTOR_TYPE", 0);
               context.sendBroadcast(intent);
           }
        }else if(wakeupWord.contains("右")){
            String propertyKey = "persist.zvt.MotorType";
            String motorType = getSystemProperty(propertyKey, "0");
            int type = Integer.parseInt(motorType);
            if(type == 1){
                action =  "zvt.intent.action.CY_STEPPER_MOTOR";
            }else if(type == 2){
                action =  "zvt.intent.action.JIANSU_MOTOR";
            }else if(type == 3){
                action =  "zvt.intent.action.COUNT_MOTOR";
            }
            propertyKey = "vendor.motor_state";
            String motorState = getSystemProperty(propertyKey, "finish");
            if(motorState.equals("finish")){
                Intent intent = new Intent(action);
                intent.setPackage("com.zvt.zfocus");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                int antiClockWise = 1;
                intent.putExtra("MOTOR_STATE", antiClockWise);
                intent.putExtra("REPEAT_COUNT", 0);
                intent.putExtra("MOTOR_TYPE", 0);
                context.sendBroadcast(intent);
            }
        }else if(wakeupWord.contains("自动")){
            setSystemProperty("persist.zvt.jump_trape", "0");
            Intent intent;
            //start启动梯形校正
            intent = new Intent();
            intent.setClassName("com.chijimlee.trapezoid", "com.chijimlee.trapezoid.AutoTrapeZoidService");
            intent.setAction("android.intent.action.AUTO_TRAPE_SERVICE");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            intent = new Intent();
            intent.setAction("zvt.intent.action.KXTJ");
            intent.setClassName("com.chijimlee.tyylauncher", "com.chijimlee.tyylauncher.activity.Kxtj2Service");
            intent.putExtra("start", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            //自动对焦
            intent = new Intent("zvt.intent.action.ONCE_AUTO_FOCUS");
            intent.setPackage("com.zvt.zfocus");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("menuonoff", 0);
            context.sendBroadcast(intent);
        }
        return true;
    }


    private boolean openProjectionSettings() {
        try {
            MyLog.d(logTag, "open Pj setting..");
            Intent intent = new Intent();
            intent.putExtra("targetPage", "com.zvt.settings.page.projection.ProjectionPage");
            intent.setClassName("com.zvt.settings", "com.zvt.settings.service.NavigatorAdapterService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openSettings() {
        try {
            MyLog.d(logTag, "open setting..");
            Intent intent = new Intent();
            intent.setClassName("com.zvt.settings", "com.zvt.settings.service.SettingSidebar");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean reboot() {
        try {
            MyLog.d(logTag, "reboot..");
            Intent intent = new Intent(Intent.ACTION_REBOOT);
            intent.putExtra("nowait", 1);
            intent.putExtra("interval", 1);
            intent.putExtra("window", 0);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean shutdown() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.tv.settings", "com.android.tv.settings.SdService"));
            intent.putExtra("type", "shutdown");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean flipScreen() {
        try {
            MyLog.d(logTag, "flip mode.., do nothing");
            Intent intent = new Intent();
            intent.setAction("com.android.hisilicon.SendHotKey");
            intent.putExtra("hotkey", 309);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openBluetoothSettings() {
        try {
            MyLog.d(logTag, "open bt..");
            Intent intent = new Intent();
            intent.putExtra("targetPage", "com.zvt.settings.page.networkAndBluetooth.bluetooth.BluetoothPage");
            intent.setClassName("com.zvt.settings", "com.zvt.settings.service.NavigatorAdapterService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openNetworkSettings() {
        try  {
            MyLog.d(logTag, "open net setting..");
            Intent intent = new Intent();
            intent.putExtra("targetPage", "com.zvt.settings.page.networkAndBluetooth.NetworkAndBluetoothPage");
            intent.setClassName("com.zvt.settings", "com.zvt.settings.service.NavigatorAdapterService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openBluetoothSpeaker() {
        try  {
            MyLog.d(logTag, "open bt speaker..");
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.zvt.btspeak");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openAppsSettings() {
        try {
            MyLog.d(logTag, "open apps..");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.tv.settings", "com.android.tv.settings.common.AppActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean goHome() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.zvt.settings", "com.zvt.settings.service.SettingSidebar");
            context.stopService(intent);
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openSignalSource() {
        try  {
            Intent intent = new Intent();
            intent.setClassName("com.zvt.settings", "com.zvt.settings.service.NavigatorAdapterService");
            intent.putExtra("targetPage", "com.zvt.settings.page.signalSource.SignalSourcePage");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean switchToHdmiInput() {
        try  {
            Intent intent = new Intent();
            intent.setAction("zvt.intent.action.INPUT_SOURCE");
            intent.setPackage("com.hisilicon.tvsetting");
            intent.putExtra("source", 9);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean switchToAvInput() {
        try  {
            Intent intent = new Intent();
            intent.setAction("zvt.intent.action.INPUT_SOURCE");
            intent.setPackage("com.hisilicon.tvsetting");
            intent.putExtra("source", 3);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openGitvVideo() {
        PackageManager pm = null;
        Intent intent = null;
        try {
            pm = context.getPackageManager();
            intent = pm.getLaunchIntentForPackage("com.gitvdemo.video");
            MyLog.d(logTag, "open gitvdemo video");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getSystemProperty(String key, String defaultVal) {
        String value = "";
        try {
            final String SYSTEM_PROPERTIES = "android.os.SystemProperties";
            Class<?> properties = Class.forName(SYSTEM_PROPERTIES);
            Method method = properties.getMethod("get", String.class, String.class);
            value = (String) method.invoke(properties, key, defaultVal);
            MyLog.d(logTag, "got " + value);

        } catch (Exception e) {
            MyLog.e(logTag, "read SystemProperties error", e);
        }
        return value;
    }

    private void setSystemProperty(String key, String value) {
        try {
            final String SYSTEM_PROPERTIES = "android.os.SystemProperties";
            Class<?> properties = Class.forName(SYSTEM_PROPERTIES);
            Method method = properties.getMethod("set", String.class, String.class);
            method.invoke(properties, key, value);
        } catch (Exception e) {
            MyLog.e(logTag, "set SystemProperties error", e);
        }
    }

}
