/*
 * Routes spoken commands to a second gateway app through a bound AIDL service whose calls exchange
 * strings, and speaks the outcome. Device names come from one comma-separated status string, which
 * execute refreshes before every match. The scene list is never filled in this class, so only
 * device names can match. The longest matching name plus the air-conditioner, light or curtain
 * phrase becomes a sendCommand(name, action, value) call. Any other device command becomes a
 * switch action, and the reply string decides the spoken answer and the return value.
 */
package app.priledor.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import controller.aidl.ControllerAidl;

import java.util.ArrayList;

public class PanoraGateway extends DeviceHandler {

    /**
     * These reply strings mean success and failure; execute compares the service reply against
     * them.
     */
    private String successResult = "success";
    private String falseResult = "false";
    private String tag = "PanoraGateway";
    private Context context;
    /**
     * Null until onServiceConnected runs, and cleared again on disconnect. No callback is
     * registered, so device names are only ever pulled.
     */
    private ControllerAidl service;
    private ArrayList devices;
    private ArrayList scenes;

    public PanoraGateway(Context context) {
        this.context = context;
        this.service = null;
        this.devices = new ArrayList();
        this.scenes = new ArrayList();
        connect();
    }

    @Override
    public ArrayList getDevices() {
        if (devices.isEmpty()) {
            loadDevices();
        }
        return devices;
    }

    @Override
    public ArrayList getScenes() {
        scenes.isEmpty();
        return scenes;
    }

    public boolean isPackageInstalled(String packageName) {
        return BaseUtils.checkPackageInstalled(context, "com.panora.vision_system");
    }

    /**
     * Returns the longest non-empty entry contained in text, with the earlier entry winning ties,
     * or an empty string when none is contained.
     */
    private String findLongestMatch(ArrayList list, String text) {
        String longest = "";
        int length = 0;
        for (int i = 0; i < list.size(); i++) {
            String entry = (String) list.get(i);
            if (!TextUtils.isEmpty(entry) && text.contains(entry)) {
                int len = entry.length();
                if (len > length) {
                    longest = entry;
                    length = len;
                }
            }
        }
        return longest;
    }

    /**
     * bindService returns before the connection callback runs, so the loadDevices call after it
     * does nothing unless service was already set.
     */
    private void connect() {
        Intent intent = new Intent();
        intent.setPackage("com.panora.vision_system");
        intent.setAction("com.panora.vision_system.server.IControllAidlInterface");
        MyLog.d(tag, "init connect");
        ServiceConnection serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                MyLog.i("BindLog", "onServiceConnected");
                PanoraGateway.this.service = ControllerAidl.Stub.asInterface(service);
            }

