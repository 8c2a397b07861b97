/*
 * Turns recognised speech text into actions for a second TV video app, through a command chain
 * much like CIBNVideo's. The catch-all differs: unclaimed text is stripped of request phrases and
 * sent as the name extra of a broadcast scoped to the app's package, not started as an activity.
 * Every searchBy overload ends in handleVoiceCommand on the text argument. launchApp only logs a
 * failure. An instance built without a Context rejects every command.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ChengchengVideo extends QuavaDorVideo {
    private Context context;
    /**
     * Set at declaration because initialize is empty here; setPackageName replaces it and also
     * changes where the search broadcast goes.
     */
    private String packageName = "com.chengchengtv.appsj";
    private String tag = "ChchVideo";

    private void initialize() {
    }

    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showNextEpisodeUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPrevEpisodeUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean hasVideoApp() {
        // Checked through BaseUtils.checkPackageInstalled against the current packageName.
        if (BaseUtils.checkPackageInstalled(this.context, this.packageName)) {
            return true;
        }
        return false;
    }

    @Override
    public void nextVideo() {
        MyLog.i(tag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(tag, "openVideo");
        this.launchApp(this.packageName, true);
    }

    @Override
    public void preVideo() {
        MyLog.i(tag, "preVideo");
    }

    @Override
    public boolean searchByActorName(String name, String text) {
        return this.handleVoiceCommand(this.context, name, text);
    }

    @Override
    public boolean searchByRawName(String name, String rawName) {
        return this.handleVoiceCommand(this.context, name, rawName);
    }

    @Override
    public void setPackageName(String name) {
        this.packageName = name;
    }

    @Override
    public void setApiPackageName(String name) {
    }

    private void launchApp(String packageName, boolean autoPlay) {
        // A missing launcher intent makes addFlags throw inside the try, so an absent app is only
        // logged; unlike CIBNVideo, nothing is spoken.
        try {
            // 获得apK安装后的入口
            Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // 标记一下 告诉系统 要从这开启app了
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // NEW_TASK allows the start from a non-Activity Context; the second flag differs from
            // CIBNVideo, which uses CLEAR_TOP.
            this.context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(this.tag, "open video app fail, no video app installed!");
            return;
        }
    }

    public void showPlayEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public boolean searchByActorName(String actorName) {
        return searchByName(context, actorName);
    }

    @Override
    public boolean searchByRawName(String rawName) {
        return searchByName(context, rawName);
    }

    /**
     * Sends the search as a broadcast with action chengchengtv, limited by setPackage to
     * packageName so only that app's receivers get it.
     */
    private boolean sendSearchBroadcast(Context context, String actorName) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("chengchengtv");
            Bundle bundle = new Bundle();
            bundle.putString("name", actorName);
            intent.putExtras(bundle);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even if it has never
            // run or was force-stopped.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            // true means only that sendBroadcast returned; no receiver confirms the search
            // arrived.
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void openVideo(boolean autoPlay) {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, autoPlay);
    }

    private boolean searchByName(Context context, String rawName) {
        // No actor name is passed, so actor and title searches take the same path.
        return handleVoiceCommand(context, null, rawName);
    }

    /**
     * 处理语音指令的方法
     *
     * @param context    上下文
     * @param actorName  演员名
     * @param videoTitle 视频标题
     * @return 是否已处理该指令
     */
    private boolean handleVoiceCommand(Context context, String actorName, String videoTitle) {
        // Empty text or a null Context returns false. There is no app-name check as in CIBNVideo,
        // so naming the app ends in the search broadcast.
        if (TextUtils.isEmpty(videoTitle) || context == null) {
            return false;
        }

        // "的电影" is removed before "电影" so no stray "的" is left. "打开最新上映的电影" becomes "最新上映", 4
        // characters, and goes on to search. Only an empty leftover or a bare category word opens the app.
        if ((videoTitle.contains("我要看") || videoTitle.contains("我想看") || videoTitle.contains("我要观看")
                || videoTitle.contains("我想观看") || videoTitle.contains("打开"))
                && (videoTitle.contains("动画片") || videoTitle.contains("电视剧")
                || videoTitle.contains("纪录片") || videoTitle.contains("电影"))) {
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我要看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我想看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我要观看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我想观看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "打开");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "的电影");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "电影");

            // Example: "我想看纪录片" strips to "纪录片" and opens the app.
            if (videoTitle.isEmpty() || videoTitle.equals("动画片")
                    || videoTitle.equals("电视剧") || videoTitle.equals("纪录片")) {
                openVideo();
                return true;
            }
        }

        // From here the checks run in order and the first match wins. Text not opened above
        // arrives already stripped of request phrases and 电影.
        if (videoTitle.equals("播放") || videoTitle.equals("开始播放") || videoTitle.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        } else if (videoTitle.equals("暂停") || videoTitle.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        } else if (videoTitle.contains("下一集")) {
            showNextEpisodeUnsupported();
            return true;
        } else if (videoTitle.contains("上一集")) {
            showPrevEpisodeUnsupported();
            return true;
        } else if (videoTitle.equals("退出") || videoTitle.equals("退出播放")) {
            showExitUnsupported();
            return true;
        } else if (videoTitle.equals("重播") || videoTitle.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        } else if ((videoTitle.contains("快进") || videoTitle.contains("快退") || videoTitle.contains("倒退") || videoTitle.contains("后退") || videoTitle.contains("前进") || videoTitle.contains("向前")) && (videoTitle.contains("分") || videoTitle.contains("秒") || videoTitle.contains("小时"))) {
            seekVideo(videoTitle);
            return true;
        } else if (videoTitle.contains("播放第")) {
            // 播放第X集
            int idx_episode = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(videoTitle));
            showPlayEpisodeUnsupported(idx_episode);
            return true;
        } else {
            // Also strips the 我要学/我想学 forms, which are not checked above. For example, "我想学画画"
            // broadcasts "画画", and the broadcast result becomes the handler's result.
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我要观看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我想观看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我要看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我想看");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我要学");
            videoTitle = WordsUtils.deleteSpecialWord(videoTitle, "我想学");

            return sendSearchBroadcast(this.context, videoTitle);
        }
    }

    public ChengchengVideo() {
        initialize();
    }

    public ChengchengVideo(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * 快进快退语音
     *
     * @param text 语音指令
     */
    public boolean seekVideo(String text) {
        // Seconds per unit are 60 for 分 and 1 for 秒, checked in that order; seekType is 1 for 快进
        // and 2 for 快退. Other direction words leave seekType 0, so 后退 or 前进 commands return false.
        int timeScale = 0;
        int seekType = 0;
        if (text.contains("分")) {
            timeScale = 60;
        } else if (text.contains("秒")) {
            timeScale = 1;
        }

        if (text.contains("快进")) {
            seekType = 1;
        } else if (text.contains("快退")) {
            seekType = 2;
        }

        // 两 becomes 二 first so the BaseUtils numeral helpers see 二 in "两分钟".
        text = WordsUtils.replaceSpecialWord(text, "两", "二");

        if (timeScale > 0 && seekType > 0) {
            int timeValue = 0;
            // Example: if the helpers yield 10 for "快进十分钟", timeValue is 600; any product above
            // 3600, such as 200 minutes, is capped at 3600.
            timeValue = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text)) * timeScale; // 相对时间
            if (timeValue > 3600) {
                timeValue = 3600;
            }

            // 到 marks a jump to a position; both branches only show the not-supported toast and
            // still return true.
            if (text.contains("到")) {
                showAbsoluteSeekUnsupported(timeValue);
            } else {
                showRelativeSeekUnsupported(seekType, timeValue);
            }
            return true;
        }

        return false;
    }

    public void showRelativeSeekUnsupported(int seekType, int timeScale) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showAbsoluteSeekUnsupported(int timeValue) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public long getDelayTime() {
        // Returns 3000 here against 0 in CIBNVideo; the caller of getDelayTime decides what the
        // value controls.
        return 3000;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }
}
