/*
 * Handles voice commands for media volume and for opening a home app. handle sends volume phrases
 * to handleVolumeCommand, which maps the wording to a CMD_ code; adjustVolume then applies that
 * code to the music stream through applyStreamAction. Mute and unmute act on AudioManager
 * directly, while step, extreme and absolute changes go as broadcasts to a separate tone package.
 * Home phrases launch the app through a manager service, only when the caller's tm bitmask carries
 * CATEGORY_KTV.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.device.SystemHelper;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class KtvCommandController {
    /**
     * Command codes dispatched by the switch in applyStreamAction; they only need to be distinct.
     */
    private static final int CMD_MUTE = 1;
    private static final int CMD_UNMUTE = 2;
    private static final int CMD_VOL_INC = 3;
    private static final int CMD_VOL_DEC = 4;
    private static final int CMD_VOL_MAX = 5;
    private static final int CMD_VOL_MIN = 6;
    private static final int CMD_VOL_SET = 7;
    /**
     * Flag tested against the tm bitmask passed to handle; 0x40 is bit 6.
     */
    private static final long CATEGORY_KTV = 0x40L;

    private String tag = "LaikeController";
    private static KtvCommandController instance;
    private Context context;

    private KtvCommandController(Context context) {
        this.context = context;
    }
    public static KtvCommandController getInstance(Context context) {

        if (instance == null) {
            instance = new KtvCommandController(context);
        }
        return instance;
    }
    /**
     * Names the target package and activity in extras with intentType 0. startForegroundService is
     * used on API 26 and above, where plain background startService is refused. Returns true
     * whenever the start call does not throw.
     */
    private boolean launchKcktv(Context context) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            Bundle bundle = new Bundle();
            intent.putExtra("packageName", "com.boosoo.kcktv");
            intent.putExtra("className", "com.github.isuperred.activity.MainActivity");
            intent.putExtra("intentType", 0);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Explicit broadcast to the tone package. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that
     * package even in the stopped state, and tm carries the send time in milliseconds. Failures
     * are printed and swallowed, so callers get no signal.
     */
    private void sendVolumeBroadcast(String operate, String val) {
        try {
            Intent intent = new Intent();
            intent.setPackage("rocky.tone");
            intent.setAction("rocky.tone.action.msg");
            intent.putExtra("operate", operate);
            intent.putExtra("val", val);
            intent.putExtra("tm", System.currentTimeMillis());
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Always targets STREAM_MUSIC; volume matters only for CMD_VOL_SET.
     */
    private void adjustVolume(int cmd, final int volume) {
        try {
            applyStreamAction(AudioManager.STREAM_MUSIC, cmd, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void applyStreamAction(final int stream, int cmd, final int volume) {
        final AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        final int maxvol = audioManager.getStreamMaxVolume(stream);
        final int sysvol = audioManager.getStreamVolume(stream);
        switch (cmd) {
            case CMD_MUTE:
                // Runs off the calling thread so the 500 ms sleep after closing the speech view
                // does not block it. The stream is muted only if it is still above 0 at that
                // point, and errors are silently ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WordsUtils.forceCloseAsrView(context);
                            Thread.sleep(500);

                            MyLog.d("AudioCtl", stream +", stream volume:" + audioManager.getStreamVolume(stream));
                            if(audioManager.getStreamVolume(stream)>0)
                                audioManager.setStreamMute(stream, true);
                        } catch (Exception e) {
                        }
                    }
                }).start();
                break;
            case CMD_UNMUTE:
                // Unmutes only when the stream reads 0, so unmute on an audible stream does
                // nothing.
                if(audioManager.getStreamVolume(stream)==0) {
                    MyLog.d("AudioCtl", stream +", stream volume:" + audioManager.getStreamVolume(stream));
                    audioManager.setStreamMute(stream, false);
                }
                break;
            case CMD_VOL_INC:
                sendVolumeBroadcast("MusicVolUp", "");
                break;
            case CMD_VOL_DEC:
                sendVolumeBroadcast("MusicVolDown", "");
                break;
            // Maximum and minimum are sent as the same "MusicVolDown" operation with an absolute
            // value of 100 or 0, the same form CMD_VOL_SET uses for levels.
            case CMD_VOL_MAX:
                sendVolumeBroadcast("MusicVolDown", "100");
                break;
            case CMD_VOL_MIN:
                sendVolumeBroadcast("MusicVolDown", "0");
                break;
            case CMD_VOL_SET:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WordsUtils.forceCloseAsrView(context);
                            Thread.sleep(500);

                            // Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
                            int v = Math.min(Math.max(volume, 0), 100);
                            sendVolumeBroadcast("MusicVolDown", String.valueOf(v));
                        } catch (Exception e) {

                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * Receives the text unchanged from handle. Returns false for microphone phrases; every other
     * input returns true, even when no branch matches and nothing changes.
     */
    private boolean handleVolumeCommand(String lowercaseText) {
        if (lowercaseText.contains("麦克风")  ) {
            return false;
        }
        if (lowercaseText.contains("最") && (lowercaseText.contains("大") || lowercaseText.contains("高"))) {
            adjustVolume(CMD_VOL_MAX, 0);
        } else if (lowercaseText.contains("最") && (lowercaseText.contains("小") || lowercaseText.contains("低"))) {
            adjustVolume(CMD_VOL_MIN, 0);
        } else if (lowercaseText.contains("max") || lowercaseText.contains("loudest")) {
            adjustVolume(CMD_VOL_MAX, 0);
        }  else if (lowercaseText.contains("lowest")) {
            adjustVolume(CMD_VOL_MIN, 0);
        } else if (lowercaseText.contains("louder")) {
            adjustVolume(CMD_VOL_INC, 0);
        } else if (lowercaseText.contains("lower")) {
            adjustVolume(CMD_VOL_DEC, 0);
        }  else if (lowercaseText.contains("小") || lowercaseText.contains("低") || lowercaseText.contains("减")) {
            if(lowercaseText.contains("太"))
                adjustVolume(CMD_VOL_INC, 0);
            else
                adjustVolume(CMD_VOL_DEC, 0);
        } else if (lowercaseText.contains("大") || lowercaseText.contains("高") || lowercaseText.contains("加")) {
            if(lowercaseText.contains("太"))
                adjustVolume(CMD_VOL_DEC, 0);
            else
                adjustVolume(CMD_VOL_INC, 0);
        } else if (lowercaseText.contains("静音") && (lowercaseText.contains("取消") || lowercaseText.contains("关"))){
            adjustVolume(CMD_UNMUTE, 0);
        } else if (lowercaseText.contains("静音") || lowercaseText.contains("silent") || lowercaseText.equals("安静")){
            adjustVolume(CMD_MUTE, 0);
        } else if (lowercaseText.length() < 6 && lowercaseText.contains("声音") && (lowercaseText.contains("关闭") || lowercaseText.contains("关掉") || lowercaseText.contains("取消"))) {
            adjustVolume(CMD_MUTE, 0);
        } else if (lowercaseText.length() < 6 && lowercaseText.contains("声音") && (lowercaseText.contains("打开") || lowercaseText.contains("恢复") || lowercaseText.contains("正常"))) {
            adjustVolume(CMD_UNMUTE, 0);
        } else if (lowercaseText.contains("中") && !lowercaseText.contains("好声音")) {
            adjustVolume(CMD_VOL_SET, 50);
        } else if (lowercaseText.contains("设置") && lowercaseText.contains("打开")) {
            SystemHelper.openSoundSetting(context);
        } else {
            // Fallback: a Chinese numeral in the text becomes an absolute level, clamped later
            // inside the CMD_VOL_SET thread.
            String cnNum = BaseUtils.getChineseNumberString(lowercaseText);
            if (!TextUtils.isEmpty(cnNum)) {
                adjustVolume(CMD_VOL_SET, BaseUtils.chineseToNumber(cnNum));
            }
        }

        return true;
    }
    /**
     * Volume keywords win over home keywords when both appear. Home phrases without the
     * CATEGORY_KTV bit, and all other text, return false.
     */
    public boolean handle(String text, long tm) {
        if(text.contains("音量") || text.contains("声音") || text.contains("静音") || text.contains("大声") || text.contains("小声") || text.contains("volume")) {
            return handleVolumeCommand(text);
        } else if(text.contains("主页") || text.contains("首页") || text.contains("open home") || text.contains("go home") || text.contains("launch home")) {
            if((tm & CATEGORY_KTV)!=0)
                return launchKcktv(context);
        }
        return false;
    }
}
