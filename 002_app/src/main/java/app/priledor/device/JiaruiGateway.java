/*
 * Routes spoken commands to a smart-home gateway app through a bound AIDL service, and speaks the
 * outcome. The constructor binds the service. Once it connects, a callback is registered so the
 * service can push device and scene name lists; getDevices and getScenes can also pull them while
 * empty. execute finds the longest known name in the command and picks a specialised call for
 * air-conditioner, dimmable or coloured light and curtain phrases. Otherwise it falls back to an
 * open/close/pause switch, then maps the integer reply to speech. The shared service field is
 * null-checked before remote use, and null makes execute bind again.
 */
package app.priledor.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import control.ControlInterface;
import control.DataCallback;

import java.util.ArrayList;
import java.util.List;

public class JiaruiGateway extends DeviceHandler {

    private String tag = "JiaruiGateway";
    private Context context;
    /**
     * Null until onServiceConnected runs. It is set back to null on disconnect, when registering
     * the callback fails remotely, or when binding throws. execute treats null as the signal to
     * bind again.
     */
    private ControlInterface service;
    /**
     * Device names as strings. The list is replaced as a whole only by a non-empty list from the
     * service, so an empty or null reply keeps the previous names.
     */
    private ArrayList devices;
    private ArrayList scenes;

    public JiaruiGateway(Context context) {
        this.context = context;
        this.service = null;
        this.devices = new ArrayList();
        this.scenes = new ArrayList();
        connect();
    }

    @Override
    public ArrayList getDevices() {
        // An empty list triggers a pull from the service. With no connection, nothing is loaded
        // and the empty list is returned unchanged.
        if (devices.isEmpty()) {
            loadDevices();
        }
        return devices;
    }

    @Override
    public ArrayList getScenes() {
        if (scenes.isEmpty()) {
            loadScenes();
        }
        return scenes;
    }

    public boolean isPackageInstalled(String packageName) {
        return BaseUtils.checkPackageInstalled(context, "com.jarui.neuterVersion");
    }

    public void openApp() {
        try {
            // Without a launch intent the result is null and addFlags throws; the catch below logs
            // it and nothing starts. FLAG_ACTIVITY_NEW_TASK is needed because the context need not
            // be an Activity.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.jarui.neuterVersion");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open priledor fail, no app installed!");
        }
    }

    /**
     * Returns the longest non-empty entry that appears inside text, or "" if none does. With ["灯",
     * "客厅灯"] and "打开客厅灯" this returns "客厅灯", so a longer name beats the shorter name inside it. On
     * equal lengths the earlier entry wins.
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
     * bindService returns before onServiceConnected runs. The loadDevices and loadScenes calls
     * after it therefore only fetch anything if service was already set. Otherwise the lists
     * arrive later through dataCallback, or through getDevices and getScenes.
     */
    private void connect() {
        Intent intent = new Intent();
        intent.setPackage("com.jarui.neuterVersion");
        intent.setAction("com.remote.service.CALCULATOR");
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                MyLog.i(tag, "onServiceConnected");
                JiaruiGateway.this.service = ControlInterface.Stub.asInterface(service);
                // If registering the callback fails remotely, service is cleared so the next
                // execute binds again. Any other exception keeps the connection.
                try {
                    JiaruiGateway.this.service.registerCallback(dataCallback);
                } catch (RemoteException e) {
                    JiaruiGateway.this.service = null;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            public void onServiceDisconnected(ComponentName name) {
                MyLog.i(tag, "onServiceDisconnected");
                // reset() on a binder whose process has died throws DeadObjectException. Each
                // branch here leaves service null.
                try {
                    if (JiaruiGateway.this.service != null) {
                        JiaruiGateway.this.service.reset();
                        JiaruiGateway.this.service = null;
                    }
                } catch (DeadObjectException e) {
                    JiaruiGateway.this.service = null;
                } catch (Exception e) {
                    JiaruiGateway.this.service = null;
                    e.printStackTrace();
                }
            }
        };
        try {
            this.context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            loadDevices();
            loadScenes();
        } catch (Exception e) {
            e.printStackTrace();
            this.service = null;
        }
    }