            // Disconnect only drops the reference; execute rebinds the next time it finds service
            // null.
            public void onServiceDisconnected(ComponentName name) {
                MyLog.i("BindLog", "onServiceDisconnected");
                try {
                    if (PanoraGateway.this.service != null) {
                        PanoraGateway.this.service = null;
                    }
                } catch (Exception e) {
                    PanoraGateway.this.service = null;
                    e.printStackTrace();
                }
            }
        };
        try {
            this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            loadDevices();
        } catch (Exception e) {
            e.printStackTrace();
            this.service = null;
        }
    }

    private void loadDevices() {
        try {
            if (this.service != null) {
                // addDevices splits this reply on commas; for example, "客厅灯,卧室空调" becomes two
                // entries.
                String query = this.service.queryStatus();
                MyLog.d(tag, "device:" + query);
                addDevices(query);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty reply leaves the previous names in place; otherwise the list is replaced.
     * split drops trailing empty strings but keeps inner ones, which findLongestMatch skips.
     */
    private void addDevices(String deviceNames) {
        if (!TextUtils.isEmpty(deviceNames)) {
            if (!TextUtils.isEmpty(deviceNames)) {
                this.devices.clear();
                for (String device : deviceNames.split(",")) {
                    this.devices.add(device);
                }
            }
        }
    }

    @Override
    public boolean execute(String command) {

        String cmd = command;

        if (!isPackageInstalled("com.panora.vision_system")) {
            return false;
        }

        try {
            if (service == null) {
                connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means no call has been made yet. The switch fallback below runs while result is
        // still empty.
        String result = null;
        try {
            if (service == null) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,物联网关初始化失败");
                return false;
            }
            // Device names are refreshed on every command, so a newly added device matches without
            // reconnecting.
            loadDevices();
            String name = findLongestMatch(this.devices, cmd);
            if (TextUtils.isEmpty(name)) {
                name = findLongestMatch(this.scenes, command);
                if (!TextUtils.isEmpty(name)) {
                    result = service.sendCommand(name, "打开", "-1");
                }
            } else {
                if (cmd.contains("空调")
                        && (cmd.contains("模式") || cmd.contains("度") || cmd.contains("风"))) {
                    cmd = WordsUtils.deleteSpecialWord(cmd, "调到");
                    cmd = WordsUtils.deleteSpecialWord(cmd, "切换到");
                    cmd = WordsUtils.deleteSpecialWord(cmd, "设置为");
                    cmd = WordsUtils.deleteSpecialWord(cmd, "切换为");
                    cmd = WordsUtils.deleteSpecialWord(cmd, "打开");
                    if (cmd.contains("模式")) {
                        String mode = WordsUtils.deleteSpecialWordAndBefore(cmd, "空调");
                        if (mode.contains("冷")) {
                            mode = "制冷模式";
                        } else if (mode.contains("热")) {
                            mode = "制热模式";
                        } else if (mode.contains("湿")) {
                            mode = "除湿模式";
                        } else if (mode.contains("通风")) {
                            mode = "通风模式";
                        } else if (mode.contains("静音")) {
                            mode = "静音模式";
                        } else if (mode.contains("睡眠")) {
                            mode = "睡眠模式";
                        } else if (mode.contains("自动")) {
                            mode = "自动模式";
                        }
                        MyLog.d(tag, "controlThermoStatusWindRate:" + name + "," + mode);
                        // "-1" is passed as the value whenever the action carries no number.
                        result = service.sendCommand(name, mode, "-1");
                    } else if (cmd.contains("度")) {  // 温度
                        String numStr = BaseUtils.getChineseNumberString(cmd);
                        int value = BaseUtils.chineseToNumber(numStr);
                        MyLog.d(tag, "controlThermoStatusWindRate:" + name + ",设置温度," + value);
                        // Temperature is sent as the 设置温度 action, with the parsed number as its
                        // string value.
                        result = service.sendCommand(name, "设置温度", String.valueOf(value));
                    } else if (cmd.contains("风")) {  // 风速
                        String speed = WordsUtils.deleteSpecialWordAndBefore(cmd, "空调");
                        if (speed.contains("中")) {
                            speed = "中";
                        } else if (speed.contains("大")) {
                            speed = "大";
                        } else if (speed.contains("小")) {
                            speed = "小";
                        }
                        MyLog.d(tag, "controlThermoStatusWindRate:" + name + ",设置风速," + speed);
                        result = service.sendCommand(name, "设置风速", speed);
                    }
                } else if (cmd.contains("灯")
                        && (cmd.contains("亮度") || cmd.contains("色"))) {
                    // 可调灯
                    if (cmd.contains("亮度")) {
                        String numStr = BaseUtils.getChineseNumberString(cmd);
                        int value = BaseUtils.chineseToNumber(numStr);
                        MyLog.d(tag, "controlMultiSwitch:" + name + "," + value);
                        result = service.sendCommand(name, "亮度", String.valueOf(value));
                    } else if (cmd.contains("色")) {
                        // The last two characters are taken as the colour; for example, "彩灯调成蓝色"
                        // sends "蓝色".
                        String color = cmd.substring(cmd.length() - 2);
                        MyLog.d(tag, "controlRGBLight:" + name + "," + color);
                        result = service.sendCommand(name, color, "-1");
                    }
                } else if (cmd.contains("窗帘")) {
                    String numStr = BaseUtils.getChineseNumberString(cmd);
                    if (!TextUtils.isEmpty(numStr)) {
                        int value = BaseUtils.chineseToNumber(numStr);
                        MyLog.d(tag, "controlMultiSwitch:" + name + "," + value);
                        result = service.sendCommand(name, String.valueOf(value), "-1");
                    }
                }
                // Runs when no specialised call produced a reply. This verb list also accepts 启用
                // and 切换 as open, and a command with no recognised verb is sent as open too.
                // Because 开 is tested first, "关闭开关" is sent as open.
                if ((TextUtils.isEmpty(result) && !TextUtils.isEmpty(name))) {
                    if (cmd.contains("打开") || cmd.contains("开") || cmd.contains("启用") || cmd.contains("切换")) {
                        MyLog.d(tag, "controlSwitch:打开," + name);
                        result = service.sendCommand(name, "打开", "-1");
                    } else if (cmd.contains("关闭") || cmd.contains("关")) {
                        MyLog.d(tag, "controlSwitch:关闭," + name);
                        result = service.sendCommand(name, "关闭", "-1");
                    } else if (cmd.contains("暂停")) {
                        MyLog.d(tag, "controlSwitch:暂停," + name);
                        result = service.sendCommand(name, "暂停", "-1");
                    } else {
                        MyLog.d(tag, "controlSwitch:[打开]," + name);
                        result = service.sendCommand(name, "打开", "-1");
                    }
                }
            }
            MyLog.d(tag, "result:" + result);
            // An empty reply is spoken as unsupported yet still returns true. A reply other than
            // the two known strings falls through to the unknown-command sound, which also returns
            // true.
            if (TextUtils.isEmpty(result)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备或场景暂不支持！");
                return true;
            } else if (successResult.equals(result)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "已经执行");
                return true;
            } else if (falseResult.equals(result)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,执行失败");
                return false;
            }
        } catch (RemoteException e) {
            // Remote failures return false without speech, while other exceptions speak a failure
            // message.
            e.printStackTrace();
            return false;
        } catch (Exception e2) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，执行失败！");
            e2.printStackTrace();
            return false;
        }
        SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        return true;
    }


}
