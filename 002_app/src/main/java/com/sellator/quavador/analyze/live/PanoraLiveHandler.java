/*
 * Maps voice text to actions on a fixed Panora vision app. handleVoiceText passes the text to
 * handleText, which opens the app on a watch-live command, declines the exact phrase 打开电视, and
 * steps channels with D-pad presses on next/previous phrases. Any other text goes through
 * matchChannelName and findChannelId against the cache-directory channel file. A found entry is
 * sent as the channel_name extra to the app's HomeActivity, and text that resolves to no entry
 * returns false.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PanoraLiveHandler extends BaseLiveAnalyse {

    private Context context;
    private String logTag = "PanoraLive";
    private final String channelFileName = "st_live_tv_channel";
    private String topPackage = null;

    public PanoraLiveHandler(Context context) {
        this.context = context;
    }


    /**
     * Scans the channel file and returns the text after the first colon of the first matching
     * line, or the whole line when it has no colon. Returns null on empty input, a name made only
     * of a Chinese number, no match, or a read failure.
     */
    private String findChannelId(String channelFilePath, String name) {
        String id = null;
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(channelFilePath)) {
            return null;
        }

        MyLog.d(logTag, "get channnel id, raw: " + name);

        boolean hasNameChinese = false;
        String chineseNumber = BaseUtils.getChineseNumberString(name);
        if (!TextUtils.isEmpty(chineseNumber)) {
            // A name that is nothing but a Chinese numeral is rejected so it cannot match any line
            // merely for containing that digit.
            if (chineseNumber.length() == name.length()) {
                return null;
            }
            hasNameChinese = true;
            name = BaseUtils.formatToArabicNumber(name);
        }

        try {
            List<String> lines = FileUtils.readLines(new File(channelFilePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // The name arrives uppercased, so each line is uppercased too. When the name had
                // Chinese numerals, dashes are removed and digits converted on the line as well.
                String temp = line.toUpperCase();
                if (hasNameChinese) {
                    temp = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(temp, "-"));
                }
                // A colon line needs the name both in the full line and after the colon. For
                // example, "7:XYZ" yields "XYZ" for the name "XYZ". A colon-free line is accepted
                // when the name contains all of it, as "XYZ" inside "XYZ HD".
                if ((temp.contains(":") && temp.contains(name)) || (!temp.contains(":") && name.contains(temp))) {
                    String number = line;
                    if (number.contains(":")) {
                        number = number.substring(number.indexOf(":") + 1);
                    }

                    if (hasNameChinese) {
                        if (!line.contains(":") || WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(number.toUpperCase()), "-").contains(name)) {
                            id = number;
                            break;
                        }
                    } else if (!line.contains(":") || number.toUpperCase().contains(name)) {
                        id = number;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return id;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);

        // Delegates to the public handleText, so the same rules apply whether text comes through
        // the voice interface or a direct call.
        return handleText(text);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void openDefaultLive() {
        try {
            // The package is fixed rather than taken from topPackage. If it is not installed, the
            // launch intent is null and the catch logs that no live app exists.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.panora.vision_system");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void setAutoSwitch(boolean en) {

    }

    @Override
    public boolean isAvailable() {
        // Reports this handler as unavailable in every case, whatever package has been set.
        return false;
    }

    @Override
    public void onChannelChanged(String packageName) {
    }

    @Override
    public void setPackageName(String packageName) {
        topPackage = packageName;
    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {

    }

    /**
     * Starts HomeActivity of the Panora app explicitly, passing the resolved file entry as
     * channel_name. CLEAR_TOP closes activities above an already running HomeActivity in its task.
     */
    private void openPanoraChannel(Context context, String channelName) {
        try {
            MyLog.i(logTag, "Panora live,channel name:" + channelName);
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.panora.vision_system", "com.panora.vision_system.activity.HomeActivity");
            intent.setComponent(cn);
            intent.putExtra("channel_name", channelName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips request and filler words, maps 央视 and 中央 to CCTV with the numeral as digits, converts
     * through toChannelCode, then looks the uppercased result up in the cache file.
     */
    private String matchChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String cacheFilePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String file = cacheFilePath + channelFileName;

        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");

        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");

        // Names containing 台 as part of a place or station skip the 台 removal unless 广东 also
        // appears. Here deleteSpecialWord is used for both 台 and 套.
        if (text.contains("烟台") || text.contains("台州") || text.contains("台山")
                || text.contains("台北") || text.contains("港台") || text.contains("东台")) {
            if (text.contains("广东")) {
                // 广东8台
                text = WordsUtils.deleteSpecialWord(text, "台");
            }
        } else {
            text = WordsUtils.deleteSpecialWord(text, "台");
        }

        text = WordsUtils.replaceSpecialWord(text, "央视", "中央");

        text = WordsUtils.deleteSpecialWord(text, "套");

        // When 中央 carries a Chinese numeral, the numeral is replaced by its chineseToNumber value,
        // so 中央五 becomes CCTV followed by that number.
        if (text.contains("中央")) {
            String cn = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(cn)) {
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
                text = WordsUtils.replaceSpecialWord(text, cn, String.valueOf(BaseUtils.chineseToNumber(cn)));
            } else {
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
            }
        }

        text = LiveUtils.toChannelCode(text);

        String id = null;

        try {
            id = findChannelId(file, text.toUpperCase());
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(id)) {
        } else {
        }

        return id;
    }

    public boolean handleText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // The watch-live command is tested first, so 打开电视 reaches the next branch only when
        // isWatchLiveCommand rejects it.
        if (LiveUtils.isWatchLiveCommand(text)) {
            openDefaultLive();
            return true;
        } else if (text.equals("打开电视")) {
            return false;
        } else if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // There is no number fallback: text that resolves to no file entry returns false.
            String channelName = matchChannelName(text);
            if (TextUtils.isEmpty(channelName)) {
                return false;
            }

            openPanoraChannel(context, channelName);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
    }
}
