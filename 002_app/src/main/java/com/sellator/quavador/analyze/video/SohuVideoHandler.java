package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class SohuVideoHandler extends VideoController {
    private Context context;
    private String logTag = "SohuVideo";

    private String packageName = null;

    private String scheme = "sohu.tv";
    /**
     * Gates launchSohuNavi. Only setPackageName with the lite package sets it to true; nothing in
     * this class sets it back to false.
     */
    private boolean naviEnabled = false;

    boolean enabled = false;
    long delay = 1000L;

    /**
     * Scanned in this order, so the earlier entry wins when a text holds two, e.g. 动漫 over 少儿.
     */
    String[] categories = new String[] {"电视剧", "电影", "动漫", "综艺", "少儿", "精选", "纪录片"};

    public SohuVideoHandler(Context context) {
        this.context = context;
        initPackage();
    }

    /**
     * Returns the first category contained in the text, or null; the caller tests the result with
     * TextUtils.isEmpty, which treats null as empty.
     */
    private String findMatchedCategory(String voiceText) {
        for (String category : categories) {
            if (voiceText.contains(category)) {
                return category;
            }
        }
        return null;
    }

    private void initPackage() {
        packageName = "com.sohuott.tv.vod";
    }

    /**
     * Opens the category's channel through the scheme's home path with navi_name set to the name.
     * Returns false when navigation is off or on any exception, letting the caller fall back to
     * opening the app. A missing handler fails silently; other exceptions are printed.
     */
    private boolean launchSohuNavi(String name) {
        if (!naviEnabled) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(this.packageName);
            intent.setData(Uri.parse(String.format("yt://%s/home?navi_name=%s", scheme, name)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Any failure speaks a generic not-found tip and logs it, whatever isShowErr says. This
     * includes a missing app whose null launch intent makes addFlags throw.
     */
    private void launchVideoApp(String packageName, boolean isShowErr) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent openVideoAppIntent = packageManager.getLaunchIntentForPackage(packageName);
            openVideoAppIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(openVideoAppIntent);
        } catch (Exception e) {
            e.printStackTrace();
            String tip = "抱歉,未找到视频软件";
            WordsUtils.sendAudioTextToSynthesizerService(context, tip);
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Returns true when the text was acted on or a link was sent. Exact-match playback phrases
     * come before the contains checks, so 播放 alone plays while 播放第三集 reaches episode selection.
     * Those branches return true although they only toast.
     */
    private boolean handleVoiceRequest(Context context, String VoiceText) {
        if (TextUtils.isEmpty(VoiceText) || context == null) {
            return false;
        }

        // Text ending with either app name only opens the app.
        if (VoiceText.endsWith("搜狐视频") || VoiceText.endsWith("悦厅TV")) {
            openVideo();
            return true;
        }

        if (VideoUtils.canHandleVideoInPackage(this.context, VoiceText, packageName)) {
            openVideo();
            return true;
        }

        if (VoiceText.equals("播放") || VoiceText.equals("开始播放") || VoiceText.equals("继续播放")) {
            playVideo();
            return true;
        }

        if (VoiceText.equals("暂停") || VoiceText.equals("暂停播放")) {
            pauseVideo();
            return true;
        }

        if (VoiceText.contains("下一集")) {
            nextEpisode();
            return true;
        }

        if (VoiceText.contains("上一集")) {
            previousEpisode();
            return true;
        }

        if (VoiceText.equals("退出") || VoiceText.equals("退出播放")) {
            exitVideo();
            return true;
        }

        if (VoiceText.equals("重播") || VoiceText.equals("重新播放")) {
            replayVideo();
            return true;
        }

        // 处理进度、前进、后退命令
        if ((VoiceText.contains("快进") || VoiceText.contains("快退") || VoiceText.contains("倒退") || VoiceText.contains("后退") || VoiceText.contains("前进") || VoiceText.contains("向前"))
                && (VoiceText.contains("分") || VoiceText.contains("秒") || VoiceText.contains("小时"))) {
            // Needs a direction word and a time unit together, e.g. 快退2分. handleSeek's result is
            // ignored, so the phrase counts as handled even when no duration parses.
            handleSeek(VoiceText);
            return true;
        }

        // 处理选集命令，如"播放第1集"、"播放第十五集"
        if (VoiceText.contains("播放第")) {
            String chineseNumberString = BaseUtils.getChineseNumberString(VoiceText);
            int episodeNumber = BaseUtils.chineseToNumber(chineseNumberString);
            selectEpisode(episodeNumber);
            return true;
        }

        String categoryStr = findMatchedCategory(VoiceText);
        if (!TextUtils.isEmpty(categoryStr)) {
            //创建关键字变量以备使用。
            VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要看");
            VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想看");
            VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要观看");
            VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想观看");
            VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "打开");
            // At most 4 characters left means a bare category request. 我想看电视剧 leaves 电视剧 (3) and
            // 打开少儿频道 leaves 少儿频道 (4); both try channel navigation and fall back to opening the
            // app. Longer text goes on to search.
            if (VoiceText.length() <= 4) {
                if (!launchSohuNavi(categoryStr)) {
                    openVideo();
                }
                return true;
            }
        }

        // The cleaned name goes unencoded into search_txt of a VIEW link limited to the stored
        // package. A missing handler returns false silently; other exceptions are printed and also
        // return false.
        String videoName = VideoUtils.cleanVideoName(VoiceText);
        MyLog.d(logTag, "keyword," + videoName);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(this.packageName);
            Uri uri = Uri.parse("yt://" + scheme + "/search?search_txt=" + videoName);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public long getDelay() {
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
        launchVideoApp(packageName, true);
    }

    @Override
    public void openVideo(boolean isShowErr) {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(packageName, isShowErr);
    }

    @Override
    public boolean handleCommand(String packageName, String VoiceText) {
        return handleVoiceRequest(this.context, VoiceText);
    }

    @Override
    public void setSource(String source) {

    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean active) {
        this.enabled = active;
    }

    /**
     * Other package names leave scheme and naviEnabled as they already are.
     */
    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;

        // 轻量版使用不同的 scheme，并支持频道导航入口
        if (packageName.equals("com.sohuott.tv.lite")) {
            this.scheme = "sohuott.tv";
            this.naviEnabled = true;
        }

    }

    /**
     * Each control method from here on only shows the unsupported-command toast.
     */
    public void pauseVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void playVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void nextEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void previousEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void exitVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void replayVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekBy(int direction, int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Direction is 2 for text containing 退 or backward, else 1; text containing 到 calls seekTo
     * instead of seekBy. A parsed duration of zero or less returns false without acting.
     */
    public boolean handleSeek(String voiceText) {
        int direction = (voiceText.contains("退") || voiceText.contains("backward")) ? 2 : 1; // 1=前进 2=后退
        int durationSeconds = (int) VideoUtils.parseDurationSeconds(voiceText);
        if (durationSeconds > 0) {
            if (voiceText.contains("到") || voiceText.contains("ward to")) {
                seekTo(durationSeconds);
            } else {
                seekBy(direction, durationSeconds);
            }
            return true;
        }
        return false;
    }

    public void seekTo(int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void selectEpisode(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
