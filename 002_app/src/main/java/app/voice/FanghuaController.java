/*
 * Maps spoken questions to device-control broadcasts sent to one explicit receiver component. The
 * commands cover bluetooth, wifi, signal source, file manager, home, screen mirroring, keystone
 * correction and the settings menu. handleVoiceCommand tests its rules in a fixed order; the first
 * match sends one command and par pair and returns true, and a question that matches no rule
 * returns false. A single instance keeps the Context of the first getInstance call.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sellator.quavador.log.MyLog;

public class FanghuaController {
    private String tag = "FanghuaController";

    private Context context = null;

    private static FanghuaController instance = null;

    public static FanghuaController getInstance(Context context) {
        if (instance == null) {
            instance = new FanghuaController(context);
        }
        return instance;
    }

    private FanghuaController(Context context) {
        this.context = context;
        MyLog.d(tag, "init instance");
    }

    /**
     * Targets the receiver by explicit component and action. par is "1" or "0" for on and off, or
     * a source name for SignalSource. It returns false only when building or sending the intent
     * throws, and handleVoiceCommand ignores that result.
     */
    private boolean sendCommandBroadcast(String command, String par) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.fanghua.tech.tvloader", "com.fanghua.tech.tvloader.Receiver.UserReceiver"));
            intent.setAction("android.intent.action.xiaojulab");
            intent.putExtra("command", command);
            intent.putExtra("par", par);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean handleVoiceCommand(String question) {
        try {
            // Lowercasing lets spoken "WiFi", "HDMI" or "U盘" match the lowercase literals used
            // below.
            question = question.toLowerCase();
            // These are single-character tests, so "打开" and "开启" both set isOpen; when a question
            // holds both "开" and "关", the rule tested first wins.
            boolean isOpen = question.contains("开");
            boolean isClose = question.contains("关");

            // Because && binds tighter than ||, this rule fires on an open verb or "进入" with "蓝牙",
            // on "蓝牙" with "设置", or on two exact phrases. For example, "蓝牙设置" sends
            // bluetoothControl "1".
            if ((isOpen || question.contains("进入")) && question.contains("蓝牙")
                    || question.contains("蓝牙") && question.contains("设置")
                    || question.equals("蓝牙模式")
                    || question.equals("蓝牙连接")) {
                // open bluetooth
                sendCommandBroadcast("bluetoothControl", "1");
                MyLog.d(tag, "open bluetooth");
                return true;
            }
            else if (isClose && question.contains("蓝牙")) {
                // close bluetooth
                sendCommandBroadcast("bluetoothControl", "0");
                MyLog.d(tag, "close bluetooth");
                return true;
            }
            else if ((isOpen || question.contains("设置"))
                    && (question.contains("wifi")
                    || question.contains("网络")
                    || question.contains("无线"))) {
                // open wifi
                sendCommandBroadcast("wifiControl", "1");
                MyLog.d(tag, "open wifi");
                return true;
            }
            else if ((question.equals("连接网络"))
                    || question.equals("网络功能")
                    || question.equals("无线网络")) {
                // open wifi
                sendCommandBroadcast("wifiControl", "1");
                MyLog.d(tag, "open wifi");
                return true;
            }
            else if (isClose && (question.contains("wifi") || question.contains("网络"))) {
                // close wifi
                sendCommandBroadcast("wifiControl", "0");
                MyLog.d(tag, "close wifi");
                return true;
            }
            else if ((question.contains("切换") || question.contains("打开") || question.contains("进入"))
                    && (question.contains("hdmi") || question.contains("高清口"))) {
                sendCommandBroadcast("SignalSource", "hdmi");
                MyLog.d(tag, "signal hdmi");
                return true;
            }
            else if (question.equals("hdmi") || question.equals("hdmi模式")) {
                sendCommandBroadcast("SignalSource", "hdmi");
                MyLog.d(tag, "signal hdmi");
                return true;
            }
            else if (question.contains("文件管理")
                    || question.contains("本地磁盘")
                    || question.equals("u盘")
                    || question.equals("优盘")
                    || ((question.contains("打开") || question.contains("查看"))
                        && (question.contains("优盘") || question.contains("u盘")))) {
                sendCommandBroadcast("fileManager", "1");
                MyLog.d(tag, "open file manager");
                return true;
            }
            else if (question.contains("主页") || question.contains("主界面") || question.contains("首页")
                    || question.contains("返回桌面")
                    || question.contains("launch home")) {
                sendCommandBroadcast("gotoHome", "1");
                MyLog.d(tag, "goto home");
                return true;
            }
            else if (((question.contains("手机")
                            || question.contains("苹果")
                            || question.contains("无线")
                            || question.contains("安卓") || question.contains("投影")
                            || question.contains("画面"))
                    && (question.contains("同屏") || question.contains("投屏")))
                    || question.equals("同屏") || question.contains("苹果镜像")) {
                sendCommandBroadcast("remoteScreen", "1");
                MyLog.d(tag, "open remote screen");
                return true;
            }
            else if (((question.contains("梯形") || question.contains("屏幕")
                            || question.contains("提醒")|| question.contains("画面")
                            || question.contains("投影"))
                    && (question.contains("校准") || question.contains("矫正")
                            || question.contains("校正")))) {
                String value = "1";
                if (question.contains("关")) {
                    value = "0";
                }
                if (question.contains("自动")) {
                    sendCommandBroadcast("AutoTrapezoid", value);
                    MyLog.d(tag, "auto trapezoid, " + value);
                }
                else {
                    sendCommandBroadcast("trapezoid", value);
                    MyLog.d(tag, "trapezoid, " + value);
                }
                return true;
            }
            else if (question.contains("本地模式") || question.contains("本地信号源") || question.contains("退出hdmi")) {
                sendCommandBroadcast("SignalSource", "local");
                MyLog.d(tag, "signal local");
                return true;
            }
            else if ((question.contains("开") && (question.contains("设置") || question.contains("菜单栏")))
                    || ((question.contains("系统") || question.contains("菜单栏")) && question.contains("设置"))
                    || question.contains("设置菜单")
                    || question.contains("左侧菜单")
                    || question.contains("投影设置")) {
                sendCommandBroadcast("menuControl", "1");
                MyLog.d(tag, "open menuControl");
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
