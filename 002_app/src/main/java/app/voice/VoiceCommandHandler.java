/*
 * Maps a recognised voice phrase to one device action. handleVoiceCommand lowercases the text and
 * tests it against an ordered chain of phrase rules. The first rule that matches hands off to a
 * private helper, which sends an intent to a settings page, an activity, a service or a broadcast
 * receiver. Each helper returns true once its intent was handed to the platform and false when it
 * threw, and that value goes back to the caller. The focus helper also reads and writes system
 * properties through the reflective helpers at the end of the class. The only shared state is the
 * context captured by the first getInstance call.
 */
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

    /**
     * Lazily created shared instance; once it is set, every later getInstance call returns it.
     */
    private static VoiceCommandHandler instance = null;
    /**
     * Used for every startActivity, startService and sendBroadcast call. It may be a non-activity
     * context, which is why activity launches add FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context = null;

    private String logTag = "ChuangyController";

    private VoiceCommandHandler(Context context) {
        this.context = context;
    }


    /**
     * Only the first call's context is kept; context arguments passed to later calls are ignored.
     */
    public static VoiceCommandHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceCommandHandler(context);
        }
        return instance;
    }

    /**
     * 处理语音命令
     */
    public boolean handleVoiceCommand(String command) {
        // A null command throws on toLowerCase and is caught below, giving false. Any other
        // exception thrown from a branch also ends as false.
        try {
            // Lowercasing lets the English phrases match mixed-case input, for example "Open Home"
            // becomes "open home"; Chinese text is unchanged by it.
            command = command.toLowerCase();

            // Rules are tested top to bottom and the first hit wins. For example, "关闭投影设置" ends
            // with "投影设置" and opens projection settings here instead of reaching the shutdown
            // rule.
            if (command.endsWith("投影设置")) {
                return openProjectionSettings();

            } else if (command.endsWith("系统设置") ||
                    command.endsWith("打开设置") ||
                    command.endsWith("system setting")) {
                return openSettings();

            } else if (command.equals("重启") || ((command.contains("重启")) && command.contains("投影"))) {
                // Matches a bare "重启" or any phrase containing both "重启" and "投影", such as
                // "重启投影仪".
                return reboot();

            } else if (command.equals("关机") || ((command.contains("关机") || command.contains("关闭") || command.contains("关掉")
                    || command.contains("关投影") || command.contains("投影关") || command.contains("投影仪关")) &&
                    command.contains("投影"))) {
                // Apart from a bare "关机", a phrase needs one of the off words and also "投影".
                // "关闭投影" qualifies, while "关闭蓝牙" has no "投影", falls through every later rule and
                // returns false.
                return shutdown();

            } else if (command.endsWith("画面翻转")) {
                return flipScreen();

            } else if (command.endsWith("蓝牙音箱") || command.endsWith("蓝牙音箱模式")) {
                return openBluetoothSpeaker();

            } else if (command.endsWith("蓝牙设置") || command.endsWith("打开蓝牙") || command.endsWith("bluetooth setting")) {
                // Matched by suffix, so "请打开蓝牙" qualifies and "打开蓝牙耳机" does not.
                return openBluetoothSettings();

            } else if (command.contains("网络设置") ||
                    command.contains("网络连接") ||
                    command.contains("网路设置") ||
                    command.contains("打开网络") ||
                    command.contains("打开wifi") ||
                    command.contains("wifi设置") ||
                    command.contains("wifi连接") ||
                    command.contains("wi-fi setting") ||
                    command.contains("wifi setting") ||
                    command.contains("ethernet setting") ||
                    command.contains("internet setting")) {
                // Unlike most rules this one uses contains, so the key phrase may sit anywhere.
                // For example, "帮我打开WiFi吧" lowercases to a string containing "打开wifi".
                return openNetworkSettings();

            } else if (command.endsWith("全部应用") || command.endsWith("我的应用")) {
                return openAppsSettings();

            } else if (command.endsWith("主页") || command.endsWith("主界面") || command.endsWith("首页") || command.endsWith("主桌面") || command.endsWith("返回桌面")
                    || command.endsWith("open home") || command.endsWith("go home") || command.endsWith("launch home")) {
                return goHome();

            } else if ((command.contains("打开") || command.contains("open")) &&
                    (command.endsWith("硬盘") || command.endsWith("u盘") || command.endsWith("usb")
                            || command.endsWith("优盘") || command.endsWith("磁盘")
                            || command.endsWith("本地存储") || command.endsWith("媒体文件")
                            || command.endsWith("文件夹") || command.endsWith("多媒体")
                            || command.endsWith("disk")|| command.endsWith("folder"))) {
                // Needs an open word anywhere plus one of the storage words at the end: "打开U盘"
                // matches after lowercasing, "u盘打开" does not. The explorer activity is started by
                // explicit component, so a missing component throws and yields false.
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

            } else if (command.endsWith("信号源")) {
                return openSignalSource();
            } else if (command.contains("打开hdmi") || command.contains("打开高清口") || command.contains("打开h d m i") || command.contains("打开高清")) {
                // Tested before the AV rule. "打开高清" alone is enough, and "打开h d m i" covers
                // recognition that splits the letters.
                return switchToHdmiInput();
            } else if (command.contains("打开av") || command.contains("打开a v")) {
                return switchToAvInput();
            } else if (command.contains("对焦") || command.contains("聚焦")) {
                try {
                    // Any phrase with a focus word goes to the motor helper. Anything it throws,
                    // such as a parse failure on the motor type property, becomes false here.
                    return handleFocusCommand(command);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }  else if (command.endsWith("爱奇艺") || command.endsWith("银河奇异果")) {
                return openGitvVideo();
            }
            // No rule matched.
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drives the focus motor or starts auto correction depending on the words in the command,
     * checked in this order: "左" sends MOTOR_STATE 2, "右" sends MOTOR_STATE 1, and "自动" starts the
     * automatic flow. It returns true even when the command had none of these words or the motor
     * state blocked the broadcast and nothing was sent.
     */
    private boolean handleFocusCommand(String command) {
        MyLog.d(logTag, "do focus action.., do nothing");
        // Default action; it is kept when the motor type property is anything other than 1, 2 or
        // 3.
        String action =  "zvt.intent.action.MOTOR_STATE_CHANGE";

        if (command.contains("左")){
           String propertyKey = "persist.zvt.MotorType";
           String motorType = getSystemProperty(propertyKey, "0");
           // If the reflective read fails, getSystemProperty returns an empty string and parseInt
           // throws. handleVoiceCommand then reports false.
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
           // Sends only when the motor state reads "finish", which is also the default when the
           // property is unset. Any other state drops the request silently.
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
        }else if(command.contains("右")){
            // Same steps as the left branch except for MOTOR_STATE 1; REPEAT_COUNT and MOTOR_TYPE
            // stay 0 in both branches.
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
        }else if(command.contains("自动")){
            // Written before either service is started, so both services start with the property
            // already set to "0".
            setSystemProperty("persist.zvt.jump_trape", "0");
            Intent intent;
            //start启动梯形校正
            intent = new Intent();
            intent.setClassName("com.chijimlee.trapezoid", "com.chijimlee.trapezoid.AutoTrapeZoidService");
            intent.setAction("android.intent.action.AUTO_TRAPE_SERVICE");

            // From API 26 on, a service started from the background has to go through
            // startForegroundService; older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            // The second service gets the extra start=true. Both service starts are issued before
            // the focus broadcast below.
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


    /**
     * Opens the projection page through the settings navigator service by naming the page class in
     * targetPage. The Bluetooth, network and signal-source helpers reuse the same service with a
     * different targetPage.
     */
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

    /**
     * Starts this component as an activity; goHome later stops the same component name as a
     * service.
     */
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

    /**
     * Broadcasts the platform reboot action with the nowait, interval and window extras. A true
     * result means only that the broadcast was sent, not that the device restarts.
     */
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

    /**
     * Asks the TV settings service to power off by passing type "shutdown", choosing the start
     * call by API level like the other service helpers.
     */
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

    /**
     * Broadcasts hotkey code 309. FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in
     * the stopped state receive it as well.
     */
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

    /**
     * Same navigator service as openProjectionSettings, with the Bluetooth page as target.
     */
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

    /**
     * Returns true even when the speaker package has no launch intent and nothing starts; only an
     * exception gives false.
     */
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

    /**
     * Stops the settings sidebar component first, then starts the HOME category activity. If
     * stopService throws, home is not launched and false is returned.
     */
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

    /**
     * Same navigator service, with the signal-source page as target.
     */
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

    /**
     * Broadcasts an input-source change with source 9 to the TV settings package; switchToAvInput
     * sends the same broadcast with source 3.
     */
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

    /**
     * Unlike openBluetoothSpeaker, this returns false when the package has no launch intent.
     */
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

    /**
     * Calls android.os.SystemProperties.get(key, default) by reflection, passing the Class object
     * as receiver, which a static method ignores. On any failure it returns an empty string rather
     * than defaultVal.
     */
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

    /**
     * Reflective SystemProperties.set. Failures are only logged, so callers cannot tell whether
     * the value was written.
     */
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
