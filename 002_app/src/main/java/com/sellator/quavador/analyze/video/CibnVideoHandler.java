/*
 * Maps a recognized voice phrase to an action for one video app, whose package is set in the
 * constructor and can be replaced through setPackageName. handleCommand passes the phrase to
 * handleVoiceCommand, which tests a fixed chain of keyword rules in order. App-name phrases launch
 * the app, and playback phrases each show the same not-supported toast. Seek phrases go through
 * handleSeek, and any other text becomes a search inside the app. The launch and search paths read
 * packageName when they run, so a replaced package takes effect from then on.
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

public class CibnVideoHandler extends VideoController {

    /**
     * The constructor stores this as given; it is used for the package lookup, launching, spoken
     * feedback and every toast.
     */
    private Context context;
    private String logTag = "CIBNVideo";
    private String packageName = null;
    boolean forceOpen = false;
    long delayMillis = 1000;

    public CibnVideoHandler(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.cibn.tv";
    }

    /**
     * If the package has no launch intent, the lookup gives null and addFlags throws. The catch
     * then speaks the apology and logs it, so a launch failure never reaches the caller.
     */
    private void launchApp(String packageName, boolean force) {
        try {
            Intent launchIntent =context.getPackageManager().getLaunchIntentForPackage(packageName);
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            // CLEAR_TOP brings an existing instance of the launcher activity forward instead of
            // stacking a copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到CIBN视频.");
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }
    /**
     * Returns true when a rule matched and was acted on. Returns false for an empty phrase, a null
     * context, or a search launch that threw. The first matching rule wins, so a phrase containing
     * any of the brand literals opens the app even if it also asks for an episode.
     */
    private boolean handleVoiceCommand(Context context, String voice) {
        if (!TextUtils.isEmpty(voice) && context != null) {
            // These brand substrings are tested before the shared app-name check, so they open
            // this app directly.
            if (voice.contains("优酷") || voice.contains("cibn") || voice.contains("CIBN") || voice.contains("酷喵影视")) {
                openVideo();
                return true;
            } else if (VideoAppUtils.isVideoAppName(this.context, voice)) {
                openVideo();
                return true;
            } else if (voice.equals("播放") || voice.equals("开始播放") || voice.equals("继续播放")) {
                showPlayUnsupported();//恢复
                return true;
            } else if (voice.equals("暂停") || voice.equals("暂停播放") ) {
                showPauseUnsupported();//暂停
                return true;
            } else if (voice.contains("下一集")) {
                showNextUnsupported();//下一集
                return true;
            } else if (voice.contains("上一集")) {
                showPrevUnsupported();//上一集
                return true;
            } else if (voice.equals("退出") || voice.equals("退出播放") ) {
                showExitUnsupported();//退出
                return true;
            } else if (voice.equals("重播") || voice.equals("重新播放") ) {
                showReplayUnsupported();//重播
                return true;
            } else if ((voice.contains("快进") || voice.contains("快退") || voice.contains("倒退") || voice.contains("后退") || voice.contains("前进") || voice.contains("向前"))
                    && (voice.contains("分") || voice.contains("秒") || voice.contains("小时"))) {
                handleSeek(voice);
                return true;
            } else if (voice.contains("播放第")) {
                // The numeral substring is extracted and converted to an int. The result is only
                // reported as unsupported.
                showEpisode(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(voice)));
                return true;
            } else {
                // The request prefixes are stripped one after another so that only the title text
                // is left, e.g. "我想看" is removed before pinyin conversion.
                voice = WordsUtils.deleteSpecialWord(voice, "我要观看");
                voice = WordsUtils.deleteSpecialWord(voice, "我想观看");
                voice = WordsUtils.deleteSpecialWord(voice, "我要看");
                voice = WordsUtils.deleteSpecialWord(voice, "我想看");
                voice = WordsUtils.deleteSpecialWord(voice, "我要学");
                voice = WordsUtils.deleteSpecialWord(voice, "我想学");
                String pkgName = packageName;
                try {
                    // The search keyword is the upper-cased first-letter pinyin of the title, not
                    // the Chinese text. It is appended to the URI without encoding.
                    String pinyin = WordsUtils.getHanyuPinyinFirstLetter(voice).toUpperCase();
                    MyLog.d(logTag, "got keyword:" + voice + ", " + pinyin);
                    Intent intent = new Intent();
                    intent.setClassName(pkgName, "com.yunos.tv.yingshi.boutique.bundle.search.SearchActivity");
                    intent.setData(Uri.parse("cibntv_yingshi://search?search_type=1&showType=3&keyword=" + pinyin));
                    // NO_HISTORY keeps the search screen off the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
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
        launchApp(packageName, true);
    }
    @Override
    public void openVideo(boolean force) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, force);
    }

    @Override
    public boolean handleCommand(String appnameString, String cmd) {
        return handleVoiceCommand(context, cmd);
    }

    @Override
    public void setSource(String voice) {}

    @Override
    public void setDelay(long millis) {
        this.delayMillis = millis;
    }

    @Override
    public void setActive(boolean forceOpen) {
        this.forceOpen = forceOpen;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 播放
     */
    public void showPlayUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 暂停
     */
    public void showPauseUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 下一集
     */
    public void showNextUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 上一集
     */
    public void showPrevUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 退出
     */
    public void showExitUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 重播
     */
    public void showReplayUnsupported() {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 快进快退
     */
    public void showSeekByUnsupported(int type, int seconds) {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * Direction is 2 when the phrase contains "退" or "backward", otherwise 1. So "后退十秒" and "快退十秒"
     * seek back, while "前进十秒" seeks forward. Returns false, showing nothing, when the parsed
     * duration is zero or less. A phrase with "到" or "ward to" is treated as an absolute position
     * rather than a relative jump.
     */
    public boolean handleSeek(String voice) {
        int seekType = voice.contains("退") || voice.contains("backward") ? 2 : 1;
        int duration = (int)VideoAppUtils.parseDurationSeconds(voice);
        if (duration > 0) {
            if (voice.contains("到") || voice.contains("ward to")) {
                showSeekToUnsupported(duration);
            } else {
                showSeekByUnsupported(seekType, duration);
            }
            return true;
        }
        return false;
    }

    /**
     * 指定位置
     */
    public void showSeekToUnsupported(int seconds) {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }

    /**
     * 播放第N集
     */
    public void showEpisode(int episode) {
        WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
    }
}
