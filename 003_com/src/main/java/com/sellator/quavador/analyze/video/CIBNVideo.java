/*
 * Turns recognised speech text into actions for one TV video app, whose package is set in
 * initialize and can be replaced by setPackageName. Every searchBy overload passes its text to
 * handleVoiceCommand. That method opens the app for app-name or bare-category requests, shows a
 * not-supported toast for playback and seek commands, and otherwise starts the app's search
 * activity. Each path uses the Context from the one-argument constructor, so an instance built
 * without one rejects all text.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class CIBNVideo extends QuavaDorVideo {
    private Context context;
    private String packageName = null;
    private String tag = "CIBNVideo";

    private void initialize() {
        this.packageName = "com.cibn.tv";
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
        // The check goes through BaseUtils.checkPackageInstalled for the current packageName, so a
        // name set by setPackageName is checked in place of the default.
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
        return this.handleVoiceCommand(this.context, text);
    }

    @Override
    public boolean searchByRawName(String name, String rawName) {
        return this.handleVoiceCommand(this.context, rawName);
    }

    @Override
    public void setPackageName(String name) {
        this.packageName = name;
    }

    @Override
    public void setApiPackageName(String name) {
    }

    private void launchApp(String packageName, boolean autoPlay) {
        // getLaunchIntentForPackage returns null when the package has no launcher entry; addFlags
        // then throws inside this try, so a missing app ends in the catch branch, which voices an
        // apology.
        try {
            // 获得apK安装后的入口
            Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // 标记一下 告诉系统 要从这开启app了
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
            // Activity.
            this.context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到CIBN视频.");
            MyLog.d(this.tag, "open video app fail, no video app installed!");
            return;
        }
    }

    public void showPlayEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public boolean searchByActorName(String actorName) {
        return handleVoiceCommand(context, actorName);
    }

    @Override
    public boolean searchByRawName(String rawName) {
        return handleVoiceCommand(context, rawName);
    }


    @Override
    public void openVideo(boolean autoPlay) {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, autoPlay);
    }

    /**
     * 处理语音指令的方法
     *
     * @param context 上下文
     * @param text    语音文本指令
     * @return 是否已处理该指令
     */
    private boolean handleVoiceCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // The first matching branch wins, so text holding any of these four app-name words opens
        // the app even if it also holds a title or a playback command.
        if (text.contains("优酷") || text.contains("cibn") || text.contains("CIBN")
                || text.contains("酷喵影视")) {
            openVideo();
            return true;
        }

        if ((text.contains("我要看") || text.contains("我想看") || text.contains("我要观看") || text.contains("我想观看") || text.contains("打开"))
                && (text.contains("动画片") || text.contains("电视剧") || text.contains("纪录片") || text.contains("电影"))) {
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "打开");
            text = WordsUtils.deleteSpecialWord(text, "电影");

            // Both a request verb and a category word must be present. For example, "我要看电视剧"
            // leaves "电视剧", 3 characters, and opens the app. Four or more characters fall through,
            // already stripped, to the checks below.
            if (text.length() < 4) {
                openVideo();
                return true;
            }
        }

        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        } else if (text.equals("暂停") || text.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        } else if (text.contains("下一集")) {
            showNextEpisodeUnsupported();
            return true;
        } else if (text.contains("上一集")) {
            showPrevEpisodeUnsupported();
            return true;
        } else if (text.equals("退出") || text.equals("退出播放")) {
            showExitUnsupported();
            return true;
        } else if (text.equals("重播") || text.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            seekVideo(text);
            return true;
        } else if (text.contains("播放第")) {
            // 播放第X集
            int idx_episode = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text));
            showPlayEpisodeUnsupported(idx_episode);
            return true;
        } else {
            // Catch-all for text no branch above claimed. The component is built from the current
            // packageName, so a package set through setPackageName must contain this
            // SearchActivity class.
            String targetPackage = this.packageName;
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要学");
            text = WordsUtils.deleteSpecialWord(text, "我想学");
            try {
                // The keyword sent is the uppercased pinyin initials of the remaining text, as
                // returned by WordsUtils.getHanyuPinyinFirstLetter, not the text itself.
                String firstLetter = WordsUtils.getHanyuPinyinFirstLetter(text).toUpperCase();
                MyLog.d(tag, "got keyword:" + text + ", " + firstLetter);
                Intent intent = new Intent();
                intent.setClassName(targetPackage, "com.yunos.tv.yingshi.boutique.bundle.search.SearchActivity");
                intent.setData(Uri.parse("cibntv_yingshi://search?search_type=1&showType=3&keyword=" + firstLetter));
                // NO_HISTORY keeps the search screen off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when the search activity cannot be started, for example when the class is absent
        // from the target package; the text then counts as not handled.
        return false;
    }

    public CIBNVideo() {
        initialize();
    }

    public CIBNVideo(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * 快进快退语音
     *
     * @param text 语音指令
     */
    public boolean seekVideo(String text) {
        // timeScale is seconds per spoken unit, and 分 is tested before 秒, so "一分三十秒" uses 60.
        // seekType is 1 for 快进 and 2 for 快退. If either stays 0, false is returned.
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

        // 两 is replaced by 二 first, so the BaseUtils numeral helpers see 二 in text such as "两分钟".
        text = WordsUtils.replaceSpecialWord(text, "两", "二");

        if (timeScale > 0 && seekType > 0) {
            int timeValue = 0;
            // Example: if the helpers yield 5 for "快进五分钟", timeValue is 300. A value of 90 minutes
            // gives 5400, which is capped to 3600 below.
            timeValue = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text)) * timeScale; // 相对时间
            if (timeValue > 3600) {
                timeValue = 3600;
            }

            // Text containing 到 is taken as a jump to a position rather than a step; both branches
            // only show the not-supported toast.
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
        return 0;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }
}
