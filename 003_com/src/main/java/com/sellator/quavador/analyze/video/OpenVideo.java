/*
 * Turns recognized Chinese speech into launch, control and search requests for an external video
 * app. Callers set packageName and optionally apiPackageName, then pass speech text to
 * searchByRawName or searchByActorName. Both reach handleVoiceCommand, which either launches the
 * app, maps fixed phrases to control actions, parses seek or episode requests, or sends the
 * leftover text as a search keyword. Search, episode and play, pause, next, previous and replay
 * requests go out as service intents whose 'common' extra is either search or control. A Context
 * is required: without one, handleVoiceCommand returns false.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Sends voice commands to a video app as service intents with the action
 * com.sellator.quavador.action.video, addressed to apiPackageName. packageName is used only for
 * launching the app and checking that it is installed.
 */
public class OpenVideo extends QuavaDorVideo {

    private String TAG = "OpenVideo";
    private String packageName = null;
    /**
     * packageName is the app that is launched and checked for, and apiPackageName receives the
     * service intents. apiPackageName falls back to packageName when setPackageName runs while it
     * is still empty.
     */
    private String apiPackageName = null;
    private Context context;

    public void seekRelative(int forwardOrBack, int seconds) {

    }

    /**
     * Parses a relative or absolute seek from speech and returns true only when both a unit and a
     * direction are found. 分 gives 60 seconds per unit and wins over 秒 when both appear. Only 快进
     * (1) and 快退 (2) set the direction, so phrases built on other verbs such as 后退 leave forward
     * at 0 and return false.
     */
    public boolean seekBySpeech(String text) {
        int timeUnit = 0;
        int second = 0;
        int forward = 0;
        if (text.contains("分")) {
            timeUnit = 60;
        } else if (text.contains("秒")) {
            timeUnit = 1;
        }
        if (text.contains("快进")) {
            forward = 1;
        } else if (text.contains("快退")) {
            forward = 2;
        }

        // 两 is rewritten to 二 before the number is extracted, so '快进两分钟' is parsed from '快进二分钟'.
        String script = WordsUtils.replaceSpecialWord(text, "两", "二");

        if (timeUnit > 0 && forward > 0) {
            // Example: for '快进三分钟', an extracted value of 3 gives 3 * 60 = 180 seconds. For
            // '快进九十分钟' the result is 5400, which the next check caps at 3600, one hour.
            second = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(script)) * timeUnit;
            if (second > 3600) {
                second = 3600;
            }
            // A 到 in the phrase makes the value an absolute position from the start; otherwise it
            // is an offset passed together with the direction code.
            if (script.contains("到")) {
                // 执行定位到视频的固定位置 开始=0
                seekToSeconds(second);
            } else {
                seekRelative(forward, second);
            }
            return true;
        }
        return false;
    }

    public void seekToSeconds(int seconds) {

    }

    public void sendNext() {
        sendControlAction("ToNext");
    }

    public void sendPre() {
        sendControlAction("ToPre");
    }

    public void sendReplay() {
        sendControlAction("Replay");
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public OpenVideo() {
    }

    public OpenVideo(Context context) {
        this.context = context;
    }

    @Override
    public boolean hasVideoApp() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    @Override
    public void nextVideo() {
        MyLog.i(TAG, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(TAG, "openVideo");
        launchVideoApp(packageName, true);
    }

    @Override
    public void preVideo() {
        MyLog.i(TAG, "preVideo");
    }

    @Override
    public boolean searchByActorName(String name, String searchName) {
        return handleVoiceCommand(context, name, searchName);
    }

    @Override
    public boolean searchByRawName(String name, String searchName) {
        return handleVoiceCommand(context, name, searchName);
    }

    /**
     * Empty or null values are ignored, so an api package that was set earlier, or derived in
     * setPackageName, is kept.
     */
    @Override
    public void setApiPackageName(String apiPackageName) {
        if (!TextUtils.isEmpty(apiPackageName)) {
            this.apiPackageName = apiPackageName;
        }
    }

    @Override
    public void setPackageName(String packageName) {
        // The api package defaults to this package only while it is still empty. A later
        // setApiPackageName call still overrides it, and a non-empty api package set beforehand is
        // kept.
        this.packageName = packageName;
        if (TextUtils.isEmpty(apiPackageName)) {
            apiPackageName = this.packageName;
        }
    }

    @Override
    public long getDelayTime() {
        return 1000;
    }

    @Override
    public boolean needPreRun() {
        return true;
    }


    @Override
    public boolean searchByActorName(String name) {
        return handleVoiceCommand(context, null, name);
    }

    @Override
    public boolean searchByRawName(String name) {
        return handleVoiceCommand(context, null, name);
    }

    /**
     * Starts the app's launcher activity in a new task, clearing activities above it if the app is
     * already running. getLaunchIntentForPackage returns null when the package has no launcher
     * entry; the exception that follows is caught and only logged.
     */
    private void launchVideoApp(String packageName, boolean fullscreen) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            MyLog.d(TAG,"open video app fail, no video app installed!");
        }
    }

    @Override
    public void openVideo(boolean fullscreen) {
        MyLog.d(TAG, "openVideo");
        launchVideoApp(packageName, fullscreen);
    }

    /**
     * Classifies one utterance in a fixed order: open-app request, exact control phrases, seek
     * phrases, episode numbers, and finally a search with the remaining text. Returns true when a
     * branch handled the text or the search intent was sent. Returns false for empty text, a null
     * Context, or a failed service start.
     */
    private boolean handleVoiceCommand(Context context, String actorName, String rawName) {
        if (TextUtils.isEmpty(rawName) || context == null) {
            return false;
        }
        // 用户说我要看XXXX，我想看XXXX，要观看XXX， 和打开的指令 默认打开视频
        if (rawName.contains("我要看") || rawName.contains("我想看") || rawName.contains("我要观看") || rawName.contains("我想观看") || rawName.contains("打开")) {
            // When a request phrase names only a genre, stripping the request words leaves a short
            // remainder. For example, '我要看电影' becomes '电影' (length 2), which is under 4 and just
            // opens the app. Longer remainders fall through, and the stripped text is what the
            // later checks see.
            if (rawName.contains("动画片") || rawName.contains("电视剧") || rawName.contains("纪录片") || rawName.contains("电影")) {
                rawName = WordsUtils.deleteSpecialWord(rawName, "我要看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "我想看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "我要观看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "我想观看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "打开");
                if (rawName.length() < 4) {
                    openVideo();
                    return true;
                }
            }
        }
        // Play and pause must match the whole utterance exactly, while next and previous episode
        // match anywhere in it.
        if (rawName.equals("播放") || rawName.equals("开始播放") || rawName.equals("继续播放") || rawName.equals("全屏播放")) {
            sendPlay();
            return true;
        } else if (rawName.equals("暂停") || rawName.equals("暂停播放")) {
            sendPause();
            return true;
        } else if (rawName.contains("下一集")) {
            sendNext();
            return true;
        } else if (rawName.contains("上一集")) {
            sendPre();
            return true;
        } else if (rawName.equals("退出") || rawName.equals("退出播放")) {
            // 退出指令不做处理
            return true;
        } else if (rawName.equals("重播") || rawName.equals("重新播放")) {
            sendReplay();
            return true;
        } else if ((rawName.contains("快进") || rawName.contains("快退") || rawName.contains("倒退") || rawName.contains("后退") || rawName.contains("前进") || rawName.contains("向前"))
                && (rawName.contains("分") || rawName.contains("秒") || rawName.contains("小时"))) {
            // The seek result is returned directly. A phrase that passes this broader test but
            // lacks 快进 or 快退, such as '后退一分钟', therefore ends as false rather than being searched.
            return seekBySpeech(rawName);
        } else if (rawName.contains("第") && rawName.contains("集")) {
            // 播放第几集
            String number = BaseUtils.getChineseNumberString(rawName);
            // 第…集 is tested before 第…个, so an utterance containing both is treated as an episode.
            // When no Chinese number is found, neither branch acts and the utterance goes on to
            // the search below.
            if (!TextUtils.isEmpty(number)) {
                playEpisode(BaseUtils.chineseToNumber(number));
                return true;
            }
        } else if (rawName.contains("第") && rawName.contains("个")) {
            // 播放第几个
            String number = BaseUtils.getChineseNumberString(rawName);
            if (!TextUtils.isEmpty(number)) {
                playEpisode(BaseUtils.chineseToNumber(number));
                return true;
            }
        }

        // Request prefixes are removed again here for utterances that skipped the genre branch, so
        // '我想看XXXX' is searched as 'XXXX'. 我要学 and 我想学 are also dropped.
        rawName = WordsUtils.deleteSpecialWord(rawName, "我要观看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我想观看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我要看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我想看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我要学");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我想学");

        try {
            MyLog.i(TAG, "open video, package:" + packageName + "keyword:" + rawName);
            Intent intent = new Intent();
            intent.setPackage(apiPackageName);
            intent.setAction("com.sellator.quavador.action.video");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", rawName);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android 8.0 a background app must use startForegroundService. The receiving
            // service then has to call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);//android 8.o以上版本,启动线程需要用这句
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, MyLog.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Sends a control intent whose PlayIndex extra carries the episode number as a string, e.g. 3
     * becomes "3". There is no try block here, so a failed service start propagates to the caller.
     */
    public void playEpisode(int episode) {
        MyLog.i(TAG, "open video, package:" + packageName + ", index:" + episode);
        Intent intent = new Intent();
        intent.setPackage(apiPackageName);
        intent.setAction("com.sellator.quavador.action.video");;
        Bundle bundle = new Bundle();
        bundle.putString("common", "control");
        bundle.putString("PlayIndex", String.valueOf(episode));
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);//android 8.o以上版本,启动线程需要用这句
        } else {
            context.startService(intent);
        }
    }

    /**
     * Shared by play, pause, next, previous and replay. The action string goes in the 'action'
     * extra of a control intent sent to apiPackageName. As with playEpisode, start failures are
     * not caught here.
     */
    private void sendControlAction(String action) {
        MyLog.i(TAG, "open video, package:" + packageName + ",action:" + action);
        Intent intent = new Intent();
        intent.setPackage(apiPackageName);
        intent.setAction("com.sellator.quavador.action.video");;
        Bundle bundle = new Bundle();
        bundle.putString("common", "control");
        bundle.putString("action", action);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);//android 8.o以上版本,启动线程需要用这句
        } else {
            context.startService(intent);
        }
    }

    public void sendPause() {
        sendControlAction("Pause");
    }

    public void sendPlay() {
        sendControlAction("Play");
    }
}
