/*
 * Turns recognized voice text into command broadcasts, for one authorized customer only. handle
 * checks the static authorized flag set by the constructor, then parseCommand picks a command.
 * Volume phrases go through setVolumeCommand, which picks an action and value and hands them to
 * sendVolumeCommand to retarget microphone requests; all other phrases map straight to a fixed
 * command. Every command ends in sendBroadcastCommand, so true means a broadcast was sent, not
 * that anything reacted.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.device.SystemHelper;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class FyxController {
    private String tag = "FyxController";
    private static FyxController instance;
    private Context context;

    // only enabled for one specific customer id
    private static boolean authorized = false;

    /**
     * Reads the customer id once, when the singleton is first built; the flag is static and
     * nothing resets it to false.
     */
    private FyxController(Context context) {
        this.context = context;
        MyLog.d(tag, "init instance");
        String customer = CustomerController.getInstance(context).getCustomerId();
        if (!TextUtils.isEmpty(customer)) {
            if(customer.equals("080252")) {
                authorized = true;
            }
        }
    }
    private boolean parseCommand(String text) {
        MyLog.d(tag, "raw:" + text);

        // Lower-casing changes only Latin letters, so the English checks that use lower match in
        // any case; the volume check below uses the raw text.
        String lower = text.toLowerCase();
        // Volume words are tested first, so text containing one of them is decided by
        // setVolumeCommand even if it also names another command.
        if (text.contains("音量") || text.contains("声音") || text.startsWith("音乐") || text.contains("静音") || text.contains("大声") || text.contains("小声") || text.contains("大点声") || text.contains("小点声") || text.contains("volume")) {
            return setVolumeCommand(text);
        }
        if (text.contains("混响加")) {
            return sendBroadcastCommand("MIX_INC", "");
        } else if (text.contains("混响减")) {
            return sendBroadcastCommand("MIX_DEC", "");
        } else if (lower.contains("原唱") || lower.contains("原音") || lower.contains("原声")) {
            // Sends "1" only for a turn-off request: no 开, 启用 or 开启, and at least one of 关 or 消.
            // For example "关闭原唱" gives "1", while "打开原唱" and plain "原唱" give "0".
            return sendBroadcastCommand("JMIC_YBC", !lower.contains("开") && !lower.contains("启用") && !lower.contains("开启") && (lower.contains("关") || lower.contains("消")) ? "1" : "0");
        } else if (lower.contains("伴唱") || lower.contains("伴奏") || lower.contains("伴音")) {
            // The reverse rule: "1" unless the text has 关 without any 开 form, so "伴奏" and "打开伴奏"
            // give "1" and "关闭伴奏" gives "0".
            return sendBroadcastCommand("JMIC_YBC", lower.contains("开") || lower.contains("启用") || lower.contains("开启") || !lower.contains("关") ? "1" : "0");
        } else if (lower.startsWith("收藏")) {
            return sendBroadcastCommand("JMIC_FAV", "");
        } else if (lower.startsWith("我") && (lower.endsWith("唱歌") || lower.endsWith("k歌"))) {
            return sendBroadcastCommand("KTV_APP", "");
        } else if (lower.endsWith("看电影")) {
            return sendBroadcastCommand("MOVIE_APP", "");
        } else if (lower.endsWith("看视频") || lower.endsWith("小视频") || lower.endsWith("短视频")) {
            return sendBroadcastCommand("VIDEO_APP", "");
        } else if (lower.endsWith("看电视")) {
            return sendBroadcastCommand("TV_APP", "");
        } else if (lower.endsWith("戏曲") || lower.endsWith("唱戏") || lower.endsWith("听戏")) {
            return sendBroadcastCommand("XIQU_APP", "");
        } else if (lower.endsWith("健身")) {
            return sendBroadcastCommand("KEEP_APP", "");
        } else if (lower.endsWith("学习")) {
            return sendBroadcastCommand("STUDY_APP", "");
        }
        return false;
    }
    public static FyxController getInstance(Context context) {
        if (instance == null) {
            instance = new FyxController(context);
        }
        return instance;
    }
    /**
     * The broadcast sets no target package, so delivery depends on whatever receivers listen for
     * this action; false comes back only if sending throws.
     */
    private boolean sendBroadcastCommand(String cmd, String val) {
        try {
            Intent intent = new Intent();
            intent.setAction("GlobalFyxMsg");
            intent.putExtra("cmd", cmd);
            intent.putExtra("val", val);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Branch order matters. Extremes (最 with 大/高 or 小/低) come first, then English words, then
     * direction words where 太 reverses the step. For example "声音太小" contains 小 and 太 and so raises
     * the volume. Mute phrases are reached only when none of 大, 小, 高, 低, 加 or 减 appears.
     */
    private boolean setVolumeCommand(String text) {
        MyLog.d(tag, "set volume " + text);
        boolean isMic =false;
        if(text.startsWith("麦") || text.startsWith("麦克风") || text.startsWith("话筒")) {
            isMic = true;
        }
        if (text.contains("最") && (text.contains("大") || text.contains("高"))) {
            return sendVolumeCommand("SET_VOLUME", "100", isMic);
        } else if (text.contains("最") && (text.contains("小") || text.contains("低"))) {
            return sendVolumeCommand("SET_VOLUME", "5", isMic);
        } else if (text.contains("max") || text.contains("loudest")) {
            return sendVolumeCommand("SET_VOLUME", "100", isMic);
        } else if (text.contains("lowest")) {
            return sendVolumeCommand("SET_VOLUME", "5", isMic);
        } else if (text.contains("louder")) {
            return sendVolumeCommand("VOL_INC", "", isMic);
        } else if (text.contains("lower")) {
            return sendVolumeCommand("VOL_DEC", "", isMic);
        } else if (text.contains("小") || text.contains("低") || text.contains("减")) {
            if(text.contains("太"))
                return sendVolumeCommand("VOL_INC", "", isMic);
            else
                return sendVolumeCommand("VOL_DEC", "", isMic);
        } else if (text.contains("大") || text.contains("高") || text.contains("加")) {
            if(text.contains("太"))
                return sendVolumeCommand("VOL_DEC", "", isMic);
            else
                return sendVolumeCommand("VOL_INC", "", isMic);
        } else if (text.contains("静音") && (text.contains("取消") || text.contains("关"))){
            return sendVolumeCommand("SET_VOLUME", "15", isMic);
        } else if (text.contains("静音") || text.contains("silent") || text.equals("安静")){
            return sendVolumeCommand("SET_VOLUME", "0", isMic);
        } else if (text.length() < 6 && text.contains("声音") && (text.contains("关闭") || text.contains("关掉") || text.contains("取消"))) {
            return sendVolumeCommand("SET_VOLUME", "0", isMic);
        } else if (text.length() < 6 && text.contains("声音") && (text.contains("打开") || text.contains("恢复") || text.contains("正常"))) {
            return sendVolumeCommand("SET_VOLUME", "15", isMic);
        } else if (text.contains("中") && !text.contains("好声音")) {
            return false;
        } else if (text.contains("设置") && text.contains("打开")) {
            SystemHelper.openSoundSetting(context);
            return true;
        } else {
            // Last resort: a Chinese numeral found in the text is converted and sent as the
            // absolute SET_VOLUME level, with no clamping here.
            String cnNum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(cnNum)) {
                return sendVolumeCommand("SET_VOLUME", String.valueOf(BaseUtils.chineseToNumber(cnNum)), isMic);
            }
        }
        return false;
    }
    /**
     * Only the three volume actions are renamed for the microphone, for example VOL_INC with isMic
     * becomes MIC_INC; any other action passes through unchanged.
     */
    private boolean sendVolumeCommand(String action, String value, boolean isMic) {
        if(action.equals("VOL_INC") && isMic) {
            action = "MIC_INC";
        } else if(action.equals("VOL_DEC") && isMic) {
            action = "MIC_DEC";
        } else if(action.equals("SET_VOLUME") && isMic) {
            action = "SET_MIC_VOLUME";
        }
        return sendBroadcastCommand(action, value);
    }
    /**
     * Unauthorized installs get false without parsing; a null text throws in parseCommand and is
     * caught, also giving false.
     */
    public boolean handle(String text) {
        if(!authorized)
            return false;

        try {
            return parseCommand(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
