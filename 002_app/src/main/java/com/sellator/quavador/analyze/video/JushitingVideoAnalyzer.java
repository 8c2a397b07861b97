/*
 * Maps spoken commands onto one target video app. handleCommand passes the command text to
 * handleVoiceCommand, which tries a fixed chain of checks in order: opening the app by name,
 * jumping to a channel by keyword, playback commands, seeking and episode requests. If none of
 * these match, it sends the cleaned-up text as a search intent. The only playback feedback is a
 * toast, because every play, pause, seek and episode request ends in an "unsupported" toast. The
 * context given to the constructor is used for every launch, and packageName chooses which app
 * each intent goes to.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;

public class JushitingVideoAnalyzer extends VideoController {
    private String logTag = "JushitingVideo";
    /**
     * Set by the constructor through initPackageName, and replaceable through setPackageName. The
     * launch intent, the channel intent and the search intent all go to this package.
     */
    private String packageName = null;

    private Context context;

    private void initPackageName() {
        packageName = "tv.huashi.jetsenx.jetsenfilx.hdtv";
    }

    public JushitingVideoAnalyzer(Context context){
        this.context = context;

        initPackageName();
    }

    boolean enabled = false;
    long delay = 1000;

    /**
     * Order matters, because findKeyword returns the first entry contained in the command. So
     * "我的电影" gives "我的", not "电影". Every entry here has a key in epgIdMap below, so a keyword
     * found here always resolves to an epgId.
     */
    String keywords[] = {
            "我的",
            "全部",
            "搜索",
            "首页",
            "电影",
            "短视频",
            "剧集",
            "电视剧",
            "少儿",
            "儿童",
            "动漫",
            "动画",
    };

    // 频道关键字 -> epgId
    private static final HashMap epgIdMap = new HashMap() {{
        put("我的", "1648");
        put("全部", "1609");
        put("搜索", "1647");
        put("首页", "1604");
        put("电影", "1605");
        put("短视频", "1607");
        put("剧集", "1606");
        put("电视剧", "1606");
        put("少儿", "1734");
        put("儿童", "1734");
        put("动漫", "1734");
        put("动画", "1734");
    }};


    /**
     * Scans keywords in array order using substring matching and returns the matched keyword, or
     * null when none is contained. The command must be non-null; handleVoiceCommand checks this
     * before calling.
     */
    private String findKeyword(String keyword) {
        for (int i = 0; i < keywords.length; i++) {
            if (keyword.contains(keywords[i])) {
                return keywords[i];
            }
        }

        return null;
    }

    /**
     * Looks up the channel id for the keyword and starts the app's channel activity with it. Any
     * exception, such as no activity handling the action, gives false, so the caller can fall back
     * to simply launching the app.
     */
    private boolean openEpgChannel(String keyword) {
        try {
            String epgid = null;
            if(epgIdMap.containsKey(keyword)){
                epgid = (String) epgIdMap.get(keyword);
            }
            MyLog.d(logTag, "epgid," + epgid);
            Intent mIntent = new Intent();
            mIntent.setAction("tv.huashi.jetsenx.jetsenfilx.hdtv.MAIN_CHANNEL");
            mIntent.putExtra("epgId", epgid);
            mIntent.setPackage(packageName);
            mIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * getLaunchIntentForPackage returns null when the package has no launch activity or isn't
     * installed. The addFlags call then throws, and the catch speaks an apology instead of
     * crashing. isGlass does not affect the launch.
     */
    private void openVideoApp(String videoPkg, boolean isGlass){
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(videoPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

        } catch (Exception e){
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,未找到视频软件"
            );

            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * The checks run in order, and the first match returns. A command that ends with the app's
     * spoken name, or names the app, just opens it. Otherwise the chain runs through channel
     * keyword, playback words, seek, episode, and finally search.
     */
    private boolean handleVoiceCommand(Context context, String command) {
        if (TextUtils.isEmpty(command) || context == null) {
            return false;
        }

        if (command.endsWith("橘视厅")) {
            openVideo();
            return true;
        }

        // For example, "我想看电影" matches "电影". After the prefix passes it becomes "电影", whose length
        // is 2, so it is at most 8 and channel 1605 opens. A longer command that contains a
        // keyword keeps its stripped form for every later check.
        String keyword = findKeyword(command);
        if (!TextUtils.isEmpty(keyword)) {
            command = WordsUtils.deleteSpecialWord(command, "我要看");
            command = WordsUtils.deleteSpecialWord(command, "我想看");
            command = WordsUtils.deleteSpecialWord(command, "我要观看");
            command = WordsUtils.deleteSpecialWord(command, "我想观看");
            command = WordsUtils.deleteSpecialWord(command, "打开");

            // 去掉口语前缀后文本较短时，按打开频道处理
            int processedCommandLen = command.length();

            if (processedCommandLen <= 8) {
                boolean bOpenedByEPG = openEpgChannel(keyword);
                if(!bOpenedByEPG){
                    openVideo();
                }
                return true;
            }
        }

        // Only matches app names tied to packageName, so a request for a different video app falls
        // through to the later checks.
        if (VideoAppUtils.isVideoAppNameWithPackage(this.context, command, packageName)) {
            openVideo();
            return true;
        }

        if (command.equals("播放") || command.equals("开始播放") || command.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        }

        if (command.equals("暂停") || command.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        }

        if (command.contains("下一集")) {
            showNextUnsupported();
            return true;
        }

        if (command.contains("上一集")) {
            showPrevUnsupported();
            return true;
        }

        if (command.equals("退出") || command.equals("退出播放")) {
            showExitUnsupported();
            return true;
        }

        if (command.equals("重播") || command.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        }

        // Needs both a direction word and a time unit. "快进" alone reaches the search step instead.
        // The branch reports the command as handled even when seekByVoice finds no positive
        // duration.
        if ((command.contains("快进") ||
                command.contains("快退") ||
                command.contains("倒退") ||
                command.contains("后退") ||
                command.contains("前进") ||
                command.contains("向前")) &&
                (command.contains("分") ||
                        command.contains("秒") ||
                        command.contains("小时")
                )

                ) {
            seekByVoice(command);
            return true;
        }

        // The episode number is the Chinese number string found in the command, converted by
        // BaseUtils. It is passed on only for the toast.
        if (command.contains("播放第")) {
            showEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(command)));
            return true;
        }

        String searchString = command;
        searchString = WordsUtils.deleteSpecialWord(searchString, "我要观看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我想观看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我要看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我想看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我要学");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我想学");

        // Commands that contain a channel keyword and are 8 characters or fewer after stripping
        // have already returned. So these suffix and prefix passes only change longer text, or
        // text with no keyword.
        searchString = WordsUtils.deleteEndWords(searchString, "的电影");
        searchString = WordsUtils.deleteEndWords(searchString, "的电视剧");
        searchString = WordsUtils.deleteEndWords(searchString, "的综艺");

        searchString = WordsUtils.deleteStartWords(searchString, "电影");
        searchString = WordsUtils.deleteStartWords(searchString, "电视剧");


        String cmd = searchString;
        MyLog.d(logTag, "keyword," + cmd);

        // When no activity handles the search action, the method returns false directly. Any other
        // exception is printed and also ends in false.
        try {
            Intent mIntent = new Intent();
            mIntent.setAction("tv.huashi.jetsenx.jetsenfilx.hdtv.VOICE_SEARCH");
            mIntent.putExtra("searchName", cmd);
            mIntent.setPackage(packageName);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }



    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        openVideoApp(packageName, true);
    }

    @Override
    public void openVideo(boolean isGlass) {
        MyLog.d(logTag, "openVideo");
        openVideoApp(packageName, isGlass);
    }


    @Override
    public String getPackageName() {
        return packageName;
    }



    // 暂停
    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 播放
    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 下一集
    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 上一集
    public void showPrevUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 退出播放
    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 重播
    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Reports false regardless of setActive, which only stores the enabled flag.
     */
    @Override
    public boolean isActive(){
        return false;
    }

    /**
     * Replaces the package fixed by initPackageName. Later launches, channel intents and searches
     * go to the new package.
     */
    @Override
    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

    /**
     * No-op, matching isActive() returning false.
     */
    @Override
    public void setSource(String target){
    }

    @Override
    public void setActive(boolean enabled) { this.enabled = enabled; }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Dispatches on the command alone, using the context captured at construction rather than a
     * per-call one.
     */
    @Override
    public boolean handleCommand(String asr, String command) {
        return handleVoiceCommand(context, command);
    }

    public void showSeekByUnsupported(int type, int delta){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * type is 1 for forward and 2 when the text contains "退", which covers 快退, 倒退 and 后退. For
     * example, "快退30秒" gives type 2, and the delta is whatever positive seconds
     * parseDurationSeconds returns. Text with "到" is treated as a seek to a position. A duration
     * of zero or less returns false.
     */
    public boolean seekByVoice(String command){
        int type = 1;
        if(command.contains("退") || command.contains("backward")){
            type = 2;
        }
        int delta = (int) VideoAppUtils.parseDurationSeconds (command);

        if(delta > 0){
            if(command.contains("到") || command.contains("ward to")){
                showSeekToUnsupported(delta);
            }else {
                showSeekByUnsupported(type, delta);
            }
            return true;
        }
        return false;
    }

    public void showSeekToUnsupported(int delta){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int delta){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
