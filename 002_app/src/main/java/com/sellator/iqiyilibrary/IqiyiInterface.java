/*
 * Turns recognised speech text into commands for a video app reached through an IqiyiConnection.
 * handleCommand tests the text against Chinese keywords in a fixed order and hands the first match
 * to a helper that builds a VoiceEvent and sends it over the connection. Most helpers go through
 * sendKeyword, while playback, search, seek, episode and grid selection build their own events.
 * One shared instance is obtained with getInstance, and checkConnect must set up the connection
 * before goIqiyi does anything. The volatile connected flag is the shared state: the listener sets
 * it, release clears it, and goIqiyi reads it.
 */
package com.sellator.iqiyilibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.gala.tv.voice.VoiceEvent;
import com.gala.tv.voice.VoiceEventFactory;
import com.sellator.quavador.analyze.video.VideoUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import iqiyiclient.IqiyiConnection;

/**
 * Only one instance exists, because the constructor is private and callers must use getInstance.
 */
public class IqiyiInterface {
    /**
     * connect stores this context; handleCommand passes it to the speech synthesizer when it
     * speaks apology or retry prompts.
     */
    private static Context context;
    private static IqiyiInterface instance;
    /**
     * The listener callbacks write this flag and worker threads started by goIqiyi read it, so it
     * is volatile.
     */
    private volatile boolean connected = false;
    /**
     * openCategory scans these names in array order and uses the first one contained in the
     * command, so order decides ties.
     */
    String[] categories = {"电视剧", "电影", "动漫", "综艺", "少儿", "娱乐", "音乐", "旅游", "纪录片", "搞笑", "教育", "资讯", "财经", "体育", "军事", "片花", "汽车", "时尚", "母婴", "脱口秀", "科技", "最近更新"};
    /**
     * connect registers this listener. onConnected is the only place that sets connected to true.
     */
    IqiyiConnection.ConnectionListener listener = new IqiyiConnection.ConnectionListener() {
        @Override
        public void onConnected() {
            MyLog.d("IqiyiInterface", "onConnected");
            IqiyiInterface.this.connected = true;
        }

        @Override
        public void onDisconnected(int error) {
            MyLog.d("IqiyiInterface", "onDisconnected " + error);
            IqiyiInterface.this.connected = false;
        }
    };
    /**
     * Stays null until connect finds the package installed; resetConnect sets it back to null.
     */
    private IqiyiConnection service = null;
    private String appKey = null;

    /**
     * The first test excludes "超高清" because that word contains "高清". For example, "切换超高清" fails
     * the first test, has no "流畅", and maps to "1080P". "切换720" maps to "高清".
     */
    private void switchQuality(String content) {
        String quality = "高清";
        if ((content.contains("高清") && !content.contains("超高清")) || content.contains("720")) {
            quality = "高清";
        } else if (content.contains("流畅")) {
            quality = "流畅";
        } else if (content.contains("超高清") || content.contains("超清") || content.contains("1080")) {
            quality = "1080P";
        } else if (content.contains("4k") || content.contains("4K")) {
            quality = "4K";
        } else {
            quality = null;
        }
        if (!TextUtils.isEmpty(quality)) {
            sendKeyword(quality);
        }
    }

    /**
     * If the text contains both words, "提高" (raise) wins because it is tested first.
     */
    private void adjustSharpness(String content) {
        String cmd = null;
        if (content.contains("提高")) {
            cmd = "提高清晰度";
        } else if (content.contains("降低")) {
            cmd = "降低清晰度";
        }
        if (!TextUtils.isEmpty(cmd)) {
            sendKeyword(cmd);
        }
    }

