/*
 * Maps a recognized voice phrase to an action on one TV video app, addressed by packageName, which
 * the constructor sets and setPackageName can replace. handleCommand hands the phrase to
 * handleVoice, which tests it in a fixed order. A phrase ending in the app's name launches the
 * app, and a short category phrase opens a channel through launchEpg. A phrase VideoUtils accepts
 * for the package also launches the app. Playback-control phrases only toast a notice, and
 * anything else becomes a voice-search intent.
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

public class JushitingVideoController extends VideoController {
    private Context context;
    private String logTag = "JushitingVideo";
    private String packageName = null;
    boolean autoPlay = false;
    long delay = 1L * 1000;

    /**
     * Maps each category word to the channel id sent as the epgId extra. Synonyms share an id, so
     * "剧集" and "电视剧" both open 1606, and the four children/animation words all open 1734.
     */
    private static final HashMap epgIdMap = new HashMap() {
        {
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
        }
    };

    /**
     * findKeyword scans this array in order, so the first entry found in the phrase wins. Every
     * entry is also a key of epgIdMap, so launchEpg gets a non-null epgId from handleVoice.
     */
    String[] keywords = new String[]{"我的", "全部", "搜索", "首页", "电影", "短视频", "剧集", "电视剧", "少儿", "儿童", "动漫", "动画"};

    public JushitingVideoController(Context context) {
        this.context = context;
        initPackageName();
    }

    /**
     * Returns the first keyword found anywhere in the phrase, or null when there is none; for
     * example, "打开少儿频道" yields "少儿".
     */
    private String findKeyword(String word) {
        for (int i = 0; i < keywords.length; i++) {
            if (word.contains(keywords[i])) {
                return keywords[i];
            }
        }
        return null;
    }

    private void initPackageName() {
        packageName = "tv.huashi.jetsenx.jetsenfilx.hdtv";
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
    public void openVideo(boolean autoplay) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, autoplay);
    }

    /**
     * Starts the app's main-channel activity for the given word; a word missing from the map still
     * sends the intent, with a null epgId. Any failure returns false, and handleVoice then falls
     * back to a plain launch.
     */
    private boolean launchEpg(String word) {
        String epgId = null;
        try {
            HashMap epgIdMap = JushitingVideoController.epgIdMap;
            if (epgIdMap.containsKey(word)) {
                epgId = (String) epgIdMap.get(word);
            }
            MyLog.d(logTag, "epgid," + epgId);
            Intent intent = new Intent();
            intent.setAction("tv.huashi.jetsenx.jetsenfilx.hdtv.MAIN_CHANNEL");
            intent.putExtra("epgId", epgId);
            intent.setPackage(packageName);
            // NEW_TASK is required when starting from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only for an empty phrase, a null context or a failed search intent. Every
     * other path counts as handled, including the ones that only toast.
     */
    private boolean handleVoice(Context context, String word) {
        if (!TextUtils.isEmpty(word) && context != null) {
            if (word.endsWith("橘视厅")) {
                openVideo();
                return true;
            }
            String keyword = findKeyword(word);
            if (!TextUtils.isEmpty(keyword)) {
                // The phrase is passed through deleteSpecialWord once for each of five request
                // phrases. The reassigned word is also what every later branch tests.
                word = WordsUtils.deleteSpecialWord(
                        WordsUtils.deleteSpecialWord(
                                WordsUtils.deleteSpecialWord(
                                        WordsUtils.deleteSpecialWord(
                                                WordsUtils.deleteSpecialWord(word, "我要看"), "我想看"),
                                        "我要观看"),
                                "我想观看"),
                        "打开");
                // Only a short remainder counts as a category request. If "打开电影" comes back as
                // "电影", its length of 2 passes and channel 1605 opens. A longer remainder, such as
                // one with a title, falls through to the checks below.
                if (word.length() <= 4) {
                    if (!launchEpg(keyword)) {
                        openVideo();
                    }
                    return true;
                }
            }
            if (VideoUtils.canHandleVideoInPackage(this.context, word, packageName)) {
                openVideo();
                return true;
            }
            // The nested tests check play, pause, next, previous, exit and replay phrases in that
            // order, and each match ends at its own toast after the inner blocks. Play, pause,
            // exit and replay need an exact phrase, while next and previous episode match anywhere
            // in the phrase.
            if (!word.equals("播放") && !word.equals("开始播放") && !word.equals("继续播放")) {
                if (!word.equals("暂停") && !word.equals("暂停播放")) {
                    if (word.contains("下一集")) {
                        showUnsupportedNext();
                        return true;
                    }
                    if (word.contains("上一集")) {
                        showUnsupportedPrevious();
                        return true;
                    }
                    if (!word.equals("退出") && !word.equals("退出播放")) {
                        if (!word.equals("重播") && !word.equals("重新播放")) {
                            // A seek needs both a direction word and a time unit: "快进30秒"
                            // qualifies, but "快进" alone falls through to the episode and search
                            // branches.
                            if ((word.contains("快进") || word.contains("快退") || word.contains("倒退") || word.contains("后退") || word.contains("前进") || word.contains("向前")) && (
                                    word.contains("分") || word.contains("秒") || word.contains("小时")
                            )) {
                                // The result of handleSeek is ignored, so a seek phrase without a
                                // parseable duration still counts as handled.
                                handleSeek(word);
                                return true;
                            } else if (word.contains("播放第")) {
                                showUnsupportedSelect(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(word)));
                                return true;
                            } else {
                                // Any phrase left over goes to the app's voice-search activity,
                                // with the cleaned name as the searchName extra.
                                String searchName = VideoUtils.cleanVideoName(word);
                                MyLog.d(logTag, "keyword," + searchName);
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("tv.huashi.jetsenx.jetsenfilx.hdtv.VOICE_SEARCH");
                                    intent.putExtra("searchName", searchName);
                                    intent.setPackage(packageName);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                    return true;
                                } catch (ActivityNotFoundException e) {
                                    return false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        }
                        showUnsupportedReplay();
                        return true;
                    }
                    showUnsupportedExit();
                    return true;
                }
                showUnsupportedPause();
                return true;
            }
            showUnsupportedPlay();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleCommand(String pkg, String command) {
        return handleVoice(context, command);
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
        this.autoPlay = active;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher entry. The resulting
     * exception from addFlags lands in the catch, which speaks an apology through the synthesizer
     * service and logs it.
     */
    private void launchApp(String packageName, boolean autoplay) {
        try {
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件");
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    public void showUnsupportedPause() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedPlay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedNext() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedPrevious() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedExit() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedReplay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedSeek(int type, int offset) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * type is 2 when the phrase contains "退" or "backward" and 1 otherwise. A phrase with "到" or
     * "ward to" is treated as an absolute position rather than an offset. Returns false when the
     * parsed duration is zero or less.
     */
    public boolean handleSeek(String word) {
        int type = word.contains("退") || word.contains("backward") ? 2 : 1;
        int duration = (int) VideoUtils.parseDurationSeconds(word);
        if (duration > 0) {
            if (word.contains("到") || word.contains("ward to")) {
                showUnsupportedSeekTo(duration);
            } else {
                showUnsupportedSeek(type, duration);
            }
            return true;
        }
        return false;
    }

    public void showUnsupportedSeekTo(int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedSelect(int index) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

}
