/*
 * Handles voice commands for live TV by driving an external live-TV app. handleVoiceCommand checks
 * the text in a fixed order: open-app phrases, next or previous channel as D-pad key events, and
 * otherwise a channel name. Channel names are normalised in parseChannelName, for example by
 * dropping filler words and mapping 中央 numbers to CCTV. findChannelName then looks them up in a
 * channel list file in the cache directory. A matched name is sent to the app as an intent extra.
 * Playback methods from LiveSource are no-ops or fixed values.
 */
package com.android.live;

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

/**
 * 直播电视业务控制层代码
 *
 */
public class LiveTvController2 extends LiveSource {
    private String logTag = "PanoraLive";
    // 频道文件名，位于内部存储的cache目录。
    private final String channelFileName = "st_live_tv_channel";

    private Context context = null;
    private String currentChannel = null;


    /**
     * 在频道文件中查找与输入匹配的频道名称。
     *
     * @param channelFileName 频道文件的完整路径。
     * @param inputStr        输入的频道文字串。
     * @return 返回频道名称，如果没有找到对应的频道将返回null。
     *
     *  */
    private String findChannelName(String channelFileName, String inputStr) {
        // Empty input or path returns null before the file is read.
        if (TextUtils.isEmpty(inputStr) || TextUtils.isEmpty(channelFileName)) {
            return null;
        }

        MyLog.d(logTag, "get channnel id, raw: " + inputStr);

        boolean ChineseChannel = false;

        String formattedTVNumber = BaseUtils.getChineseNumberString(inputStr);
        if (!TextUtils.isEmpty(formattedTVNumber)) {
            // When the Chinese-numeral run covers the whole input, the input is numerals only and
            // no lookup is done.
            if (formattedTVNumber.length() == inputStr.length()) {
                return null;
            }
            // Mixed input gets its numerals turned into Arabic digits, and each file line is then
            // normalised the same way so both sides compare in one form.
            inputStr = BaseUtils.formatToArabicNumber(inputStr);
            ChineseChannel = true;
        }
        try {
            List<String> channelFileData = FileUtils.readLines(new File(channelFileName), "UTF-8");
            for (int i = 0; i < channelFileData.size(); i++) {
                String line = channelFileData.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // CCTV1:中央台1套-高清 有额外的频道号码，需要进行过滤。

                String channelName = line.toUpperCase(); // 转换成大写英文。
                if (ChineseChannel) {
                    channelName = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(channelName, "-"));
                }

                // A line with a colon must contain the input; a line without one must itself
                // appear inside the input.
                if ((channelName.contains(":") && channelName.contains(inputStr))
                        || ((channelName.contains(":") == false && inputStr.contains(channelName)))) {
                    // The returned name is the text after the first colon, in the file's original
                    // case.
                    String finalName = line;
                    if (line.contains(":")) {
                        int pos = line.indexOf(":");
                        finalName = line.substring(pos + 1);
                    }
                    if (ChineseChannel) {
                        String validTVName = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(finalName.toUpperCase()), "-");
                        // A line with a colon must also have the input in the name after the
                        // colon, so a hit only in the prefix is skipped; for example, line ABC:XYZ
                        // with input ABC is passed over.
                        if (!line.contains(":") || validTVName.contains(inputStr)) {
                            return finalName;
                        }
                    } else {
                        if (!line.contains(":") || finalName.toUpperCase().contains(inputStr)) {
                            return finalName;
                        }
                    }
                }
            }

        } catch (Exception e) {

        }
        // No match, an unreadable file or any exception while reading all give null.
        return null;
    }

    public LiveTvController2(Context context) {
        this.context = context;
    }

    @Override
    public void setDataSource(String source) {
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel");
    }

    @Override
    public void previousChannel() {
        MyLog.i(logTag, "preChannel");
    }

    @Override
    public void openLiveApp() {
        try {
            // If the app is missing, the resulting exception is caught and only logged.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.panora.vision_system");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void setMuted(boolean mute) {

    }

    @Override
    public void setCurrentChannel(String channel) {
        currentChannel = channel;
    }

    @Override
    public boolean onTopActivity(String top, String query) {
        // The top value is only logged; the decision rests on the query alone.
        MyLog.d(logTag, "top:" + top + ", " + query);
        return handleVoiceCommand(query);
    }

    public boolean handleVoiceCommand(String text) {
        if (TextUtils.isEmpty(text)) return false;

        // Order matters: open-app phrases win, and any text containing a next or previous phrase
        // never reaches the channel lookup.
        if (LiveUtils.isLiveCommand(text)) {
            openLiveApp();
            return true;
        } else if (text.equals("打开电视")) {
            // The exact phrase 打开电视 is declined with false, so the caller can handle it elsewhere.
            return false;
        } else if (text.contains("下一个") || text.contains("下一台")
                || text.contains("后一个") || text.contains("后一台")) {
            // Next channel is sent as a D-pad down key and previous as D-pad up, followed by the
            // changing-channel audio cue.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台")
                || text.contains("前一个") || text.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // Any other text is treated as a channel name; false is returned when no line in the
            // file matches.
            String channelCode = parseChannelName(text);
            if (TextUtils.isEmpty(channelCode)) {
                return false;
            }
            startChannelActivity(context, channelCode);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        }

        return true;
    }

    @Override
    public boolean canHandle(String text) {
        // Claims every text; unsupported input is filtered out later by handleVoiceCommand
        // returning false.
        return true;
    }

    @Override
    public void setLiveInfo(LiveDataInfo ldi) {
    }

    /**
     * 是否安装来直播apk。
     *
     * @return true，表示直播应用已安装。false，否则。
     */
    @Override
    public boolean isLiveAppInstalled() {
        return BaseUtils.checkPackageInstalled(
                context, "com.panora.vision_system"
        );
    }

    /**
     * 启动直播应用并进入指定频道，频道名称通过参数"channel_name"传递。
     *
     * @param command 频道名称。如：CCTV1， CCTV2
     */
    private void startChannelActivity(Context packageContext, String command) {
        try {
            MyLog.i(logTag, "Panora live,channel name:" + command);
            Intent intent = new Intent();
            // An explicit component targets the app's home activity, which receives the channel
            // through the channel_name extra.
            intent.setComponent(new ComponentName("com.panora.vision_system",
                    "com.panora.vision_system.activity.HomeActivity"));
            intent.putExtra("channel_name", command);
            // NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP brings an
            // existing instance forward instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            packageContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析语音输入的频道名称，在频道文件中查找对应的频道。
     *
     * @param text 电视台播放用户语音使用名字。
     *
     * @return 返回频道文件中匹配的频道名称，未找到返回null。
     * */
    private String parseChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;

        // 使用内部存储目录
        String channelFile = filePath + channelFileName;

        // Filler phrases are stripped first, so 我想看湖南卫视 becomes 湖南卫视.
        String tmpChannelName = text;
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "我想看");
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "我要看");
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "频道");
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "跳转到");
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "打开");
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "切换到");
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "电视台");

        // Place names that contain 台 keep that character; it is stripped only when 广东 is also
        // present or no such place name appears.
        if (tmpChannelName.contains("烟台")
                || tmpChannelName.contains("台州")
                || tmpChannelName.contains("台山")
                || tmpChannelName.contains("台北")
                || tmpChannelName.contains("港台")
                || tmpChannelName.contains("东台")) {

            if (tmpChannelName.contains("广东")) {
                tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "台");
            }
        } else {
            tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "台");
        }

        // 央视 is mapped to 中央, and 套 is dropped so 中央十四套 and 中央十四 look the same.
        tmpChannelName = WordsUtils.replaceSpecialWord(tmpChannelName, "央视", "中央");    //央视换成中央，
        tmpChannelName = WordsUtils.deleteSpecialWord(tmpChannelName, "套");                //，“套”字删除

        // 中央 becomes CCTV, and a Chinese numeral run is replaced by its Arabic value from
        // chineseToNumber, so 中央十四 turns into CCTV14 when that value is 14.
        if (tmpChannelName.contains("中央")) {
            String cctvNumber = BaseUtils.getChineseNumberString(tmpChannelName);
            if (TextUtils.isEmpty(cctvNumber) == false) {
                String strCCTV = String.valueOf(BaseUtils.chineseToNumber(cctvNumber)); // 中央一台，中央十四套，
                tmpChannelName = WordsUtils.replaceSpecialWord(tmpChannelName, "中央", "CCTV");
                tmpChannelName = WordsUtils.replaceSpecialWord(tmpChannelName, cctvNumber, strCCTV);
            } else {
                tmpChannelName = WordsUtils.replaceSpecialWord(tmpChannelName, "中央", "CCTV");
            }
        }

        String finalName = null;
        try {
            // The cleaned text is upper-cased to match the upper-cased file lines in
            // findChannelName.
            finalName = findChannelName(channelFile, tmpChannelName.toUpperCase());
        } catch (Exception e) {
        }

        return finalName;
    }

}