    // Maps a recognized voice command to the matching iQIYI voice event.
    private boolean handleCommand(String srcContent) {
        MyLog.d("IqiyiInterface", "iqiyiMainTask");
        // Category shortcut. After the three request verbs are stripped, a remainder under 4
        // characters is treated as a category name. For example, "我要看电影" leaves "电影" (2
        // characters) and opens that category. Longer remainders fall through with srcContent
        // replaced by the stripped text. "动画片" becomes "动漫" because that is the name used in
        // categories.
        if ((srcContent.contains("我要看") || srcContent.contains("我想看") || srcContent.contains("打开")) && (srcContent.contains("动画片") || srcContent.contains("电视剧") || srcContent.contains("纪录片") || srcContent.contains("电影"))) {
            String content = WordsUtils.deleteSpecialWord(srcContent, "我要看");
            String content2 = WordsUtils.deleteSpecialWord(content, "我想看");
            String content3 = WordsUtils.deleteSpecialWord(content2, "打开");
            srcContent = content3;
            if (content3.length() < 4) {
                openCategory(WordsUtils.replaceSpecialWord(content3, "动画片", "动漫"));
                return true;
            }
        }
        // The checks run in order and the first match returns. "全屏播放" is therefore caught before
        // the play check, which uses exact equality so that titles containing "播放" are not
        // swallowed.
        if (srcContent.contains("全屏播放")) {
            fullScreen();
            return true;
        }
        if (srcContent.equals("播放") || srcContent.equals("开始播放") || srcContent.equals("继续播放")) {
            play();
            return true;
        }
        if (srcContent.equals("暂停") || srcContent.equals("暂停播放")) {
            pause();
            return true;
        }
        if (srcContent.contains("下一集")) {
            playNext();
            return true;
        }
        if (srcContent.contains("上一集")) {
            playPrevious();
            return true;
        }
        if (srcContent.equals("退出") || srcContent.equals("退出播放")) {
            exit();
            return true;
        }
        if (srcContent.equals("重播") || srcContent.equals("重新播放")) {
            return true;
        }
        // Grid selection such as "第二行第三个". Row stays 0 when no "行" is spoken. Otherwise the row
        // comes from the deleteSpecialWordAndAfter part and the column from the
        // deleteSpecialWordAndBefore part. If the column cannot be read or the send fails, the
        // user hears "sorry, the current page does not support this". True is returned either way.
        if (srcContent.contains("第") && srcContent.contains("个")) {
            String tmp = srcContent;
            int row = 0;
            if (srcContent.contains("行")) {
                String num = WordsUtils.deleteSpecialWordAndAfter(srcContent, "行");
                String chinese = BaseUtils.getChineseNumberString(num);
                if (!TextUtils.isEmpty(chinese)) {
                    int row2 = BaseUtils.chineseToNumber(chinese);
                    row = row2;
                }
                tmp = WordsUtils.deleteSpecialWordAndBefore(srcContent, "行");
            }
            String chinese2 = BaseUtils.getChineseNumberString(tmp);
            if (!TextUtils.isEmpty(chinese2)) {
                int column = BaseUtils.chineseToNumber(chinese2);
                if (selectPosition(row, column)) {
                    return true;
                }
            }
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }
        // A seek needs both a direction word and a time unit. This is the only branch whose false
        // result reaches the caller.
        if ((srcContent.contains("快进") || srcContent.contains("快退") || srcContent.contains("倒退") || srcContent.contains("后退") || srcContent.contains("前进") || srcContent.contains("向前")) && (srcContent.contains("分") || srcContent.contains("秒") || srcContent.contains("小时"))) {
            return handleSeek(srcContent);
        }
        // "取消收藏" and any other text containing "取消" cancel the favourite; every other text
        // containing "收藏" adds one.
        if (srcContent.contains("收藏")) {
            if (srcContent.contains("取消")) {
                cancelFavorite();
            } else {
                addFavorite();
            }
            return true;
        }
        if (srcContent.contains("切换") && (srcContent.contains("高清") || srcContent.contains("流畅") || srcContent.contains("超高清") || srcContent.contains("超清") || srcContent.contains("720") || srcContent.contains("1080") || srcContent.contains("4k") || srcContent.contains("4K"))) {
            switchQuality(srcContent);
            return true;
        }
        if (srcContent.contains("清晰度") && (srcContent.contains("降低") || srcContent.contains("提高"))) {
            adjustSharpness(srcContent);
            return true;
        }
        if (srcContent.contains("片头片尾")) {
            toggleSkipIntro(srcContent);
            return true;
        }
        if (srcContent.contains("单片循环")) {
            toggleLoop(srcContent);
            return true;
        }
        if (srcContent.contains("播放记录")) {
            playHistory();
            return true;
        }
        // Fallback section. cmd2 is the text with both "want to watch" phrases removed, and it
        // feeds the search, episode and play checks below.
        String cmd = WordsUtils.deleteSpecialWord(srcContent, "我要看");
        String cmd2 = WordsUtils.deleteSpecialWord(cmd, "我想看");
        // Category words, search verbs and "播放" are stripped so that only the title remains for
        // the search. If the send fails, the user is asked to repeat while the app opens.
        if (cmd2.contains("搜索") || cmd2.contains("查找") || cmd2.contains("查询")) {
            String cmd3 = WordsUtils.deleteSpecialWord(cmd2, "电影");
            String cmd4 = WordsUtils.deleteSpecialWord(cmd3, "电视剧");
            String cmd5 = WordsUtils.deleteSpecialWord(cmd4, "查找");
            String cmd6 = WordsUtils.deleteSpecialWord(cmd5, "查询");
            String cmd7 = WordsUtils.deleteSpecialWord(cmd6, "搜索");
            String cmd8 = WordsUtils.deleteSpecialWord(cmd7, "播放");
            if (!openSearch(cmd8)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "正在打开视频软件,请您再说一次");
            }
            return true;
        }
        // When "电视剧" is present, the title comes from the text left by deleteSpecialWordAndAfter
        // on "第". Otherwise the episode is chosen within the current show. For example, if "第三集"
        // parses to 3, the keyword sent is "第3集".
        if (cmd2.contains("第") && cmd2.contains("集")) {
            String cmd9 = BaseUtils.getChineseNumberString(cmd2);
            int episode = BaseUtils.chineseToNumber(cmd9);
            if (cmd2.contains("电视剧")) {
                String cmd10 = WordsUtils.deleteSpecialWord(cmd2, "电视剧");
                String cmd11 = WordsUtils.deleteSpecialWordAndAfter(cmd10, "第");
                playTvSeries(cmd11, episode);
            } else {
                selectEpisode(episode);
            }
            return true;
        }
        if (cmd2.contains("播放最后一集")) {
            playLastEpisode();
            return true;
        }
        boolean result = false;
        // When "电视剧" is present, a number is read from the remaining text; playTvSeries raises
        // values below 1 to 1. Otherwise "电影" is stripped and the remainder is played as a movie.
        // result is set to true whatever the send returns. Text without "播放" becomes a search.
        if (cmd2.contains("播放")) {
            String cmd12 = WordsUtils.deleteSpecialWord(cmd2, "播放");
            if (cmd12.contains("电视剧")) {
                String cmd13 = WordsUtils.deleteSpecialWord(cmd12, "电视剧");
                String cmd14 = BaseUtils.getChineseNumberString(cmd13);
                int episode2 = BaseUtils.chineseToNumber(cmd14);
                playTvSeries(cmd13, episode2);
            } else {
                String cmd15 = WordsUtils.deleteSpecialWord(cmd12, "电影");
                playMovie(cmd15);
            }
            result = true;
        } else {
            result = openSearch(WordsUtils.deleteSpecialWord(cmd2, "播放"));
        }
        // Both outcomes return true. The flag only decides whether the retry prompt is spoken.
        if (!result) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "正在打开视频软件,请您再说一次");
            return true;
        }
        return true;
    }

    /**
     * The episode is clamped so that a missing or zero number plays episode 1. The event carries
     * the keyword, the category "电视剧" and the episode. The send result is returned, or false if
     * anything throws.
     */
    private boolean playTvSeries(String keyword, int episode) {
        if (episode < 1) {
            episode = 1;
        }
        VoiceEventFactory.PlayVoiceEvent event = VoiceEventFactory.c(keyword).i("电视剧").n(episode);
        MyLog.d("IqiyiInterface", "testPlayEvent() event = " + event);
        boolean result = false;
        try {
            result = this.service.send(event);
            MyLog.d("IqiyiInterface", "testPlayEvent() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Created lazily on the first call, inside a lock on the class.
     */
    public static IqiyiInterface getInstance() {
        if (instance == null) {
            synchronized (IqiyiInterface.class) {
                if (instance == null) {
                    instance = new IqiyiInterface();
                }
            }
        }
        return instance;
    }

    /**
     * Same flow as playTvSeries, but with the category "电影" and no episode number.
     */
    private boolean playMovie(String keyword) {
        VoiceEventFactory.PlayVoiceEvent event = VoiceEventFactory.c(keyword).i("电影");
        MyLog.d("IqiyiInterface", "testPlayEvent() event = " + event);
        boolean result = false;
        try {
            result = this.service.send(event);
            MyLog.d("IqiyiInterface", "testPlayEvent() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    private void playHistory() {
        sendKeyword("播放记录");
    }

    /**
     * A Bundle holding the boolean extra set to true is attached to the search event. Any
     * exception, including a null service, yields false, which makes handleCommand speak the retry
     * prompt.
     */
    private boolean openSearch(String keyword) {
        try {
            VoiceEvent event = VoiceEventFactory.f(keyword);
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE", true);
            event.g(bundle);
            MyLog.d("IqiyiInterface", "openSearchPage() event = " + event);
            boolean result = this.service.send(event);
            MyLog.d("IqiyiInterface", "openSearchPage() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void pause() {
        sendKeyword("暂停");
    }

    private void play() {
        sendKeyword("播放");
    }

    private void fullScreen() {
        sendKeyword("全屏播放");
    }

    private void addFavorite() {
        sendKeyword("收藏");
    }

    private void cancelFavorite() {
        sendKeyword("取消收藏");
    }

    private void playLastEpisode() {
        sendKeyword("最后一集");
    }

    /**
     * Returns the send result, but handleCommand ignores it.
     */
    private boolean playNext() {
        try {
            VoiceEvent event = VoiceEventFactory.b();
            MyLog.d("IqiyiInterface", "playNext() event = " + event);
            boolean result = this.service.send(event);
            MyLog.d("IqiyiInterface", "playNext() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean playPrevious() {
        try {
            VoiceEvent event = VoiceEventFactory.e();
            MyLog.d("IqiyiInterface", "playPre() event = " + event);
            boolean result = this.service.send(event);
            MyLog.d("IqiyiInterface", "playPre() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void exit() {
        sendKeyword("退出");
    }

    /**
     * Linear scan for the first category name contained in cmd. If none matches, nothing is sent.
     * For example, "动漫" matches the fourth entry.
     */
    private void openCategory(String cmd) {
        String typeCmd = null;
        int i = 0;
        while (true) {
            if (i >= this.categories.length) {
                break;
            }
            String category = this.categories[i];
            if (!cmd.contains(category)) {
                i++;
            } else {
                typeCmd = category;
                break;
            }
        }
        if (!TextUtils.isEmpty(typeCmd)) {
            sendKeyword(typeCmd);
        }
    }

    /**
     * Common path for most commands. Failures, such as a NullPointerException while service is
     * still null, are caught and only logged, so callers never learn the outcome.
     */
    private void sendKeyword(String keyword) {
        try {
            VoiceEvent event = VoiceEventFactory.a(keyword);
            MyLog.d("IqiyiInterface", "KeywordsEvent event = " + event);
            boolean result = this.service.send(event);
            MyLog.d("IqiyiInterface", "KeywordsEvent result =  " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The offset is signed: handleSeek passes a negative value to move backward.
     */
    private boolean seekOffset(long milliseconds) {
        boolean result = false;
        try {
            VoiceEvent event = VoiceEventFactory.g(milliseconds);
            MyLog.d("IqiyiInterface", "seekOffset() event = " + event);
            result = this.service.send(event);
            MyLog.d("IqiyiInterface", "seekOffset() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    // direction: 1 = forward, 2 = backward; seek amount is capped at one hour.
    private boolean handleSeek(String srcContent) {
        int seconds = 0;
        if (srcContent.contains("分")) {
            seconds = 60;
        } else if (srcContent.contains("秒")) {
            seconds = 1;
        }
        int direction = 0;
        if (srcContent.contains("快进") || srcContent.contains("前进")) {
            direction = 1;
        } else if (srcContent.contains("快退") || srcContent.contains("后退")) {
            direction = 2;
        }
        String srcContent2 = WordsUtils.replaceSpecialWord(srcContent, "两", "二");
        if (seconds > 0 && direction > 0) {
            String value = BaseUtils.getChineseNumberString(srcContent2);
            int value2 = BaseUtils.chineseToNumber(value);
            int seconds2 = value2 * seconds;
            if (seconds2 > 3600) {
                seconds2 = 3600;
            }
            // "到" ("to") means an absolute position, so seekTo is used instead of a relative
            // offset, whatever the direction.
            if (srcContent2.contains("到")) {
                seekTo(seconds2 * 1000);
                return true;
            }
            if (direction == 2) {
                seekOffset(seconds2 * 1000 * (-1));
                return true;
            }
            seekOffset(seconds2 * 1000);
            return true;
        }
        // With no minute or second unit, for example a spoken hour, only the plain fast-forward or
        // rewind keyword is sent. If no direction was found, such as text whose only direction
        // word is "倒退", the method returns false.
        if (direction > 0) {
            if (direction == 2) {
                sendKeyword("快退");
            } else {
                sendKeyword("快进");
            }
            return true;
        }
        return false;
    }

    /**
     * Seeks to an absolute position measured in milliseconds from the start.
     */
    private boolean seekTo(long milliseconds) {
        boolean result = false;
        try {
            VoiceEvent event = VoiceEventFactory.h(milliseconds);
            MyLog.d("IqiyiInterface", "seekTo() event = " + event);
            result = this.service.send(event);
            MyLog.d("IqiyiInterface", "seekTo() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * The number is written as digits, so 12 produces "第12集".
     */
    private void selectEpisode(int num) {
        sendKeyword("第" + num + "集");
    }

    /**
     * line is 0 when the user gave no row. The send result is returned, or false on exception.
     */
    private boolean selectPosition(int line, int column) {
        boolean result = false;
        try {
            VoiceEvent event = VoiceEventFactory.d(line, column);
            MyLog.d("IqiyiInterface", "selectPosition() event = " + event);
            result = this.service.send(event);
            MyLog.d("IqiyiInterface", "selectPosition() result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * "关闭" or "取消" turns skipping the intro and ending off; any other text containing "片头片尾" turns
     * it on.
     */
    private void toggleSkipIntro(String srcContent) {
        if (srcContent.contains("关闭") || srcContent.contains("取消")) {
            sendKeyword("关闭跳过片头片尾");
        } else {
            sendKeyword("开启跳过片头片尾");
        }
    }

    /**
     * The same off/on rule as toggleSkipIntro, applied to single-video looping.
     */
    private void toggleLoop(String srcContent) {
        if (srcContent.contains("关闭") || srcContent.contains("取消")) {
            sendKeyword("关闭单片循环");
        } else {
            sendKeyword("开启单片循环");
        }
    }

    private IqiyiInterface() {
    }

    /**
     * Does nothing while connected. With an existing service, it calls release and then connect
     * again; the listener registered earlier stays in place. Without a service, connect does the
     * full setup.
     */
    public void checkConnect(Context c, String app_key) {
        MyLog.d("IqiyiInterface", "check connect:" + app_key);
        if (!this.connected) {
            if (this.service != null) {
                MyLog.d("IqiyiInterface", "reconnect-----");
                release();
                this.service.connect();
                return;
            }
            MyLog.d("IqiyiInterface", "reinit-----");
            connect(c, app_key);
        }
    }

    /**
     * The context is stored even when the package is not installed. After init, release runs
     * before the listener is registered and connect is called, so any previous link is dropped
     * first.
     */
    private void connect(Context c, String app_key) {
        context = c;
        if (VideoUtils.isPackageInstalled(c, app_key)) {
            IqiyiConnection.init(c, app_key);
            this.appKey = app_key;
            this.service = IqiyiConnection.getInstance();
            if (this.service != null) {
                release();
                this.service.registerListener(this.listener);
                this.service.connect();
            }
        }
    }

    /**
     * Commands are ignored while disconnected. Otherwise handleCommand runs on a new thread, so
     * the caller returns before any event is sent.
     */
    public void goIqiyi(final String cmd, String url) {
        if (isConnect()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IqiyiInterface.this.handleCommand(cmd);
                }
            }).start();
        }
    }

    public boolean isConnect() {
        return this.connected;
    }

    /**
     * Disconnects only while the flag is set, but always clears it. service is kept so that
     * checkConnect can reconnect it.
     */
    public void release() {
        if (this.connected) {
            try {
                if (this.service != null) {
                    this.service.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.connected = false;
    }

    /**
     * Locks on the current connection object, resets IqiyiConnection and nulls service, so the
     * next checkConnect performs a full connect. connected is left as it is; only the listener's
     * onDisconnected changes it here.
     */
    public void resetConnect() {
        MyLog.d("IqiyiInterface", "reset iqiyi connection");
        IqiyiConnection iqiyiConnection = this.service;
        if (iqiyiConnection != null) {
            try {
                synchronized (iqiyiConnection) {
                    this.service.disconnect();
                    IqiyiConnection.reset();
                    this.service = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
