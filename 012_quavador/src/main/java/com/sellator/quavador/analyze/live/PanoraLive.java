/*
 * Handles voice commands for the com.panora.vision_system live app. Fixed phrases launch the app,
 * next and previous phrases become D-pad key events, and any other phrase is normalized by
 * findChannelId and looked up in the cached channel file. The id found is passed to the app's
 * HomeActivity. The two-argument openByChannelName only logs and delegates to the one-argument
 * form, which holds all the dispatch logic. There is no install branch and no numeric fallback, so
 * a phrase missing from the channel file returns false. The Context constructor is required, since
 * every action reads context.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PanoraLive extends QuavaDorLive {
    private String tag = "PanoraLive";
    private Context context;
    private final String channelFileName = "st_live_tv_channel";
    private String packageName = null;

    /**
     * Leaves context null; the factory's Context overload is the usable constructor.
     */
    public PanoraLive() {

    }

    /**
     * Checks the fixed package, not any value passed to setPackageName.
     */
    @Override
    public boolean hasLiveApp() {
        return BaseUtils.checkPackageInstalled(context, "com.panora.vision_system");
    }

    @Override
    public String getPackageName() {
        return "com.panora.vision_system";
    }

    @Override
    public void nextChannel() {
        MyLog.i(tag, "nextChannel");
    }

    /**
     * Order: open phrases, the explicit 打开电视 refusal, next and previous key presses, then the
     * channel file lookup. The first rule that fires decides the result, and empty input returns
     * false.
     */
    @Override
    public boolean openByChannelName(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        if (s.contains("电视直播") || s.contains("直播频道") || s.equals("我要看电视") || s.equals("我想看电视") || s.contains("央视频道")) {
            openLive();
            return true;
        }

        // Returns false without acting, so this class leaves the phrase unhandled.
        if (s.equals("打开电视")) {
            return false;
        }

        // Next maps to D-pad down and previous to D-pad up, each followed by the channel-changing
        // prompt.
        if (s.contains("下一个") || s.contains("下一台") || s.contains("后一个") || s.contains("后一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (s.contains("上一个") || s.contains("上一台") || s.contains("前一个") || s.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // Only a channel listed in the file is opened; a spoken number is not turned into a
        // channel.
        String id = findChannelId(s);
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        startHomeWithChannel(context, id);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        return true;
    }

    @Override
    public boolean openByChannelNumber(String s) {
        // Returns true without acting; this class does not open channels by number.
        return true;
    }

    /**
     * If the app is missing, the launch intent is null and the start throws; the exception is
     * caught and only logged.
     */
    @Override
    public void openLive() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.panora.vision_system");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(tag, "preChannel");
    }

    /**
     * No-op, because this class always targets the fixed package.
     */
    @Override
    public void setApiPackageName(String packageName) {
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Opens the fixed package's HomeActivity directly and passes the channel id as the
     * channel_name extra. NEW_TASK is needed because the Context may not be an Activity. Failures
     * only print a stack trace.
     */
    private void startHomeWithChannel(Context context, String channelName) {
        try {
            MyLog.i(tag, "Panora live,channel name:" + channelName);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.panora.vision_system", "com.panora.vision_system.activity.HomeActivity"));

            intent.putExtra("channel_name", channelName);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(tag, "top:" + top + ", " + channelName);
        // Delegates to the one-argument form; top is used only for logging.
        return openByChannelName(channelName);
    }

    @Override
    public boolean openByChannelNumber(String top, String numOfLive) {
        // Ignores top and forwards to the one-argument form.
        return this.openByChannelNumber(numOfLive);
    }

    @Override
    public long getDelayTime() {
        // No delay here and no pre-run below, whereas OpenLive returns 1000 and true.
        return 0;
    }

    @Override
    public void liveDataUpdate(boolean status) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {

    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    /**
     * Constructor used by PanoraLiveFactory.createLive(Context).
     */
    public PanoraLive(Context context) {
        this.context = context;
    }

    /**
     * Normalizes the phrase the same way OpenLive does: it strips request and channel words,
     * handles 台 around place names, and maps 央视 or 中央 to CCTV with the numeral as digits. It then
     * upper-cases the key and looks it up. Exceptions and empty results give null.
     */
    private String findChannelId(String voice) {
        if (TextUtils.isEmpty(voice)) {
            return null;
        }

        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = path + channelFileName;

        String newVoice = WordsUtils.deleteSpecialWord(voice, "我想看");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "我要看");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "频道");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "跳转到");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "打开");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "切换到");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "电视台");
        // Example: 切换到湖南卫视台 loses 切换到, and since no listed place name appears, the trailing 台 is
        // dropped too, leaving 湖南卫视.
        if (newVoice.contains("烟台") || newVoice.contains("台州") || newVoice.contains("台山") || newVoice.contains("台北") || newVoice.contains("港台") || newVoice.contains("东台")) {
            if (newVoice.contains("广东")) {
                newVoice = WordsUtils.deleteSpecialWord(newVoice, "台");
            }
        } else {
            newVoice = WordsUtils.deleteSpecialWord(newVoice, "台");
        }

        String xyIndex = newVoice;
        xyIndex = WordsUtils.replaceSpecialWord(xyIndex, "央视", "中央");
        xyIndex = WordsUtils.deleteSpecialWord(xyIndex, "套");

        String chineseNum = null;
        if (xyIndex.contains("中央")) {
            chineseNum = BaseUtils.getChineseNumberString(xyIndex);
            if (!TextUtils.isEmpty(chineseNum)) {
                xyIndex = WordsUtils.replaceSpecialWord(xyIndex, "中央", "CCTV");
                xyIndex = WordsUtils.replaceSpecialWord(xyIndex, chineseNum, String.valueOf(BaseUtils.chineseToNumber(chineseNum)));
            } else {
                xyIndex = WordsUtils.replaceSpecialWord(xyIndex, "中央", "CCTV");
            }
        }

        String value = null;
        try {
            value = lookupChannelId(fileName, xyIndex.toUpperCase());
        } catch (Exception e) {
        }
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Same matching rules as OpenLive. A name:id line matches when the line and its id both
     * contain the key, and a bare line matches when the key contains it. Numeral keys and lines
     * are compared as digits, with '-' removed from lines. Returns the first hit or null.
     */
    private String lookupChannelId(String fileName, String key) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        MyLog.d(tag, "get channnel id, raw: " + key);

        boolean isChinese = false;
        String chinese = null;
        chinese = BaseUtils.getChineseNumberString(key);
        if (!TextUtils.isEmpty(chinese)) {
            // A key made only of a numeral is refused, so a bare number never searches the file.
            if (chinese.length() == key.length()) {
                return null;
            }
            key = BaseUtils.formatToArabicNumber(key);
            isChinese = true;
        }

        try {
            // Reread on each call; a missing or unreadable file falls into the catch and yields
            // null.
            List<String> lines = FileUtils.readLines(new File(fileName), "UTF-8");
            for (int i = 0; i < lines.size(); ++i) {
                String line = lines.get(i);
                if (!TextUtils.isEmpty(line)) {
                    String uc = line.toUpperCase();
                    if (isChinese) {
                        uc = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(uc, "-"));
                    }

                    // Example: key CCTV5 skips the line CCTV5:101 because the id 101 lacks the
                    // key. The line X:CCTV5 returns CCTV5, and a bare line CCTV returns CCTV
                    // because the key contains it.
                    if ((uc.contains(":") && uc.contains(key)) || (!uc.contains(":") && key.contains(uc))) {
                        String ret = line;
                        if (line.contains(":")) {
                            ret = line.substring(line.indexOf(":") + 1);
                        }
                        if (isChinese) {
                            if (!line.contains(":") || WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(ret.toUpperCase()), "-").contains(key)) {
                                return ret;
                            }
                        } else {
                            if (!line.contains(":") || ret.toUpperCase().contains(key)) {
                                return ret;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }
}