    private void loadDevices() {
        try {
            if (service != null) {
                addDevices(this.service.getDevices());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDevices(List list) {
        if (list != null && list.size() != 0) {
            this.devices.clear();
            for (int i = 0; i < list.size(); i++) {
                MyLog.d(tag, "Device:" + ((String) list.get(i)));
                this.devices.add((String) list.get(i));
            }
        }
    }

    private void loadScenes() {
        List commands;

        try {
            if (service != null) {
                commands = service.getCommands();
                addScenes(commands);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addScenes(List list) {
        if (list != null && list.size() != 0) {
            this.scenes.clear();
            for (int i = 0; i < list.size(); i++) {
                MyLog.d(tag, "Scene:" + ((String) list.get(i)));
                this.scenes.add((String) list.get(i));
            }
        }
    }

    @Override
    public boolean execute(String command) {

        if (!isPackageInstalled("com.jarui.neuterVersion")) {
            return false;
        }

        // A command needs both an open verb and the smart-home word. For example, "打开智能家居"
        // launches the gateway app's screen instead of sending a device command.
        if ((command.contains("打开") || command.contains("OPEN") || command.contains("启动") || command.contains("启用")) && (command.contains("智能家居") || command.contains("智慧家居"))) {
            openApp();
            return true;
        }

        // Binding completes asynchronously, so after connect() here service normally stays null
        // for this call and the check below speaks the initialization failure. Later commands use
        // the new binding.
        try {
            if (service == null) {
                connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 100 marks that no call has been made yet. Any value of 100 or more lets the switch
        // fallback below run. The replies handled at the end are 1 (executed), -1 (device not
        // found) and 0 (failed).
        int result = 100;
        try {
            if (service == null) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,物联网关初始化失败");
                return false;
            }

            // Devices are searched first. Scenes are searched only when no device name occurs in
            // the command, and a scene match goes to getStatus without the switch fallback.
            String name = findLongestMatch(devices, command);
            if (TextUtils.isEmpty(name)) {
                name = findLongestMatch(scenes, command);
                if (!TextUtils.isEmpty(name)) {
                    result = service.getStatus(name);
                }
            } else {
                // Air-conditioner phrases also need a mode, degree or wind word. The verb phrases
                // are stripped before the sub-branch is chosen and before the text after the
                // air-conditioner word is examined.
                if (command.contains("空调")
                        && (command.contains("模式") || command.contains("度") || command.contains("风"))) {
                    command = WordsUtils.deleteSpecialWord(command, "调到");
                    command = WordsUtils.deleteSpecialWord(command, "切换到");
                    command = WordsUtils.deleteSpecialWord(command, "设置为");
                    command = WordsUtils.deleteSpecialWord(command, "切换为");
                    command = WordsUtils.deleteSpecialWord(command, "打开");
                    // Mode is tested before temperature and wind, so "空调制冷模式二十度" is handled as a
                    // mode command.
                    if (command.contains("模式")) {
                        // 空调模式
                        String cmd = WordsUtils.deleteSpecialWordAndBefore(command, "空调");
                        // Keywords are tested in this order and the first hit wins. With no hit,
                        // the stripped text itself is sent as the mode.
                        if (cmd.contains("冷")) {
                            cmd = "制冷模式";
                        } else if (cmd.contains("热")) {
                            cmd = "制热模式";
                        } else if (cmd.contains("湿")) {
                            cmd = "除湿模式";
                        } else if (cmd.contains("通风")) {
                            cmd = "通风模式";
                        } else if (cmd.contains("静音")) {
                            cmd = "静音模式";
                        } else if (cmd.contains("睡眠")) {
                            cmd = "睡眠模式";
                        } else if (cmd.contains("自动")) {
                            cmd = "自动模式";
                        }

                        MyLog.d(tag, "controlThermoStatusWindRate:" +
                                name + "," + cmd);
                        result = service.sendCommand(name, cmd);
                    } else if (command.contains("度")) {
                        // 空调:温度
                        String numStr = BaseUtils.getChineseNumberString(command);
                        int value = BaseUtils.chineseToNumber(numStr);
                        MyLog.d(tag, "controlThermoStatusWindRate:" +
                                name + "," + value);
                        // Temperature goes through setFloatValue. Brightness and curtain position
                        // use setIntValue instead.
                        result = service.setFloatValue(name, value);
                    } else if (command.contains("风")) {
                        // 空调：风速
                        String cmd = WordsUtils.deleteSpecialWordAndBefore(command, "空调");
                        // 中 is tested before 大 and 小. With no hit, the stripped remainder is sent
                        // unchanged.
                        if (cmd.contains("中")) {
                            cmd = "风速中";
                        } else if (cmd.contains("大")) {
                            cmd = "风速大";
                        } else if (cmd.contains("小")) {
                            cmd = "风速小";
                        }

                        MyLog.d(tag, "controlThermoStatusWindRate:" +
                                name + "," + cmd);
                        result = service.execute(name, cmd);

                    }
                } else if (command.contains("灯")
                        && (command.contains("亮度") || command.contains("色"))) {
                    if (command.contains("亮度")) {
                        String tmp = BaseUtils.getChineseNumberString(command);
                        int value = BaseUtils.chineseToNumber(tmp);
                        MyLog.d(tag, "controlMultiSwitch:" + name + "," + value);
                        result = service.setIntValue(name, value);
                    } else if (command.contains("色")) { // 彩灯
                        // The last two characters are taken as the colour; for example, "彩灯调成红色"
                        // gives "红色". The command contains both 灯 and 色, so it has at least two
                        // characters.
                        String color = command.substring(command.length() - 2);
                        MyLog.d(tag, "controlRGBLight:" + name + "," + color);
                        result = service.setValue(name, color);
                    }
                } else if (command.contains("窗帘")) {
                    // A curtain gets a value call only when a number is found. Otherwise result
                    // stays 100 and the switch below decides.
                    String numStr = BaseUtils.getChineseNumberString(command);
                    if (!TextUtils.isEmpty(numStr)) {
                        int value = BaseUtils.chineseToNumber(numStr);
                        MyLog.d(tag, "controlMultiSwitch:" + name + "," + value);
                        result = service.setIntValue(name, value);
                    }
                }
                // Runs when no specialised call was made. Open is tested before close, and 开 alone
                // matches, so "关闭开关" contains 开 and is sent as open.
                if (result >= 100 && !TextUtils.isEmpty(name)) {
                    if (command.contains("打开") || command.contains("开")) {
                        MyLog.d(tag, "controlSwitch:打开," + name);
                        result = service.queryStatus("打开", name);
                        // When open does not return 1, each scene name contained in the command is
                        // tried in turn. result keeps the reply from the last scene tried.
                        if (result != 1) {
                            //打开失败
                            for (int j = 0; j < scenes.size(); j++) {
                                String scene = (String) scenes.get(j);
                                if (!TextUtils.isEmpty(scene) && command.contains(scene)) {
                                    result = service.queryStatus("打开", scene);
                                }
                            }
                        }
                    } else if (command.contains("关闭") || command.contains("关")) {
                        MyLog.d(tag, "controlSwitch:关闭," + name);
                        result = service.queryStatus("关闭", name);
                    } else if (command.contains("暂停")) {
                        MyLog.d(tag, "controlSwitch:暂停," + name);
                        result = service.queryStatus("暂停", name);
                    }
                }
            }

            MyLog.d(tag, "result:" + result);

            // Any other value, including 100 when no call was made, falls through to the
            // unknown-command sound and returns true.
            if (result == 1) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "已经执行");
                return true;
            } else if (result == -1) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到设备");
                return false;
            } else if (0 == result) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,执行失败");
                return false;
            }
        } catch (RemoteException e) {
            // A remote failure returns false without speech, while any other exception speaks a
            // failure message.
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

    /**
     * The service pushes lists here after registerCallback. msg 1 replaces the devices, msg 2
     * replaces the scenes, and other codes are ignored.
     */
    private DataCallback dataCallback = new DataCallback.Stub() {
        @Override
        public void onDataReceived(List list, int msg) {
            MyLog.d(tag, "dataCallback++");
            switch (msg) {
                case 1:
                    addDevices(list);
                    break;
                case 2:
                    addScenes(list);
                    break;
            }
            MyLog.d(tag, "dataCallback--");
        }
    };

}
