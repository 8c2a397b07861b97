/*
 * Turns recognized voice text into device actions. handleCommand lowercases the text and tests
 * keyword groups in a fixed order. A match opens a settings activity, the home screen or a file
 * explorer, or sends the open-source broadcast. executeAppCommand derives a verb and a store
 * keyword from the text, starts an app-store search and asks SpeechUtils to speak a prompt. Both
 * return false when nothing matched or a step threw. One shared instance keeps the Context from
 * the first getInstance call and uses it for every launch.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

public class LetvController {
    private String tag = "LetvController";
    private Context context;
    private static LetvController instance;

    private LetvController(Context context) {
        this.context = context;
    }

    /**
     * Starts the app-store package's search activity with the text in the "keyword" extra.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. A launch
     * exception propagates to executeAppCommand's catch.
     */
    private void searchAppStore(String key) {
        Intent intent = new Intent();
        intent.setAction("com.letv.tvos.SEARCH");
        intent.putExtra("keyword", key);
        intent.setPackage("com.letv.tvos.appstore");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Lazily creates the one instance; later calls return it unchanged and ignore their context
     * argument.
     */
    public static LetvController getInstance(Context context) {
        if (instance == null) {
            instance = new LetvController(context);
        }

        return instance;
    }

    /**
     * Sends the fixed openSource action without a target package. FLAG_INCLUDE_STOPPED_PACKAGES
     * lets stopped packages receive it. Reports true whenever sendBroadcast returns without
     * throwing.
     */
    private boolean sendOpenSourceBroadcast(String cmd) {
        Intent intent = new Intent();
        intent.setAction("com.kitking.openSource");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        return true;
    }

    public boolean isLesoInstalled() {
        if (BaseUtils.checkPackageInstalled(context, "com.letv.leso")) {
            return true;
        }

        return false;
    }

    /**
     * Groups are tested top to bottom and the first match decides, so 打开wifi设置 reaches the network
     * group and opens settings. Every settings group ends in openSettings, so the groups differ
     * only in which phrases they accept.
     */
    public boolean handleCommand(String text) {
        try {
            text = text.toLowerCase();
            if (text.contains("系统设置") || text.equals("打开设置") || text.contains("system setting")) {
                return openSettings();
            } else if (text.contains("网络设置") || text.contains("网络连接") || text.contains("网路设置") ||
                    text.contains("打开网络") || text.contains("打开wifi") ||
                            text.contains("wifi设置") ||text.contains("wifi连接") ||
                    text.contains("wi-fi setting") || text.contains("wifi setting") ||
                    text.contains("ethernet setting") || text.contains("internet setting")) {
                return openSettings();
            } else if (text.contains("日期设置") || text.contains("时间设置") ||
                    text.contains("time setting") || text.contains("date setting")) {
                return openSettings();
            } else if ((text.contains("输入法") || text.contains("input method")) &&
                    (text.contains("设置") || text.contains("打开") || text.contains("setting"))) {
                // This group needs both an input-method word and a verb or setting word, so 输入法
                // alone matches nothing and returns false.
                return openSettings();
            }  else if (text.contains("应用设置") || text.contains("应用管理") ||
                    text.contains("application setting")) {
                return openSettings();
            } else if (text.contains("主页") || text.contains("主界面") || text.contains("首页") ||
                    text.contains("主桌面") || text.contains("返回桌面") ||
                    text.contains("open home") || text.contains("go home") || text.contains("launch home")) {
                // Launches the home screen as an ACTION_MAIN/CATEGORY_HOME intent; this branch
                // returns true even when startActivity throws.
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            } else if ((text.contains("打开") || text.contains("open")) &&
                    (text.contains("硬盘") || text.contains("u盘") || text.contains("优盘") ||
                            text.contains("磁盘") || text.contains("本地存储") ||
                            text.contains("媒体文件") || text.contains("文件夹")  || text.contains("多媒体")
                            || text.contains("disk") || text.contains("folder"))) {
                // Launches the file explorer by explicit component; if that throws, the branch
                // falls through to return false, unlike the home branch.
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.hisilicon.explorer", "com.hisilicon.explorer.activity.TabBarExample"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (text.contains("hdmi") || text.contains("高清口") || text.contains("vga") || text.contains("分量")
                    || text.contains("内置电脑") || text.contains("ops") || text.contains("前置高清")
                    || text.contains("信号源")) {
                return sendOpenSourceBroadcast(text);
            }
        } catch (NullPointerException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no group matched, a launch branch failed or an exception was caught. A
        // NullPointerException, such as one from a null text, is dropped without printing.
        return false;
    }

    /**
     * Handles install, uninstall, download and open requests. It derives a verb (futureCmd) and a
     * store keyword (packageName), and searches only when both are non-empty.
     */
    public boolean executeAppCommand(String cmd) {

        MyLog.d(tag, "execute:" + cmd);
        try {
            String futureCmd = "";
            cmd = cmd.toLowerCase();
            // Verbs are tested in this order, so text containing 开 counts as open even if it also
            // names a later verb. Text with none of them leaves futureCmd empty.
            if (cmd.contains("开")) {
                futureCmd = "打开";
            } else if (cmd.contains("卸载")) {
                futureCmd = "卸载";
            } else if (cmd.contains("下载")) {
                futureCmd = "下载";
            } else if (cmd.contains("安装")) {
                futureCmd = "安装";
            }

            // packageName holds a store search keyword, not a package id; each known app name and
            // its aliases map to one fixed keyword.
            String packageName = "";
            if (cmd.contains("腾讯视频") || cmd.contains("云视听极光")) {
                //寻找相应应用
                packageName = "腾讯视频";
            } else if (cmd.contains("爱奇艺") || cmd.contains("银河奇异果")) {
                packageName = "银河奇异果";
                // Only this app defaults the verb to open, so naming it alone still triggers a
                // search.
                if (TextUtils.isEmpty(futureCmd)) {
                    futureCmd = "打开";
                }
            } else if (cmd.contains("酷喵") || cmd.contains("优酷") || cmd.contains("cibn") || cmd.contains("CIBN")) {
                packageName = "CIBN酷喵";
            } else if (cmd.contains("芒果tv") || cmd.contains("芒果视频") || cmd.contains("芒果影视")) {
                packageName = "芒果TV";
            }else if (cmd.contains("当贝音乐")) {
                packageName = "酷狗音乐";
            } else if (cmd.contains("酷狗音乐")) {
                packageName = "酷狗音乐";
            }

            // With no known app name, a few phrase types are rejected unless the text asks to
            // uninstall. Otherwise the keyword is derived from the whole text through the
            // WordsUtils calls below.
            if (TextUtils.isEmpty(packageName)) {
                if (!cmd.contains("卸载") && (cmd.endsWith("直播") || cmd.contains("电视商城") ||
                        cmd.contains("电视家") || cmd.contains("智能家居") || cmd.contains("在线课堂"))) {
                    return false;
                }

                packageName = WordsUtils.deleteSpecialWordAndBefore(cmd, "下载");
                packageName = WordsUtils.deleteSpecialWordAndBefore(packageName, "安装");
                packageName = WordsUtils.deleteSpecialWordAndBefore(packageName, "搜索");
                packageName = WordsUtils.deleteSpecialWordAndBefore(packageName, "打开");
                packageName= WordsUtils.deleteSpecialWord(packageName, "软件");
                packageName = WordsUtils.deleteSpecialWord(packageName, "卸载");
            }

            // Both parts are required: 腾讯视频 with no verb sets a keyword but leaves futureCmd
            // empty, so the method returns false.
            if (!TextUtils.isEmpty(packageName) &&
                    !TextUtils.isEmpty(futureCmd)) {

                // Voice-assistant text swaps in a fixed keyword, and an open request for it
                // returns false without searching.
                if (cmd.contains("语音助手")) {
                    packageName = "晨光助手";
                    if (futureCmd.equals("打开")) {
                        return false;
                    }
                }

                searchAppStore(packageName);
                String commandWords = context.getString(R.string.jump_app_store_open_curr_app);
                SpeechUtils.sendAudioFileToSynthesizerService(
                        context,
                        commandWords);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean isAppStoreInstalled() {
        if (BaseUtils.checkPackageInstalled(context, "com.letv.tvos.appstore")) {
            return true;
        }

        return false;
    }

    /**
     * Every settings phrase in handleCommand ends here. Returns false if startActivity throws, for
     * example when that component is absent.
     */
    public boolean openSettings() {
        try {
            MyLog.d(tag, "open setting..");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.kitking.mbasesetting",
                    "com.kitking.mbasesetting.activity.MainActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
