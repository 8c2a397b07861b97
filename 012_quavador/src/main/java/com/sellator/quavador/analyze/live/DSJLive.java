/*
 * Turns recognized voice phrases into commands for a live-TV app, chosen by livePackage, by
 * sending it explicit intents. openByChannelName tries the phrase in a fixed order: install
 * questions, open-app phrases, next and previous keywords, then a channel name, then a spoken
 * number. A channel name is resolved to an id by normalizeChannelName and findChannelId, which
 * search a JSON channel list in the cache directory. Each command is routed by package name to one
 * of three supported packages, and each package gets its own way of starting the intent. The
 * Context constructor must be used, and setPackageName called, before commands can reach any app.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSJLive extends QuavaDorLive {

    private String logTag = "DSJLive";
    /**
     * Null after the no-argument constructor; the intent, speech and package-manager calls below
     * call methods on it directly.
     */
    private Context context;
    /**
     * Decides where every command goes; null until setPackageName, and with a null or empty value
     * the dispatch methods send nothing.
     */
    private String livePackage;
    /**
     * Read from the app's cache directory by findChannelId, which expects a JSON array of groups,
     * each holding a channels array of objects with name and id.
     */
    private final String channelFileName = "dsj_channel_v10.json";

    public DSJLive() {
        livePackage = null;
    }

    public DSJLive(Context context) {
        livePackage = null;
        this.context = context;
    }

    /**
     * Does nothing; channel data is read from the cache file only when findChannelId looks up a
     * name.
     */
    @Override
    public void liveDataUpdate(boolean isForce) {

    }

    /**
     * Depends only on livePackage, so the answer is meaningful only after setPackageName.
     */
    @Override
    public boolean hasLiveApp() {
        if (BaseUtils.checkPackageInstalled(context, livePackage)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    @Override
    public long getDelayTime() {
        return 3000;
    }

    @Override
    public void setPackageName(String liveName) {
        this.livePackage = liveName;
    }

    @Override
    public void setApiPackageName(String apiPackageName) {

    }

    @Override
    public String getPackageName() {
        return livePackage;
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo dataInfo) {

    }

    /**
     * Returns true once a phrase is handled, even when livePackage is empty and the dispatch sends
     * nothing. Returns false for empty input, for a numbered phrase with filter keywords, and when
     * nothing matches. topPackage is only logged; routing uses livePackage. The install check
     * comes first, so a phrase naming the app with a download word is never taken as an open
     * request. Navigation keywords are tested before the channel lookup, so those phrases never
     * read the file.
     */
    @Override
    public boolean openByChannelName(String topPackage, String channelName) {
        MyLog.d(logTag, "top:" + topPackage + ", " + channelName);
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        // Only a spoken status reply is given here; nothing is launched.
        if (channelName.contains("电视家") && (channelName.contains("下载") || channelName.contains("安装"))) {
            announceLiveAppStatus();
            return true;
        }
        // The short forms are compared with equals, so a longer phrase that merely contains them
        // falls through to the channel lookup.
        if (channelName.contains("打开电视家") || channelName.contains("电视直播")
                || channelName.contains("直播频道")
                || channelName.equals("我要看电视") || channelName.equals("我想看电视")
                || channelName.equals("看电视") || channelName.contains("央视频道")) {
            openLive();
            return true;
        }
        // Next-channel keywords; the changing prompt plays after the intent is sent, whatever the
        // dispatch did.
        if (channelName.contains("下一个") || channelName.contains("下一台")
                || channelName.contains("后一个") || channelName.contains("后一台")) {
            switchToNextChannel(context, livePackage);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        // Previous-channel keywords, handled the same way as next.
        if (channelName.contains("上一个") || channelName.contains("上一台")
                || channelName.contains("前一个") || channelName.contains("前一台")) {
            switchToPreChannel(context, livePackage);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        // Null when the phrase is a bare numeral, when the file is missing or unreadable, or when
        // no listed name matches.
        String channelId = normalizeChannelName(channelName);
        if (!TextUtils.isEmpty(channelId)) {
            playChannelByPackage(context, livePackage, channelId);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // Number fallback: the numeral part is extracted, converted by chineseToNumber and
            // sent as a decimal channel-number string.
            String numStr = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(numStr)) {
                // A numbered phrase that contains filter keywords returns false without sending
                // anything.
                if (LiveUtils.hasFilterKeywords(channelName)) {
                    return false;
                }
                int i = BaseUtils.chineseToNumber(numStr);
                changeChannelByPackage(context, livePackage, String.valueOf(i));
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
        return false;
    }

    /**
     * getPackageName() is passed as topPackage only for logging, so routing is the same as the
     * two-argument form.
     */
    @Override
    public boolean openByChannelName(String name) {
        return openByChannelName(getPackageName(), name);
    }

    /**
     * Unlike openByChannelName, this routes by topPackage, not livePackage. It returns true even
     * when topPackage matches none of the three packages and nothing is sent.
     */
    @Override
    public boolean openByChannelNumber(String topPackage, String channelNumber) {
        changeChannelOnPackage(context, topPackage, channelNumber);
        return true;
    }

    @Override
    public boolean openByChannelNumber(String channelNumber) {
        return openByChannelNumber(getPackageName(), channelNumber);
    }

    /**
     * Any exception from the launch-intent lookup or the activity start is answered with a spoken
     * not-found message.
     */
    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive tv");
        try {
            Intent intent;
            String packageName = getPackageName();
            PackageManager packageManager = context.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到电视家软件.");
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    /**
     * Only logs; real switching goes through the keywords in openByChannelName.
     */
    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel tv");
    }

    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel tv");
    }

    /**
     * Checks all three supported packages rather than livePackage, and says the app is already
     * installed if any one of them is present.
     */
    private void announceLiveAppStatus() {
        if (BaseUtils.checkPackageInstalled(context, "com.dianshijia.newlive") || BaseUtils.checkPackageInstalled(context, "com.elinkway.tvlive2") || BaseUtils.checkPackageInstalled(context, "com.dianshijia.dangbei")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装电视家软件，不需要再次下载安装！");
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到电视家软件");
    }

    /**
     * From version code 781 the action is started as an activity and exceptions are swallowed.
     * Below that it is started as a service, a foreground service on API 26 and later, and
     * failures from those calls reach the caller.
     */
    private void sendPreChannelIntentForPackage(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction("com.dianshijia.newlive.player.PreChannel");
        intent.setPackage(packageName);
        intent.putExtra("from", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (BaseUtils.getPackageVersionCode(context, packageName) >= 781) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * From version code 806 the newer action is tried first, and the older one only if starting
     * the newer one threw. Lower versions get only the older action.
     */
    private void startPreChannelByVersion(Context context) {
        int version = BaseUtils.getPackageVersionCode(context, "com.elinkway.tvlive2");
        if (version >= 806) {
            if (!startTvlive2Intent(context, null, null, "com.dianshijia.newlive.player.PreChannel")) {
                startTvlive2Intent(context, null, null, "com.dianshijia.tvlive2.player.PreChannel");
            }
        } else {
            startTvlive2Intent(context, null, null, "com.dianshijia.tvlive2.player.PreChannel");
        }
    }

    /**
     * Same version split as sendPreChannelIntentForPackage, with the next-channel action.
     */
    private void startNextChannelIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction("com.dianshijia.newlive.player.NextChannel");
        intent.setPackage(packageName);
        intent.putExtra("from", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (BaseUtils.getPackageVersionCode(context, packageName) >= 781) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Always starts an activity, with no version check; any exception is only printed.
     */
    private void sendNextChannelIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction("com.dianshijia.newlive.player.NextChannel");
        intent.setPackage(packageName);
        intent.putExtra("from", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same newer-then-older action fallback as startPreChannelByVersion, for next channel.
     */
    private void switchToNextChannelOnTvlive2(Context context) {
        int version = BaseUtils.getPackageVersionCode(context, "com.elinkway.tvlive2");
        if (version >= 806) {
            if (!startTvlive2Intent(context, null, null, "com.dianshijia.newlive.player.NextChannel")) {
                startTvlive2Intent(context, null, null, "com.dianshijia.tvlive2.player.NextChannel");
            }
        } else {
            startTvlive2Intent(context, null, null, "com.dianshijia.tvlive2.player.NextChannel");
        }
    }

    /**
     * Each of the three packages has its own sender; any other non-empty name sends nothing.
     */
    private void switchToNextChannel(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("com.dianshijia.newlive".equals(packageName)) {
                startNextChannelIntent(context, "com.dianshijia.newlive");
            } else if ("com.dianshijia.dangbei".equals(packageName)) {
                sendNextChannelIntent(context, "com.dianshijia.dangbei");
            } else if ("com.elinkway.tvlive2".equals(packageName)) {
                switchToNextChannelOnTvlive2(context);
            }
        }
    }

    /**
     * Activity-only previous-channel sender with no version check, used for the second package in
     * switchToPreChannel.
     */
    private void sendPreChannelIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction("com.dianshijia.newlive.player.PreChannel");
        intent.setPackage(packageName);
        intent.putExtra("from", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a name that is only a Chinese numeral, so bare numbers go on to the number
     * path in openByChannelName. When the name has a numeral, both the query and each listed name
     * go through formatToArabicNumber so they compare in the same form. The first channel in file
     * order whose name, with dashes removed, contains the query wins. A malformed group is
     * skipped. A missing file makes readFileToString return an empty string, the JSONArray
     * constructor then throws, the outer catch takes it, and null is returned.
     */
    private String findChannelId(String channelName) {
        String numStr = BaseUtils.getChineseNumberString(channelName);
        boolean isChinese = !TextUtils.isEmpty(numStr);
        // A numeral string as long as the whole name means the name has nothing but the number.
        if (isChinese && numStr.length() == channelName.length()) {
            return null;
        }
        if (isChinese) {
            channelName = BaseUtils.formatToArabicNumber(channelName);
        }
        // The list is looked up in the cache directory of the given context on each call; it is
        // not held in memory.
        String channelFilePath = context.getCacheDir().getAbsolutePath() + File.separator + channelFileName;
        try {
            String content = readFileToString(channelFilePath);
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    JSONArray channels = object.getJSONArray("channels");
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject channelObj = channels.getJSONObject(j);
                        String name = channelObj.getString("name");
                        name = WordsUtils.deleteSpecialWord(name, "-");
                        if (!TextUtils.isEmpty(name)) {
                            if (isChinese) {
                                name = BaseUtils.formatToArabicNumber(name);
                            }
                            // Substring test, so a query of CCTV1 also matches a listed CCTV13 if
                            // that entry comes first.
                            if (name.contains(channelName)) {
                                return channelObj.getString("id");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        BaseUtils.checkNumString(null);
        return null;
    }

    /**
     * Strips filler words, maps the state-broadcaster forms to CCTV plus a number, then passes the
     * result to findChannelId. Example: if each deleteSpecialWord call removes its word, 我想看央视五套
     * becomes 央视五套, then 中央五套, then 中央五. If chineseToNumber gives 5, it becomes CCTV5.
     */
    private String normalizeChannelName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // 去除干扰前缀
        name = WordsUtils.deleteSpecialWord(name, "我想看");
        name = WordsUtils.deleteSpecialWord(name, "我要看");
        name = WordsUtils.deleteSpecialWord(name, "频道");
        name = WordsUtils.deleteSpecialWord(name, "跳转到");
        name = WordsUtils.deleteSpecialWord(name, "打开");
        name = WordsUtils.deleteSpecialWord(name, "切换到");
        name = WordsUtils.deleteSpecialWord(name, "电视台");
        //特殊处理台的问题
        if (!name.contains("烟台") && !name.contains("台州") && !name.contains("台山")
            && !name.contains("台北") && !name.contains("港台") && !name.contains("东台")) {
            name = WordsUtils.deleteSpecialWord(name, "台");
        }
        // Rewriting 央视 to 中央 lets both spoken forms take the same path below.
        name = WordsUtils.replaceSpecialWord(name, "央视", "中央");
        name = WordsUtils.deleteSpecialWord(name, "套");
        // With a numeral, 中央 becomes CCTV and the numeral becomes digits. Without one, 中央 is
        // dropped and the rest of the name is searched.
        if (name.contains("中央")) {
            String numStr = BaseUtils.getChineseNumberString(name);
            if (!TextUtils.isEmpty(numStr)) {
                int num = BaseUtils.chineseToNumber(numStr);
                name = WordsUtils.replaceSpecialWord(name, "中央", "CCTV");
                name = WordsUtils.replaceSpecialWord(name, numStr, String.valueOf(num));
            } else {
                name = WordsUtils.deleteSpecialWord(name, "中央");
            }
        } else {
            name.contains("CCTV");
        }
        return findChannelId(name);
    }

    /**
     * Same version split as the previous-channel sender, but this catch covers the service starts
     * too, so nothing escapes.
     */
    private void startChangeChannelNumIntent(Context context, String channel, String packageName) {
        try {
            MyLog.i(logTag, packageName + ",channel num:" + channel);
            Intent intent = new Intent();
            intent.setAction("com.dianshijia.newlive.player.ChangeChannel");
            intent.setPackage(packageName);
            intent.putExtra("channel_num", channel);
            intent.putExtra("from", context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (BaseUtils.getPackageVersionCode(context, packageName) >= 781) {
                context.startActivity(intent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity-only channel-number sender, used for the second package.
     */
    private void sendChangeChannelNumIntent(Context context, String channel, String packageName) {
        try {
            MyLog.i(logTag, packageName + ",channel num:" + channel);
            Intent intent = new Intent();
            intent.setAction("com.dianshijia.newlive.player.ChangeChannel");
            intent.setPackage(packageName);
            intent.putExtra("channel_num", channel);
            intent.putExtra("from", context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if startActivity did not throw; callers use false to retry with the older
     * action name. Id and number extras are added only when non-empty, so the next and previous
     * calls, which pass nulls, send only the from extra.
     */
    private boolean startTvlive2Intent(Context context, String channelId, String channelNum, String action) {
        try {
            MyLog.i(logTag, "tvlive2,id:" + channelId + ", num:" + channelNum);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage("com.elinkway.tvlive2");
            if (!TextUtils.isEmpty(channelId)) {
                intent.putExtra("channel_id", channelId);
            }
            if (!TextUtils.isEmpty(channelNum)) {
                intent.putExtra("channel_num", channelNum);
            }
            intent.putExtra("from", context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            MyLog.e(logTag, "open tvlive2 error!");
        }
        return false;
    }

    /**
     * Activity-only play-by-id sender, used for the second package.
     */
    private void sendPlayChannelIdIntent(Context context, String channelId, String packageName) {
        try {
            MyLog.i(logTag, packageName + ",channel Id:" + channelId);
            Intent intent = new Intent();
            intent.setAction("com.dianshijia.newlive.player.PlayChannelId");
            intent.setPackage(packageName);
            intent.putExtra("channel_id", channelId);
            intent.putExtra("from", context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play-by-id with the 781 version split between activity and service start; all exceptions are
     * caught.
     */
    private void startPlayChannelIdIntent(Context context, String channelId, String packageName) {
        try {
            MyLog.i(logTag, packageName + ",channel Id:" + channelId);
            Intent intent = new Intent();
            intent.setAction("com.dianshijia.newlive.player.PlayChannelId");
            intent.setPackage(packageName);
            intent.putExtra("channel_id", channelId);
            intent.putExtra("from", context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (BaseUtils.getPackageVersionCode(context, packageName) >= 781) {
                context.startActivity(intent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Newer-then-older action fallback at version code 806, carrying the channel id.
     */
    private void playChannelById(Context context, String channelId) {
        try {
            int version = BaseUtils.getPackageVersionCode(context, "com.elinkway.tvlive2");
            if (version >= 806) {
                if (!startTvlive2Intent(context, channelId, null, "com.dianshijia.newlive.player.PlayChannelId")) {
                    startTvlive2Intent(context, channelId, null, "com.dianshijia.tvlive2.player.PlayChannelId");
                }
            } else {
                startTvlive2Intent(context, channelId, null, "com.dianshijia.tvlive2.player.PlayChannelId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as playChannelById, carrying a channel number instead of an id.
     */
    private void changeChannelByNumber(Context context, String channelNum) {
        try {
            int version = BaseUtils.getPackageVersionCode(context, "com.elinkway.tvlive2");
            if (version >= 806) {
                if (!startTvlive2Intent(context, null, channelNum, "com.dianshijia.newlive.player.ChangeChannel")) {
                    startTvlive2Intent(context, null, channelNum, "com.dianshijia.tvlive2.player.ChangeChannel");
                }
            } else {
                startTvlive2Intent(context, null, channelNum, "com.dianshijia.tvlive2.player.ChangeChannel");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a channel number by the given package name; the senders match those in
     * changeChannelByPackage.
     */
    private void changeChannelOnPackage(Context context, String packageName, String chnNum) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("com.dianshijia.newlive".equals(packageName)) {
                startChangeChannelNumIntent(context, chnNum, "com.dianshijia.newlive");
            } else if ("com.dianshijia.dangbei".equals(packageName)) {
                sendChangeChannelNumIntent(context, chnNum, "com.dianshijia.dangbei");
            } else if ("com.elinkway.tvlive2".equals(packageName)) {
                changeChannelByNumber(context, chnNum);
            }
        }
    }

    /**
     * Routes a resolved channel id to the sender for livePackage; an empty or unknown name sends
     * nothing.
     */
    private void playChannelByPackage(Context context, String packageName, String channelId) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("com.dianshijia.newlive".equals(packageName)) {
                startPlayChannelIdIntent(context, channelId, "com.dianshijia.newlive");
            } else if ("com.dianshijia.dangbei".equals(packageName)) {
                sendPlayChannelIdIntent(context, channelId, "com.dianshijia.dangbei");
            } else if ("com.elinkway.tvlive2".equals(packageName)) {
                playChannelById(context, channelId);
            }
        }
    }

    private void changeChannelByPackage(Context context, String packageName, String chnNum) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("com.dianshijia.newlive".equals(packageName)) {
                startChangeChannelNumIntent(context, chnNum, "com.dianshijia.newlive");
            } else if ("com.dianshijia.dangbei".equals(packageName)) {
                sendChangeChannelNumIntent(context, chnNum, "com.dianshijia.dangbei");
            } else if ("com.elinkway.tvlive2".equals(packageName)) {
                changeChannelByNumber(context, chnNum);
            }
        }
    }

    /**
     * Routes previous-channel to the sender for the package; any other name sends nothing.
     */
    private void switchToPreChannel(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("com.dianshijia.newlive".equals(packageName)) {
                sendPreChannelIntentForPackage(context, "com.dianshijia.newlive");
            } else if ("com.dianshijia.dangbei".equals(packageName)) {
                sendPreChannelIntent(context, "com.dianshijia.dangbei");
            } else if ("com.elinkway.tvlive2".equals(packageName)) {
                startPreChannelByVersion(context);
            }
        }
    }

    /**
     * Reads as UTF-8 and joins lines with no separator, which keeps JSON valid. On an I/O error
     * the text read so far is returned, an empty string if the file could not be opened.
     */
    private String readFileToString(String filename) {
        String content = "";
        FileInputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(filename);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                content = content + line;
            }
            bufferedReader.close();
            inputStream.close();
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }
}
