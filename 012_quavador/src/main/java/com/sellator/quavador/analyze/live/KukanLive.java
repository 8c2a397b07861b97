/*
 * Turns spoken channel requests into explicit intents for a live TV app. openByChannelName(top,
 * name) first matches fixed phrases for opening the app or stepping channels. Other queries are
 * cleaned in findChannelId and matched by searchChannelIdInFile against a comma-separated channel
 * file; when no line matches and the query holds a numeral, the number is sent instead. Every
 * command goes through sendActionIntent to packageName, so setPackageName redirects later
 * commands, the launch and the install check. Lookups, launches and install checks all read the
 * Context given to the constructor.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class KukanLive extends QuavaDorLive {

    private String logTag = "Kukan";
    private Context context;

    /**
     * Read from the cache directory on every lookup. This class never writes it, so lookups return
     * null until the file exists.
     */
    private final String channelInfoFileName = "hx_channel_info";
    private String packageName = "com.kukantv";

    private String findChannelId(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        String channelInfoPath = context.getCacheDir().getAbsolutePath() + File.separator + channelInfoFileName;
        // Each request phrase and each word for channel or TV station is passed to
        // deleteSpecialWord. 电视台 is handled before the lone 台 below, since removing 台 first would
        // leave 电视 behind.
        name = WordsUtils.deleteSpecialWord(name, "我想看");
        name = WordsUtils.deleteSpecialWord(name, "我要看");
        name = WordsUtils.deleteSpecialWord(name, "频道");
        name = WordsUtils.deleteSpecialWord(name, "跳转到");
        name = WordsUtils.deleteSpecialWord(name, "打开");
        name = WordsUtils.deleteSpecialWord(name, "切换到");
        name = WordsUtils.deleteSpecialWord(name, "电视台");
        // The lone 台 stays when it belongs to a place name such as 烟台 or 台州, unless 广东 is also
        // present. So 浙江卫视台 loses its 台, while 烟台新闻 keeps it.
        if (name.contains("烟台") || name.contains("台州") || name.contains("台山") || name.contains("台北") || name.contains("港台") || name.contains("东台")) {
            if (name.contains("广东")) {
                name = WordsUtils.deleteSpecialWord(name, "台");
            }
        } else {
            name = WordsUtils.deleteSpecialWord(name, "台");
        }
        name = WordsUtils.replaceSpecialWord(name, "央视", "中央");
        name = WordsUtils.deleteSpecialWord(name, "套");
        // After 央视 is folded into 中央 and 套 is dropped, 央视五套 reads 中央五. That becomes CCTV followed
        // by chineseToNumber's value for 五. With no numeral, 中央 is dropped instead. The
        // lowercasing at the search call matches the lowercased file lines.
        if (name.contains("中央")) {
            String cidx = BaseUtils.getChineseNumberString(name);
            if (!TextUtils.isEmpty(cidx)) {
                name = WordsUtils.replaceSpecialWord(name, "中央", "CCTV");
                name = WordsUtils.replaceSpecialWord(name, cidx, String.valueOf(BaseUtils.chineseToNumber(cidx)));

            } else {
                name = WordsUtils.deleteSpecialWord(name, "中央");
            }
        }
        try {
            String cid = searchChannelIdInFile(channelInfoPath, name.toLowerCase());

            return cid;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first field of the first qualifying line in file order. Returns null for empty
     * input, when nothing matches, or when the file cannot be read.
     */
    private String searchChannelIdInFile(String filePath, String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        MyLog.d(logTag, "get channnel id, raw: " + name);
        // A query that is nothing but a Chinese numeral yields null, so openByChannelName can
        // treat it as a channel number. A numeral mixed with other text switches to numeric mode,
        // where both sides go through formatToArabicNumber.
        String chineseNumber = BaseUtils.getChineseNumberString(name);
        boolean formatDigital = false;
        if (!TextUtils.isEmpty(chineseNumber)) {
            if (chineseNumber.length() == name.length()) {
                return null;
            }
            name = BaseUtils.formatToArabicNumber(name);
            formatDigital = true;
        }

        try {
            List<String> cidInfos = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < cidInfos.size(); ++i) {
                String line = cidInfos.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // The whole line is only a coarse filter. Dashes are stripped so that a dashed
                // entry can still contain the dash-free query.
                if (formatDigital && (!BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(line.toLowerCase(), "-")).contains(name))) {
                    continue;
                }
                if (!formatDigital && !line.toLowerCase().contains(name)) {
                    continue;
                }
                // Line format: channel id, short name, ...
                String[] ids = line.split(",");
                if (ids == null || ids.length < 3) {
                    continue;
                }
                // A numeric-mode line wins if its converted, dash-free first field contains the
                // query, or if the query contains the line's short name.
                if (formatDigital) {
                    String useName = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(ids[0].toLowerCase()), "-");
                    String shortname = ids[1].toLowerCase();
                    if (useName.contains(name) || name.contains(shortname)) {
                        return ids[0];
                    }
                    continue;
                }

                // Without numerals, only the first field is compared, lowercased like the query.
                if (ids[0].toLowerCase().contains(name)) {
                    return ids[0];
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true once startActivity returns, and false on any exception, such as no activity in
     * packageName handling the action. NEW_TASK is needed because the stored context need not be
     * an Activity. The flags are distinct bits, so adding them equals OR-ing them.
     */
    private boolean sendActionIntent(Context context, String action, Bundle bundle) {
        try {
            Intent i = new Intent();
            i.setPackage(packageName);
            i.setAction(action);
            i.putExtras(bundle);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean changeChannelByName(Context context, String channelName) {
        try {
            Bundle b = new Bundle();
            b.putString("channel_name", channelName);
            b.putString("from", "Acmevoice");

            return sendActionIntent(context, "com.kukantv.action.CHANGE_CHANNEL_BY_NAME", b);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean changeChannelByNumber(Context context, String channelNumber) {
        try {
            MyLog.d(logTag,"channel " + channelNumber);
            Bundle b = new Bundle();
            b.putString("channel_num", channelNumber);
            b.putString("from", "Acmevoice");

            return sendActionIntent(context, "com.kukantv.action.CHANGE_CHANNEL_BY_NUM", b);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public KukanLive(Context context) {
        this.context = context;
    }

    /**
     * Leaves context null. findChannelId reads it outside its try block, so name lookups on such
     * an instance throw.
     */
    public KukanLive() {}

    @Override
    public boolean hasLiveApp() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

    @Override
    public void setPackageName(String pkg) {
        packageName = pkg;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager pm = context.getPackageManager();
                // getLaunchIntentForPackage returns null for a package with no launch entry. The
                // resulting NullPointerException ends in the empty catch, just like a failed
                // start.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // launch failures are ignored
        }
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle b = new Bundle();
            b.putString("from", "Acmevoice");
            sendActionIntent(context, "com.kukantv.action.CHANGE_CHANNEL_NEXT", b);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle b = new Bundle();
            b.putString("from", "Acmevoice");
            sendActionIntent(context, "com.kukantv.action.CHANGE_CHANNEL_PRE", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: open-app phrases beat everything, next is tested before previous, and only
     * then is the file searched. The top argument is only logged. Returns true whenever a command
     * was chosen, whatever sendActionIntent reported.
     */
    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(logTag, "top:" + top + ", " + channelName);
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        channelName = channelName.toLowerCase();
        if (channelName.contains("电视直播") || channelName.contains("直播频道") || channelName.equals("我要看电视") || channelName.equals("我想看电视") || channelName.equals("看电视") || channelName.contains("央视频道")) {
            openLive();
            return true;
        }

        if (channelName.contains("下一个") || channelName.contains("下一台") || channelName.contains("后一个") || channelName.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (channelName.contains("上一个")  || channelName.contains("上一台") || channelName.contains("前一个") || channelName.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        String channelId = findChannelId(channelName);
        MyLog.d(logTag, "got :" + channelId);
        // Example: 切换到五台 is cleaned to 五, which the search rejects as a bare numeral. The numeral
        // in the original text is then converted and sent by number, unless
        // LiveUtils.hasFilterKeywords refuses the query.
        if (TextUtils.isEmpty(channelId)) {
            String digital = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(digital)) {
                if (LiveUtils.hasFilterKeywords(channelName)) {
                    return false;
                }
                String number = String.valueOf(BaseUtils.chineseToNumber(digital));
                changeChannelByNumber(context, number);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");

                return true;
            }
            return false;
        }

        // Sends the matched line's first field, not the spoken text, as the channel name.
        changeChannelByName(context, channelId);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");

        return true;
    }

    /**
     * Reports success without sending anything. The two-argument overload delegates here, so
     * number requests never reach the app.
     */
    @Override
    public boolean openByChannelNumber(String number) {
        return true;
    }

    @Override
    public boolean openByChannelNumber(String top, String number) {
        return openByChannelNumber(number);
    }

    @Override
    public long getDelayTime() {
        return 1000;
    }

    /**
     * Sends the text unchanged, skipping the phrase checks, cleaning and file lookup of the
     * two-argument overload.
     */
    @Override
    public boolean openByChannelName(String channelName) {
        return changeChannelByName(context, channelName);
    }

    @Override
    public void liveDataUpdate(boolean isWrite) {}

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {}

    @Override
    public void setApiPackageName(String pkg) {}

    @Override
    public boolean needPreRun() {
        return false;
    }
}
