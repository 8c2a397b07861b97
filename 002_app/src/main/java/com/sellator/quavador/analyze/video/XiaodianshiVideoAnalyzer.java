/*
 * Handles voice text for one TV video app. It opens the app for its own name or for generic video
 * commands, answers playback controls with a not-supported toast, and hands anything else on as a
 * search keyword. The search is not sent to the app directly: it starts a separate manager
 * service, passing the target package, a search activity class chosen by the target's version
 * code, and the keyword. packageName is the only shared state, read by launchApp, the search
 * request and getPackageName.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class XiaodianshiVideoAnalyzer extends VideoController {

    private String logTag = "XiaodianshiVideo";
    private String packageName = null; 
    private Context context;

    boolean enabled = false;
    long delay = 1000;

    public XiaodianshiVideoAnalyzer(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        packageName = "com.xiaodianshi.tv.yst";
    }

    /**
     * getLaunchIntentForPackage returns null for a missing or non-launchable app, and addFlags
     * then throws into the catch. So every failure ends with the spoken not-found notice.
     */
    private void launchApp(String packageName, boolean alternative) {
        try {
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text = "抱歉,未找到视频软件.";
        WordsUtils.sendAudioTextToSynthesizerService(this.context, text);
        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Order matters because the first hit returns. Play, pause, exit and replay need an exact
     * match, so "播放" alone is caught but "播放第三集" goes on to the episode check. Next and previous
     * episode only need to appear somewhere in the text.
     */
    private boolean processVoiceText(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        if (text.contains("云视听小电视")) {
            openVideo();
            return true;
        }

        if (VideoUtils.canHandleVideo(this.context, text)) {
            // 尝试处理通用指令。如果命中了，就直接退出。
            openVideo();
            return true;
        }

        if(text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        }
    
        if(text.equals("暂停") || text.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        }
    
        if(text.contains("下一集")) {
            showNextEpisodeUnsupported();
            return true;
        }
    
        if(text.contains("上一集")) {
            showPreviousEpisodeUnsupported();
            return true;
        }
    
        if(text.equals("退出") || text.equals("退出播放")) {
            showExitUnsupported();
            return true;
        }
    
        if(text.equals("重播") || text.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        }
    
        // A seek needs both a direction word and a time unit, for example "快进30秒". Text with only
        // one of the two falls through to the later checks.
        if((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) &&
            (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            handleSeek(text);
            return true;
        }
    
        // The parsed number only reaches the toast handler.
        if(text.contains("播放第")) {
            showPlayEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text)));
            return true;
        }
    
        String keyWord = text;
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要观看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想观看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要学");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想学");

        // Returns true whenever sendSearchBroadcast returns without throwing, including when it
        // returns false after showing the missing-manager toast.
        try {
            sendSearchBroadcast(this.context, keyWord);
            return true;
        } catch (ActivityNotFoundException e) {
            return false; 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the manager service rather than broadcasting. Returns false when the manager package
     * is missing or an exception occurs, and true after the start call.
     */
    private boolean sendSearchBroadcast(Context context, String keyWord) {
        try {
            if (!VideoUtils.isPackageInstalled(context, "com.sellator.TVManager")) {
                String toastMsg = "抱歉, 暂不支持该指令" + "[需要AI智能管家配合!]";
                WordsUtils.toastShow(this.context, toastMsg);
                return false;
            }
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            Bundle bundle = new Bundle();
            intent.putExtra("packageName", packageName);
            int versionCode = BaseUtils.getPackageVersionCode(context, packageName);
            // Only version codes strictly between 106200 and 107400 use the main.search class. For
            // example, 107000 selects it, while 107400 and 106200 both get the other class.
            if (versionCode > 106200 && versionCode < 107400) {
                intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.main.search.SearchActivity");
            } else {
                intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.search.SearchActivity");                
            }
            intent.putExtra("intentType", 3);
            bundle.putString("bundle_keyword", keyWord); // 搜索关键词
            bundle.putInt("type", 3);
            // putExtras merges the keyword and type into the extras already set on the intent.
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android O, a background caller must use startForegroundService, and the started
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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


    @Override
    public long getDelay() {
        // Zero, regardless of setDelay.
        return 0;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean alternative) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, alternative);
    }

    @Override
    public boolean handleCommand(String source, String text) {
        return processVoiceText(context, text);
    }

    @Override
    public void setSource(String src) {
    }
    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }
    @Override
    public void setActive(boolean active) {
        enabled = active;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // ===== unified unsupported handlers =====
    public void showPauseUnsupported() {
        // Every unsupported handler shows the same toast; their arguments only carry the parsed
        // request.
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showNextEpisodeUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showPreviousEpisodeUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showSeekByOffsetUnsupported(int direction/*1=forward,2=backward*/, int seconds) {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * Any text containing "退" counts as backward (direction 2); all other text counts as forward
     * (direction 1). Text containing "到" is treated as an absolute position. For example, "快进到5分"
     * goes to showSeekToUnsupported, while "后退10秒" goes to the offset handler with direction 2. A
     * duration of zero or less returns false, but processVoiceText reports the command as handled
     * either way.
     */
    public boolean handleSeek(String text) {
        boolean forward = !(text.contains("退") || text.contains("backward"));
        int direction = forward ? 1 : 2;
        int seconds = (int) VideoUtils.parseDurationSeconds(text);
        if (seconds <= 0) {
            return false;
        }
        boolean isAbsolute = text.contains("到") || text.contains("ward to");
        if (isAbsolute) {
            showSeekToUnsupported(seconds);
        } else {
            showSeekByOffsetUnsupported(direction, seconds);
        }
        return true;
    }

    public void showSeekToUnsupported(int seconds) {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    public void showPlayEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }
}
