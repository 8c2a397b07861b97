/*
 * Handles speech commands for a box app whose package defaults to com.ella.tvbox, but only
 * launching and searching reach the app. Speech enters through searchByRawName or
 * searchByActorName and passes through handleVoiceCommand. That method either opens the app, shows
 * a fixed toast for playback, seek and episode commands, or hands the text to dispatchSearch.
 * dispatchSearch picks the delivery by package: a direct activity start for the default package, a
 * service request through com.sellator.TVManager when that is installed, or a broadcast otherwise.
 * setApiPackageName has no effect; packageName alone addresses the app.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class TVBoxVideo extends QuavaDorVideo {

    private String TAG = "TVBoxVideo";
    /**
     * Set to com.ella.tvbox by both constructors. setPackageName can replace it, which also moves
     * dispatchSearch off the direct-activity path.
     */
    private String packageName = null;
    private Context context;

    /**
     * Parses the seek amount and direction in the same way, then shows the fixed toast instead of
     * moving playback. Returns false when the unit (分 or 秒) or the direction (快进 or 快退) is
     * missing.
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

        String script = WordsUtils.replaceSpecialWord(text, "两", "二");

        if (timeUnit > 0 && forward > 0) {
            // Example: '快退两秒' becomes '快退二秒', and an extracted 2 times unit 1 gives 2 seconds.
            // Anything above 3600 is capped.
            second = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(script)) * timeUnit;
            if (second > 3600) {
                second = 3600;
            }
            if (script.contains("到")) {
                // 执行定位到视频的固定位置 开始=0
                showSeekToUnsupported(second);
            } else {
                showSeekRelativeUnsupported(forward, second);
            }
            return true;
        }
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setApiPackageName(String apiPackageName) {
        // DO NOTHING
    }

    public TVBoxVideo() {
        setDefaultPackage();
    }

    public TVBoxVideo(Context context) {
        this.context = context;
        setDefaultPackage();
    }

    private void setDefaultPackage() {
        packageName = "com.ella.tvbox";
    }

    @Override
    public boolean hasVideoApp() {
        boolean isInstalled = BaseUtils.checkPackageInstalled(context, packageName);
        if (isInstalled) {
            return true;
        }
        return false;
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

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A package with no launch intent, or a null Context, ends in an exception that is caught,
     * printed and logged. Nothing is shown to the user.
     */
    private void launchVideoApp(String packageName, boolean fullscreen) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(TAG,"open video app fail, no video app installed!");
        }
    }

    /**
     * Asks com.sellator.TVManager's service to open the box app's FastSearchActivity. packageName
     * and className name the target, intentType is passed as 3, and the search text travels as
     * 'title'. Returns false only if starting the service throws.
     */
    private boolean searchViaTvManager(Context context, String rawName) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            Bundle bundle = new Bundle();
            intent.putExtra("packageName", packageName);
            intent.putExtra("className", "com.github.tvbox.osc.ui.activity.FastSearchActivity");
            intent.putExtra("intentType", 3);
            bundle.putString("title", rawName);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent); //android 8.o以上版本,启动线程需要用这句
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens FastSearchActivity inside packageName directly, with the query as the 'title' extra.
     * Any failure, such as ActivityNotFoundException when the activity is absent, is swallowed and
     * reported as false.
     */
    private boolean searchViaComponent(String rawName) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, "com.github.tvbox.osc.ui.activity.FastSearchActivity"));
            Bundle bundle = new Bundle();
            //查询的文本信息
            bundle.putString("title", rawName);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public long getDelayTime() {
        return 3000;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    /**
     * Order matters: the default package always takes the direct activity path, even when
     * TVManager is installed. Any other package goes through TVManager when present. Otherwise a
     * broadcast with action android.content.movie.search.Action and a 'title' extra is sent to
     * that package. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach an app that is in the stopped
     * state.
     */
    private boolean dispatchSearch(Context context, String rawName) {
        if (packageName.equals("com.ella.tvbox")) {
            return searchViaComponent(rawName);
        }
        if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
            return searchViaTvManager(context, rawName);
        }
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("android.content.movie.search.Action");
            Bundle bundle = new Bundle();
            bundle.putString("title", rawName);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // sendBroadcast reports no delivery result, so true here means only that the broadcast
            // was sent, not that a receiver handled it.
            this.context.sendBroadcast(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean searchByActorName(String name) {
        return handleSearch(context, name);
    }

    @Override
    public boolean searchByRawName(String name) {
        return handleSearch(context, name);
    }

    @Override
    public void openVideo(boolean fullscreen) {
        MyLog.d(TAG, "openVideo");
        launchVideoApp(packageName, fullscreen);
    }

    private boolean handleSearch(Context context, String rawName) {
        return handleVoiceCommand(context, null, rawName);
    }

    /**
     * Classifies one utterance in a fixed order: app switch, open-app request, control phrases,
     * seeks, episodes, and finally search. A non-empty actorName other than packageName only opens
     * the app. Handled commands return true even though they only show a toast. The search path
     * returns whatever dispatchSearch reports.
     */
    private boolean handleVoiceCommand(Context context, String actorName, String rawName) {
        if (TextUtils.isEmpty(rawName) || context == null) {
            return false;
        }

        if (!TextUtils.isEmpty(actorName) && !actorName.equals(packageName)) {
            // 指定了其他应用时只打开视频应用
            openVideo();
            return true;
        }

        // 用户说我要看XXXX，我想看XXXX，要观看XXX， 和打开的指令 默认打开视频
        if (rawName.contains("我要看") || rawName.contains("我想看") || rawName.contains("我要观看") || rawName.contains("我想观看") || rawName.contains("打开")) {
            // Because 电影 is deleted too, '我要看电影' shrinks to an empty string (length 0) and opens
            // the app. '我要看电视剧' leaves '电视剧' (length 3), which also opens it.
            if (rawName.contains("动画片") || rawName.contains("电视剧") || rawName.contains("纪录片") || rawName.contains("电影")) {
                rawName = WordsUtils.deleteSpecialWord(rawName, "我要看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "我想看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "我要观看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "我想观看");
                rawName = WordsUtils.deleteSpecialWord(rawName, "打开");
                rawName = WordsUtils.deleteSpecialWord(rawName, "电影");
                if (rawName.length() < 4) {
                    openVideo();
                    return true;
                }
            }
        }
        // 全屏播放 is not in this list, so that phrase falls through to the search.
        if (rawName.equals("播放") || rawName.equals("开始播放") || rawName.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        } else if (rawName.equals("暂停") || rawName.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        } else if (rawName.contains("下一集")) {
            showNextUnsupported();
            return true;
        } else if (rawName.contains("上一集")) {
            showPreUnsupported();
            return true;
        } else if (rawName.equals("退出") || rawName.equals("退出播放")) {
            showExitUnsupported();
            return true;
        } else if (rawName.equals("重播") || rawName.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        } else if ((rawName.contains("快进") || rawName.contains("快退") || rawName.contains("倒退") || rawName.contains("后退")  || rawName.contains("前进") || rawName.contains("向前"))
                && (rawName.contains("分") || rawName.contains("秒") || rawName.contains("小时"))) {
            // Any phrase passing this test is reported handled whatever seekBySpeech returns. For
            // example, '后退一分钟' has no 快进 or 快退, so no toast appears, but true is still returned.
            seekBySpeech(rawName);
            return true;
        } else if (rawName.contains("播放第")) {
            // 播放第几集
            String index = BaseUtils.getChineseNumberString(rawName);
            // Only utterances containing 播放第 reach this branch, and the toast appears whether or
            // not a number was extracted.
            showEpisodeUnsupported(BaseUtils.chineseToNumber(index));
            return true;
        }

        // Request prefixes are stripped before the search, so '我要看XXXX' is searched as 'XXXX'; 我要学
        // and 我想学 are removed as well.
        rawName = WordsUtils.deleteSpecialWord(rawName, "我要观看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我想观看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我要看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我想看");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我要学");
        rawName = WordsUtils.deleteSpecialWord(rawName, "我想学");

        // The field Context is passed here instead of the parameter; every caller of this method
        // passes that same field.
        return dispatchSearch(this.context, rawName);
    }

    /**
     * Each of the nine show methods displays the same fixed toast through WordsUtils and ignores
     * its arguments. The index, seconds and direction passed in change nothing the user sees.
     */
    public void showEpisodeUnsupported(int index) {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showPreUnsupported() {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showSeekToUnsupported(int seconds) {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }

    public void showSeekRelativeUnsupported(int forwardOrBack, int seconds) {
        WordsUtils.toastShow(context, "抱歉, \u6682\u4e0d\u652f\u6301\u8be5\u6307\u4ee4");
    }
}
