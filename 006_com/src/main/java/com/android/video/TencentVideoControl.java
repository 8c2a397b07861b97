/*
 * Drives a family of three related TV video packages by voice. Playback commands become broadcasts
 * on one shared control action, where the type and sub_type extras select the operation. Searches
 * and launches start activities in the package preferred in settings or else the first one
 * installed. handleCommand and handleCommandForPackage both go to handleVoiceCommand, which tests
 * in turn for the app's own name, app-opening phrases, playback keywords and episode numbers, and
 * falls back to a keyword search. The package is chosen again on each call from preferences and
 * install checks; if none can be launched, the user hears a spoken message and an install service
 * is started.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

public class TencentVideoControl extends VideoAppBase {
    /**
     * Context given at construction; every broadcast, activity start and install check goes
     * through it.
     */
    private Context context;
    private String logTag = "TencentVideo";
    private String packageName = null;

    public TencentVideoControl(Context context) {
        this.context = context;
    }

    /**
     * Target of 第…个 phrases; shows the unsupported toast and ignores the index.
     */
    private void playItemAt(int index) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    private String getPreferredVideoPackage() {
        // Reads the user's default video package from the settings store, falling back to
        // AppTypeInfo.DEFAULT_PACKAGE_VIDEO.
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String videoPackage = sharedPrefsCtl.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(videoPackage)) {
            return null;
        }
        // A saved package outside the three candidates, or one not installed, yields null, and
        // callers then pick by install order.
        if (!videoPackage.equals("com.ktcp.video") && !videoPackage.equals("com.ktcp.svideo") && !videoPackage.equals("com.ktcp.tvvideo")) {
            return null;
        }
        if (!BaseUtils.checkPackageInstalled(context, videoPackage)) {
            return null;
        }
        return videoPackage;
    }

    private void promptInstall() {
        // Install order here is tvvideo, video, svideo, unlike the tvvideo, svideo, video order
        // elsewhere; only whether the result is null matters.
        String packageName = BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo") ? "com.ktcp.tvvideo" :
                BaseUtils.checkPackageInstalled(context, "com.ktcp.video") ? "com.ktcp.video" :
                BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo") ? "com.ktcp.svideo" : null;
        if (TextUtils.isEmpty(packageName)) {
            String url = "http://apps.example/apks/preinstall/com.ktcp.tvvideo/update.xml";

            if (!TextUtils.isEmpty(url)) {
                WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
                // The host app's own version code decides which install-service overload is used;
                // above the threshold a display label, 下载云视听极光, is passed too.
                if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                    BaseUtils.startAppInstallServiceForce(context, url, "下载云视听极光");
                } else {
                    BaseUtils.startAppInstallServiceForce(context, url);
                }
            }
        } else {
            // When any candidate is installed, the user is told by speech that it is already there
            // and nothing is downloaded.
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装云视听极光，不需要再次下载安装！");
        }
    }

    @Override
    public String getVideoPackage() {
        // Never null: it falls back to com.ktcp.video even when none of the three is installed.
        return BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo") ? "com.ktcp.tvvideo" :
                       BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo") ? "com.ktcp.svideo" :
                                "com.ktcp.video";
    }

    @Override
    public boolean isInstalled() {
        // True if any one of the three candidates is installed.
        if (BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo") ||
            BaseUtils.checkPackageInstalled(context, "com.ktcp.video") ||
            BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBroadcastSupported() {
        return true;
    }

    @Override
    public void playNext() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        // A null preference makes launchApp pick by install order; true lets a failed launch start
        // the install flow.
        launchApp(getPreferredVideoPackage(), true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preVideo");
    }

    /**
     * Play, pause and replay share type 1 and differ only by sub_type (1 play, 2 pause, 3 replay);
     * the broadcast names no package, so it reaches every receiver of the action.
     */
    public void pauseVideo() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type",1);
        intent.putExtra("sub_type",2);
        context.sendBroadcast(intent);
    }

    public void playVideo() {
        Intent intent2 = new Intent();
        intent2.setAction("com.tencent.qqlivetv.play_control_req");
        intent2.putExtra("type", 1);
        intent2.putExtra("sub_type", 1);
        context.sendBroadcast(intent2);
    }

    public void nextEpisode() {
        //切换下一集
        Intent intent = new Intent();
        // Episode control uses type 5: sub_type 2 moves to the next episode, 1 to the previous, 3
        // to a given index.
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 2);
        context.sendBroadcast(intent);
    }

    public void previousEpisode() {
        //切换上一集
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 1);
        context.sendBroadcast(intent);
    }

    public void replayVideo() {
        // 重播
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 3);
        context.sendBroadcast(intent);
    }

    public boolean handleSeekCommand(String text) {
        boolean handled = false;
        // Any 退 (as in 快退, 后退, 倒退) or "backward" means direction 2; everything else, including 快进,
        // 前进 and 向前, is 1.
        int direction = (text.contains("退") || text.contains("backward")) ? 2 : 1;
        // A parsed duration of zero or less leaves the command unhandled, and handleVoiceCommand
        // returns that false.
        int secs = (int)VideoUtils.parseDurationSeconds(text);
        if (secs > 0) {
            // 到 or "ward to" selects an absolute position; otherwise the seconds are an offset,
            // e.g. if the parser returns 30 for 快退30秒, a type 2 broadcast with sub_type 2 and
            // offset 30 is sent.
            if (text.contains("到") || text.contains("ward to")) {
                // seek to
                seekToTime(secs);
            } else {
                // seek by
                seekBy(direction, secs);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Used for versions below the threshold: same open action and package, but the deep link
     * carries the keyword in search_keyword.
     */
    private boolean searchLegacy(Context context, String packageName, String text) {
        boolean ret = true;
        try {
            Intent intent = new Intent();
            intent.setAction("com.tencent.qqlivetv.open");
            intent.setPackage(packageName);
            intent.setData(Uri.parse("tenvideo2://?action=59&search_keyword=" + text));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Any failure, such as no matching activity, returns false, so the search is reported
            // as not handled.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Used for versions at or above the threshold; the deep link carries the keyword in
     * search_key.
     */
    private boolean searchByKeyword(Context context, String packageName, String text) {
        boolean ret = true;
        try {
            Intent intent = new Intent();
            intent.setAction("com.tencent.qqlivetv.open");
            intent.setPackage(packageName);
            intent.setData(Uri.parse("tenvideo2://?action=9&search_key=" + text));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public void seekBy(int direction, int sec) {
        // sub_type holds the direction from handleSeekCommand (1 forward, 2 back) and offset the
        // number of seconds.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 2);
        intent.putExtra("sub_type", direction);
        intent.putExtra("offset", sec);
        context.sendBroadcast(intent);
    }

    public void seekToTime(int sec) {
        // Type 3 seeks to an absolute position, given in seconds in the time extra.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 3);
        intent.putExtra("time", sec);
        context.sendBroadcast(intent);
    }

    public void selectEpisode(int episode) {
        // Spoken episode numbers are 1-based and the index extra is 0-based: 第三集 gives 3 and index
        // 2, and a result below 0 is clamped to 0.
        episode = episode - 1;
        episode = episode < 0 ? 0 : episode;
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 3);
        intent.putExtra("index", episode);
        context.sendBroadcast(intent);
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    private boolean handleVoiceCommand(Context context, String packageName, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (context == null) {
            return false;
        }
        // The app's own name is checked first: with 下载 (download) or 安装 (install) it runs
        // promptInstall, otherwise it opens the app; both count as handled.
        if (text.contains("腾讯视频") || text.contains("云视听极光")) {
            if (text.contains("下载") || text.contains("安装")) {
                promptInstall();
            } else {
                openVideo();
            }
            return true;
        }
        // detect open app
        if (VideoUtils.handleVideoCommand(this.context, text)) {
            openVideo();
            return true;
        }
        // Exact matches, so extra words around 播放 send the text to search instead.
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放") || text.equals("全屏播放")) {
            playVideo();
        } else if (text.equals("暂停") || text.equals("暂停播放")) {
            pauseVideo();
        } else if (text.contains("下一集")) {
            nextEpisode();
        } else if (text.contains("上一集")) {
            previousEpisode();
        } else if (text.equals("退出") || text.equals("退出播放")) {
            // exit is accepted without any action
        } else if (text.equals("重播") || text.equals("重新播放")) {
            replayVideo();
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") ||
                text.contains("后退") || text.contains("前进") || text.contains("向前")) &&
                (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // Unlike the other branches, the seek result is returned, so a duration that does not
            // parse reports false.
            return handleSeekCommand(text);
        } else {
            // without a number these fall through to a search
            if ((text.contains("第") && text.contains("集"))) {
                String strNumber = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(strNumber)) {
                    int index = BaseUtils.chineseToNumber(strNumber);
                    selectEpisode(index);
                    return true;
                }
            } else if ((text.contains("第") && text.contains("个"))) {
                String strNumber = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(strNumber)) {
                    int index = BaseUtils.chineseToNumber(strNumber);
                    playItemAt(index);
                    return true;
                }
            }
            // The packageName argument is overwritten here, so the search always targets the
            // preferred package or else the first installed in tvvideo, svideo, video order.
            packageName = getPreferredVideoPackage();
            if (TextUtils.isEmpty(packageName)) {
                packageName = BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo") ? "com.ktcp.tvvideo" :
                        BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo") ? "com.ktcp.svideo" :
                                "com.ktcp.video";
            }
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要学");
            text = WordsUtils.deleteSpecialWord(text, "我想学");
            // The target package's version code picks the deep-link form: at or above the
            // threshold search_key, below it search_keyword.
            if (BaseUtils.getPackageVersionCode(context, packageName) >= 1190000) {
                return searchByKeyword(context, packageName, text);
            } else {
                return searchLegacy(context, packageName, text);
            }
        }
        return true;
    }

    private void launchApp(String packageName, boolean bInstall) {
        try {
            // An empty name means no usable preference; the install-order pick ends at
            // com.ktcp.video even when it is absent, and the launch below then fails.
            if (TextUtils.isEmpty(packageName)) {
                packageName = BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo") ? "com.ktcp.tvvideo" :
                        BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo") ? "com.ktcp.svideo" :
                                "com.ktcp.video";
            }
            // A missing package gives a null launch intent, so addFlags throws and control moves
            // to the catch block.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            // Only with bInstall does a failure speak a message and start the install service;
            // otherwise it is silent, without even the log line.
            if (bInstall) {
                String url = "http://apps.example/apks/preinstall/com.ktcp.tvvideo/update.xml";

                if (!TextUtils.isEmpty(url)) {
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版腾讯视频，请根据提示更新安装！");
                    // Same version split as promptInstall: above the threshold the install service
                    // also gets the display label.
                    if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                        BaseUtils.startAppInstallServiceForce(context, url, "下载云视听极光");
                    } else {
                        BaseUtils.startAppInstallServiceForce(context, url);
                    }
                } else {
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到腾讯视频.");
                }
                MyLog.d(logTag, "open video app fail, no video app installed!");
            }
        }
    }

    @Override
    public void onResult(String result) {
    }

    @Override
    public void setVideoPackage(String videoPackage) {
        this.packageName = videoPackage;
    }

    @Override
    public void openVideo(boolean bInstall) {
        MyLog.d(logTag, "openVideo");
        // Same as openVideo() except that the caller decides whether a failed launch starts the
        // install flow.
        launchApp(getPreferredVideoPackage(), bInstall);
    }

    @Override
    public boolean handleCommand(String text) {
        // Passes a null package; handleVoiceCommand replaces the package anyway before searching.
        return handleVoiceCommand(context, null, text);
    }

    @Override
    public boolean handleCommandForPackage(String packageName, String text) {
        return handleVoiceCommand(context, packageName, text);
    }
}
