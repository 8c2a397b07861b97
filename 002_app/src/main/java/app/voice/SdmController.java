package app.voice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.device.SystemHelper;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class SdmController {
    private String tag = "SdmController";
    private Context context;
    private String packageName;
    private String keyword;
    private String action;
    private static SdmController instance;
    private boolean homePageEnabled = false;
    private boolean volumeEnabled = false;
    private boolean quietEnabled = false;
    /**
     * Device code from the first getInstance call; it matters only when the desktop package is
     * installed.
     */
    private String code;

    private SdmController(Context context, String code) {
        this.action = "com.haiyin.AI_ACTION";
        this.packageName = "kugou.haiyin.vod.tv";
        this.keyword = "huiaichang";
        this.homePageEnabled = false;
        this.volumeEnabled = false;
        this.quietEnabled = false;
        this.context = context;
        this.code = code;
        if (BaseUtils.checkPackageInstalled(context, "com.huiaichang.sdm.desktop")) {
            this.packageName = "com.huiaichang.sdm.desktop";
            this.action = "com.hhc.huiaichang.AI_ACTION";
            this.homePageEnabled = false;
            this.volumeEnabled = false;
            this.quietEnabled = false;

            if (!TextUtils.isEmpty(code) &&
                    code.equals("080314")){
                this.quietEnabled = true;
                this.volumeEnabled = true;
            }

        }
    }

    /**
     * Only the first call's context and code are used. The constructor checks installed packages
     * once, so later installs don't change the target.
     */
    public static SdmController getInstance(Context context, String code) {
        if (instance == null) {
            instance = new SdmController(context, code);
        }

        return instance;
    }

    /**
     * Gated on volumeEnabled for every action, so open_local, home_page and the mute actions all
     * return false when volume support is off.
     */
    private boolean sendActionBroadcast(Context context, String action) {
        try {
            if (!volumeEnabled) {
                return false;
            }
            MyLog.d(tag, "action:" + action);

            Intent intent = new Intent();
            intent.setPackage(this.packageName);
            intent.setAction(this.action);
            intent.putExtra("uri", "huiaichang://?action=" + action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Not gated by volumeEnabled itself; its caller handleVolumeCommand checks the flag first. The
     * level goes in m0, so 20 gives action=set_volume&m0=20.
     */
    private boolean setVolume(Context context, int volumeIndex) {

        try {

            MyLog.d(tag, "set volume:" + volumeIndex);
            Intent intent = new Intent();
            intent.setPackage(this.packageName);
            intent.setAction(this.action);
            intent.putExtra("uri", "huiaichang://?action=set_volume&m0=" + volumeIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Needs homePageEnabled here and then volumeEnabled inside sendActionBroadcast.
     */
    private boolean goHome(Context context) {
        if (!homePageEnabled) {
            return false;
        }

        try {
            return sendActionBroadcast(this.context, "home_page");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Shows a toast and returns false when the score package is absent; a launch exception is
     * swallowed and also gives false.
     */
    private boolean openPadApp() {
        if (BaseUtils.checkPackageInstalled(context, "com.dynamic.pad")) {
            try {
                return BaseUtils.openAppPure(context, "com.dynamic.pad", null);
            } catch (Exception e) {
            }
        } else {
            WordsUtils.toastShow(context, "设备未安装相关软件");
        }

        return false;
    }

    /**
     * Starts an explicit activity by class name; returns false if startActivity throws, such as
     * when the class is missing.
     */
    private boolean launchComponent(String packageName, String className) {
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks run in order and the first match decides. Text mentioning the microphone is refused,
     * and so is any call whose flags lack bit 6 (0x40): flags 0x40 passes, 0x20 returns false.
     */
    private boolean handleVolumeCommand(String text, long flags) {
        if (!volumeEnabled) {
            return false;
        }

        if (text.contains("麦克风")) {
            return false;
        }
        if ((flags & (0x1 << 6)) == 0) {
            return false;
        }
        // Extremes are tested before plain up/down words, so 音量最大 gives max_volume rather than
        // volume_up.
        if (text.contains("最") && (text.contains("大") || text.contains("高"))) {
            return sendActionBroadcast(this.context, "max_volume");
        } else if (text.contains("最") && (text.contains("小") || text.contains("低"))) {
            if (!quietEnabled) {
                return false;
            }
            return sendActionBroadcast(this.context, "quiet");
        } else if (text.contains("max") || text.contains("loudest")) {
            return sendActionBroadcast(this.context, "max_volume");
        } else if (text.contains("lowest")) {
            if (!quietEnabled) {
                return false;
            }
            return sendActionBroadcast(this.context, "quiet");
        } else if (text.contains("louder")) {
            return sendActionBroadcast(this.context, "volume_up");
        } else if (text.contains("lower")) {
            return sendActionBroadcast(this.context, "volume_down");
        } else if (text.contains("小") || text.contains("低") || text.contains("减")) {
            // 太 reverses the direction. 声音太小 contains 小 and 太, so it sends volume_up, while 声音太大
            // reaches the next branch and sends volume_down.
            if (text.contains("太")) {
                return sendActionBroadcast(this.context, "volume_up");
            }
            return sendActionBroadcast(this.context, "volume_down");
        } else if (text.contains("大") || text.contains("高") || text.contains("加")) {
            if (text.contains("太")) {
                return sendActionBroadcast(this.context, "volume_down");
            }
            return sendActionBroadcast(this.context, "volume_up");
        } else if (text.contains("静音") && (text.contains("取消") || text.contains("关"))) {
            // Cancel-mute must be tested before plain mute, since 取消静音 also contains 静音.
            if (!quietEnabled) {
                return false;
            }
            return sendActionBroadcast(this.context, "recovery");
        } else if (text.contains("静音") || text.contains("silent") || text.equals("安静")) {
            if (!quietEnabled) {
                return false;
            }
            return sendActionBroadcast(this.context, "quiet");
        } else if (text.length() < 6 && text.contains("声音") && (text.contains("关闭") || text.contains("关掉") || text.contains("取消"))) {
            // The length limit keeps only short phrases: 关闭声音 has 4 characters and sends quiet,
            // while longer sentences fall through.
            if (!quietEnabled) {
                return false;
            }
            return sendActionBroadcast(this.context, "quiet");
        } else if (text.length() < 6 && text.contains("声音") && (text.contains("打开") || text.contains("恢复") || text.contains("正常"))) {
            if (!quietEnabled) {
                return false;
            }
            return sendActionBroadcast(this.context, "recovery");
        } else if (text.contains("中") && !text.contains("好声音")) {
            // Text containing 中 is refused unless it contains 好声音, before the settings and number
            // checks run.
            return false;
        } else if (text.contains("设置") && text.contains("打开")) {
            SystemHelper.openSoundSetting(this.context);
            return true;
        } else {
            // Last resort: if BaseUtils finds a Chinese number in the text, its converted value is
            // sent with setVolume.
            String chineseNoString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNoString)) {
                int chineseNumber = BaseUtils.chineseToNumber(chineseNoString);
                return setVolume(this.context, chineseNumber);
            }
        }

        return false;
    }

    /**
     * Bit 6 of flags is checked only for home and volume requests; the other branches ignore
     * flags.
     */
    public boolean handleCommand(String command, long flags) {
        String cmd = command.toLowerCase();

        // Matching uses the lowercased text after deleteSpecialWord with a space; only the last
        // branch compares the unmodified command, for open application.
        cmd = WordsUtils.deleteSpecialWord(cmd, " ");
        if (cmd.contains("主页") || cmd.contains("首页") ||
                cmd.contains("open home") || cmd.equalsIgnoreCase("go home") || cmd.equalsIgnoreCase("launch home")) {
            if ((flags & (0x1 << 6)) == 0) {
                return false;
            }
            return goHome(context);
        } else if (cmd.contains("本地歌曲") || cmd.contains("打开本地")) {
            return sendActionBroadcast(this.context, "open_local");
        } else if (cmd.equals("曲谱") || cmd.equals("动态曲谱") || cmd.equals("打开曲谱") || cmd.equals("打开动态曲谱")
                || cmd.equals("打开乐谱") || cmd.equals("打开动态乐谱") || cmd.equals("打开读谱")) {
            // Score-app phrases must match exactly, so 打开曲谱吧 does not open it.
            return openPadApp();
        } else if (cmd.contains("音量") || cmd.contains("声音") || cmd.startsWith("音乐") || cmd.contains("静音")
                || cmd.contains("大声") || cmd.contains("小声") || cmd.contains("大点声") || cmd.contains("小点声")
                || cmd.contains("volume")) {
            // 音乐 counts only at the start of the text, while the other volume words may appear
            // anywhere.
            return handleVolumeCommand(cmd, flags);
        } else if (cmd.contains("打开蓝牙")) {
            // Each input-source phrase launches a fixed activity of one launcher package through
            // launchComponent.
            return launchComponent("cn.freesinger" +
                            ".launcher",
                    "cn.freesinger" +
                            ".launcher.BTActivity");
        } else if (cmd.contains("打开光纤")) {
            return launchComponent("cn.freesinger" +
                            ".launcher",
                    "cn.freesinger" +
                            ".launcher.SpIfActivity");
        } else if (cmd.contains("打开aux输入")) {
            return launchComponent("cn.freesinger" +
                            ".launcher",
                    "cn.freesinger" +
                            ".launcher.LineInActivity");
        } else if (cmd.contains("打开arc输入")) {
            return launchComponent("cn.freesinger" +
                            ".launcher",
                    "cn.freesinger" +
                            ".launcher.ArcActivity");
        } else if (cmd.endsWith("更多应用") || cmd.endsWith("本地应用") || cmd.endsWith("全部应用") ||
                cmd.equals("打开应用") || command.equalsIgnoreCase("open application")) {
            return BaseUtils.openAppPure(this.context, "cn.freesinger.appmanager", null);
        }

        return false;
    }
}
