/*
 * Turns spoken Chinese commands into live-TV actions on an external app, whose package name is
 * held in packageName, by calling HuantvController.openLive with a change type and an argument.
 * handleVoiceCommand tries these checks in order: a watch-live command, next and previous phrases,
 * a channel-name lookup, and finally a bare channel number. The name lookup normalizes the text in
 * parseChannelName. It then scans a JSON channel list kept in the app's cache directory, in a
 * subfolder named after packageName. setAutoSwitch refreshes that file on a background thread; it
 * runs once from the constructor and again whenever a lookup finds the file missing.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;
import com.sellator.third.HuantvController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuantvLiveHandler extends BaseLiveAnalyse {

    private String logTag = "HuantvLive";
    /**
     * The file name is joined under a subfolder named after packageName, and the same name is
     * handed to LiveFilesUpdater on each refresh.
     */
    private final String channelInfoFile = "huantv_channel_info";
    private Context context;

    /**
     * This is the default target package; setPackageName replaces it, which changes the launch
     * target, the cache subfolder and the package the updater is given.
     */
    private String packageName = "tv.huan.broadbandbox";

    /**
     * Starts the first background refresh of the channel cache, so lookups made soon after
     * construction may still find no file.
     */
    public HuantvLiveHandler(Context context) {
        this.context = context;
        initChannelInfo();
    }

    /**
     * Joins all lines with their line breaks dropped; on an IOException, such as a missing file,
     * it returns what was read so far, possibly "", and the later JSON parse then fails.
     */
    private String readFile(String filePath) {

        String content = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            String line = null;

            fis = new FileInputStream(filePath);
            // 指定读取文件的编码格式，要和写入的格式一致，以免出现中文乱码
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                content += line;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Returns the first entry of result.channelList, in file order, whose upper-cased text, after
     * deleteSpecialWord passes for "-" and " ", contains the upper-cased query; the entry comes
     * back in its original form, not the normalized one. Returns null when the query counts as all
     * number text, the cache file is missing, the JSON fails to parse, or nothing matches.
     */
    private String findChannelByName(String raw) {
        String findChannel = null;

        String channelNumberStr = BaseUtils.getChineseNumberString(raw);
        boolean numberInChannel = !TextUtils.isEmpty(channelNumberStr);

        // When the query holds number text, both the query and every candidate go through
        // formatToArabicNumber, so both sides are compared in the same number form.
        if (numberInChannel) {
            if (channelNumberStr.length() == raw.length()) {  // 频道全是数字，不支持
                // Returning null here makes handleVoiceCommand fall through to its channel-number
                // path.
                return null;
            } else {
                raw = BaseUtils.formatToArabicNumber(raw);
            }
        }
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        filePath += packageName + File.separator + channelInfoFile;

        boolean fileExist = BaseUtils.checkFileIsExist(filePath);
        // A missing cache only schedules a background refresh; this request still returns null,
        // and only a later call can see the new file.
        if (!fileExist) {
            setAutoSwitch(true);
            return null;
        }

        try {
            String jsonStr = readFile(filePath);
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray channelList = jsonObject.getJSONObject("result").getJSONArray("channelList");
            // Candidates lose "-" and spaces, but the query is only upper-cased. Example: "cctv5"
            // becomes "CCTV5", which an entry "CCTV5+" also contains, so whichever of the two
            // comes first in the list wins.
            raw = raw.toUpperCase();
            for (int i = 0; i < channelList.length(); i++) {
                // An error on one entry skips just that entry; an error reaching
                // result.channelList ends the whole lookup with null.
                try {
                    String channelItem = channelList.get(i).toString();
                    String channelName = channelItem.toUpperCase();
                    channelName = WordsUtils.deleteSpecialWord(channelName, "-");
                    channelName = WordsUtils.deleteSpecialWord(channelName, " ");

                    if (TextUtils.isEmpty(channelName)) {
                        continue;
                    }
                    if (numberInChannel) {
                        channelName = BaseUtils.formatToArabicNumber(channelName);
                    }
                    if (channelName.contains(raw)) {
                        findChannel = channelItem;
                        break;
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
        }
        return findChannel;
    }

    @Override
    public long getTimeout() {
        return 0L;
    }

    @Override
    public void setAutoSwitch(boolean forceRefresh) {
        // Each call starts a new thread and returns at once, so the caller never learns whether
        // the refresh ran or succeeded.
        try {
            // 延迟执行文件更新操作，避免启动时影响
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // context and packageName are read only after this sleep, so a
                        // setPackageName call made within these 500 ms decides which app is
                        // checked and refreshed.
                        Thread.sleep(500);
                        // The refresh is skipped when the target app is not installed, and nothing
                        // retries it until the next call.
                        if (!LiveUtils.isAppInstalled(getContext(HuantvLiveHandler.this), getPackageName(HuantvLiveHandler.this))) {
                            return;
                        }
                        LiveFilesUpdater liveFilesUpdater = new LiveFilesUpdater(getContext(HuantvLiveHandler.this));
                        liveFilesUpdater.setChannel(getPackageName(HuantvLiveHandler.this));
                        liveFilesUpdater.setFileName(channelInfoFile);
                        // run() is called directly, so the update work happens on this background
                        // thread.
                        liveFilesUpdater.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These static accessors let the anonymous Runnable read the handler's current fields through
     * an explicit reference.
     */
    private static Context getContext(HuantvLiveHandler handler) {
        return handler.context;
    }

    private static String getPackageName(HuantvLiveHandler handler) {
        return handler.packageName;
    }

    private void initChannelInfo() {
        setAutoSwitch(false);
    }

    /**
     * The id here is the raw channel-list entry returned by findChannelByName; any exception from
     * the controller is swallowed and reported as false.
     */
    private boolean openChannelById(String channelId) {
        boolean openResult = false;
        try {
            MyLog.i(logTag, "open live,channelId :" + channelId);
            openResult = HuantvController.getInstance(context).openLive("change_type_id", channelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openResult;
    }

    /**
     * Strips request words, then reshapes the rest into a search pattern. Example: "我想看中央五套" loses
     * "我想看" and "套", giving "中央五"; with the number text "五" found and converted to 5, "中央" becomes
     * "CCTV" and the pattern is "CCTV5".
     */
    private String parseChannelName(String raw) {
        if (TextUtils.isEmpty(raw)) return null;

        // remove invalid words
        raw = WordsUtils.deleteSpecialWord(raw, "我想看");
        raw = WordsUtils.deleteSpecialWord(raw, "我要看");
        raw = WordsUtils.deleteSpecialWord(raw, "频道");
        raw = WordsUtils.deleteSpecialWord(raw, "跳转到");
        raw = WordsUtils.deleteSpecialWord(raw, "打开");
        raw = WordsUtils.deleteSpecialWord(raw, "切换到");
        raw = WordsUtils.deleteSpecialWord(raw, "电视台");

        String assumePattern = raw;
        // A stray 台 is removed, except when the text names a place whose name contains 台, such as
        // 烟台 or 台州, where removing it would change the place name.
        boolean append = !(assumePattern.contains("烟台") || assumePattern.contains("台州") || assumePattern.contains("台山")
                || assumePattern.contains("台北") || assumePattern.contains("港台") || assumePattern.contains("东台"));
        if (append) {
            assumePattern = WordsUtils.deleteSpecialWord(assumePattern, "台");
        }
        // 一些特殊字符转换
        assumePattern = WordsUtils.replaceSpecialWord(assumePattern, "央视", "中央");
        assumePattern = WordsUtils.deleteSpecialWord(assumePattern, "套");

        // Even with no number, 中央 becomes CCTV, so a bare 中央 request searches for "CCTV" and takes
        // the first list entry containing it.
        boolean cctv = assumePattern.contains("中央");
        if (cctv) {
            String testNumberString = BaseUtils.getChineseNumberString(assumePattern);
            boolean numberInfo = !TextUtils.isEmpty(testNumberString);
            if (numberInfo) {
                assumePattern = WordsUtils.replaceSpecialWord(assumePattern, "中央", "CCTV");
                assumePattern = WordsUtils.replaceSpecialWord(assumePattern, testNumberString, String.valueOf(BaseUtils.chineseToNumber(testNumberString)));
            } else {
                assumePattern = WordsUtils.replaceSpecialWord(assumePattern, "中央", "CCTV");
            }
        }

        raw = LiveUtils.toChannelCode(assumePattern);
        return findChannelByName(raw);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String top, String command) {
        // Only command drives the action; top is just logged.
        MyLog.d(logTag, "top:" + top + ", " + command);
        return handleVoiceCommand(command);
    }

    @Override
    public void openDefaultLive() {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launch activity; the exception that follows is caught and logged instead of opening
            // anything.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void onChannelChanged(String top) {

    }

    @Override
    public void updateLiveData(LiveDataInfo liveInfo) {

    }

    @Override
    public void setPackageName(String packageName) {
        // The change takes effect on the next launch, lookup or refresh, because each of these
        // builds its path or intent from the field every time.
        this.packageName = packageName;
    }

    public void nextChannel() {
        MyLog.i(logTag, "nextChannel");
        // Uses the "change_type_next" type with "-1" as the argument; the result is not checked.
        HuantvController.getInstance(context).openLive("change_type_next", "-1");
    }

    /**
     * Returns true only when it acted on the command. A name match takes priority over the number
     * path, so text holding both is looked up by name first.
     */
    public boolean handleVoiceCommand(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return false;
        }

        boolean speakContent = false;

        if (LiveUtils.isWatchLiveCommand(raw)) {
            // 打开电视
            openDefaultLive();
            return true;
        } else if (raw.equals("打开电视")) {
            speakContent = false;
        } else if (raw.contains("下一个") || raw.contains("下一台") || raw.contains("下一频道") || raw.contains("下一节目") || raw.contains("后一个") || raw.contains("后一台")) {
            // 下一个频道
            nextChannel();

            // The next and previous branches play the changing cue themselves and return early, so
            // the shared cue at the end is not played twice.
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");

            return true;
        } else if (raw.contains("上一个") || raw.contains("上一台") || raw.contains("上一频道") || raw.contains("上一节目") || raw.contains("前一个") || raw.contains("前一台")) {
            preChannel();

            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");

            return true;
        } else {
            String channelName = parseChannelName(raw);
            if (!TextUtils.isEmpty(channelName)) {
                // 根据频道名查找频道
                openChannelById(channelName);

                speakContent = true;
            } else {

                // Reached only when no list entry matched; any number text in the command is then
                // used as a channel index.
                String raw_channel_number = BaseUtils.getChineseNumberString(raw);

                if (!TextUtils.isEmpty(raw_channel_number)) {
                    // Number text inside an information query is not treated as a channel switch,
                    // and false is returned without the cue.
                    if (LiveUtils.isInfoQuery(raw)) {
                        return false;
                    }
                    // 数字查找频道
                    OpenChannelByNumber(raw_channel_number);
                    speakContent = true;
                }
            }
        }

        // The cue follows a name or number request even when the controller reported failure,
        // because the open results are not checked.
        if (speakContent) {
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        }

        return speakContent;
    }

    /**
     * Converts the number text with chineseToNumber and sends it as a decimal string under
     * "change_type_index"; any exception, in either the conversion or the controller, yields
     * false.
     */
    public boolean OpenChannelByNumber(String numString) {
        boolean openResult = false;
        try {
            int channelNum = BaseUtils.chineseToNumber(numString);
            MyLog.i(logTag, "open live,channelNum :" + channelNum);
            openResult = HuantvController.getInstance(context).openLive("change_type_index", String.valueOf(channelNum));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openResult;
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel");
        // Mirrors nextChannel with "change_type_pre" and the same "-1" argument.
        HuantvController.getInstance(context).openLive("change_type_pre", "-1");
    }
}
