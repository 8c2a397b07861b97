/*
 * Voice-driven adapter for a TV video app published under three package ids: it opens or offers to
 * install the app, sends search intents, and broadcasts playback-control requests. Raw user text
 * comes in through the searchBy methods. All of them go to handleVoiceCommand, which tests fixed
 * Chinese phrases in order and sends the first match to launch, install prompt, playback, seek or
 * episode handling. Text that matches nothing becomes a search. The Context from the one-argument
 * constructor is used by nearly every method; without it the searchBy methods return false.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

public class TencentVideo extends QuavaDorVideo {

    /**
     * Shared by every launch, broadcast and package check; only the one-argument constructor sets
     * it.
     */
    private Context context;
    private String logTag = "TencentVideo";
    private String packageName = null;
    public TencentVideo() {
    }
    public TencentVideo(Context context) {
        this.context = context;
    }

    /**
     * An empty pkg means no usable preference, so the package is detected here: the tvvideo id if
     * installed, else svideo, else video. The video id is used even when it is absent, so that
     * case ends in the catch block.
     */
    private void launchVideoApp(String pkg, boolean tipsIfNotExist) {
        try {
            String realPkgName = pkg;
            if (TextUtils.isEmpty(realPkgName)) {
                realPkgName = "com.ktcp.video";
                if(BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")) {
                    realPkgName = "com.ktcp.tvvideo";
                } else if(BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
                    realPkgName = "com.ktcp.svideo";
                }
            }

            // getLaunchIntentForPackage returns null for a package with no launcher entry, and the
            // addFlags call then throws. That exception is the route by which a missing app
            // reaches the install prompt below.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(realPkgName);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // the one this class may hold.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            // With tipsIfNotExist false, a failed launch is silent: no speech, no install service
            // and no log.
            if (tipsIfNotExist) {
                if (!TextUtils.isEmpty("https://ad.data.vendor.example/apks/preinstall/com.ktcp.tvvideo/update.xml")) {
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版腾讯视频，请根据提示更新安装！");
                    BaseUtils.startAppInstallServiceForce(context, "https://ad.data.vendor.example/apks/preinstall/com.ktcp.tvvideo/update.xml", "下载云视听极光");
                } else {
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到腾讯视频.");
                }
                MyLog.d(logTag, "open video app fail, no video app installed!");
            }
        }
    }

    /**
     * Speaks a no-need-to-install notice if any of the three package ids is installed. Otherwise
     * it plays a prompt audio file and starts the forced install service.
     */
    private void promptDownloadIfMissing() {
        if (BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo") ||BaseUtils.checkPackageInstalled(context, "com.ktcp.video") ||BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装云视听极光，不需要再次下载安装！");
        } else {
            if (!TextUtils.isEmpty("https://ad.data.vendor.example/apks/preinstall/com.ktcp.tvvideo/update.xml")) {
                WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
                BaseUtils.startAppInstallServiceForce(context, "https://ad.data.vendor.example/apks/preinstall/com.ktcp.tvvideo/update.xml", "下载云视听极光");
            }
        }
    }

    /**
     * Returns false only if startActivity throws, for example when pkg has no activity for this
     * action. The keyword is concatenated into the query unchanged.
     */
    private boolean sendSearchIntent(Context context, String pkg, String search_keyword) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.tencent.qqlivetv.open");
            intent.setPackage(pkg);
            intent.setData(Uri.parse("tenvideo2://?action=9&search_key=" + search_keyword));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // search entry used by older app versions
    private boolean sendLegacySearchIntent(Context context, String pkg, String search_keyword) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.tencent.qqlivetv.open");
            intent.setPackage(pkg);
            // Only the action code and the query parameter name differ from sendSearchIntent;
            // handleVoiceCommand chooses between the two by the installed version code.
            intent.setData(Uri.parse("tenvideo2://?action=59&search_keyword=" + search_keyword));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every control method sends the same broadcast action with no target package and differs only
     * in the type, sub_type and value extras.
     */
    public void pause() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 2);
        context.sendBroadcast(intent);
    }

    public void play() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 1);
        context.sendBroadcast(intent);
    }

    public void playNext() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 2);
        context.sendBroadcast(intent);
    }

    public void playPrevious() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 1);
        context.sendBroadcast(intent);
    }

    public void replay() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 3);
        context.sendBroadcast(intent);
    }

    /**
     * Spoken episode numbers start at 1 and the index sent starts at 0. For example, 3 becomes
     * index 2, and 0 or a negative number is clamped to index 0.
     */
    public void selectEpisode(int episodeNo) {
        int index = episodeNo - 1;
        if(index < 0)
            index = 0;
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 3);
        intent.putExtra("index", index);
        context.sendBroadcast(intent);
    }

    /**
     * Used by handleSeekCommand when the phrase contains 到. It sends the seconds in a "time" extra
     * and sets no sub_type.
     */
    public void seekToTime(int timeOffsetInSec) {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 3);
        intent.putExtra("time", timeOffsetInSec);
        context.sendBroadcast(intent);
    }

    /**
     * Returns null, so that callers fall back to detection, when the stored setting is empty, is
     * not one of the three ids, or names an app that is not installed.
     */
    private String getPreferredVideoPackage() {
        String pkg;
        SharedPrefsCtl prefs = new SharedPrefsCtl("com.sellator.quavador.setting");
        pkg = prefs.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        if (!(pkg.equals("com.ktcp.video") || pkg.equals("com.ktcp.svideo") || pkg.equals("com.ktcp.tvvideo"))) {
            return null;
        }
        if (!BaseUtils.checkPackageInstalled(context, pkg)) {
            return null;
        }
        return pkg;
    }

    /**
     * The checks run in a fixed order and the first match wins, so moving a block changes which
     * phrases reach the search fallback.
     */
    private boolean handleVoiceCommand(Context context, String pkg, String userText) {
        if(TextUtils.isEmpty(userText) || context == null)
            return false;

        // Any mention of the app's name is handled here: with a download or install word it gives
        // the install prompt, otherwise it opens the app.
        if(userText.contains("腾讯视频") || userText.contains("云视听极光")) {
            if(userText.contains("下载") || userText.contains("安装")) {
                promptDownloadIfMissing();
            } else {
                openVideo();
            }
            return true;
        }

        // The want-to-watch prefixes are stripped here. If under four characters remain, only a
        // category was asked for. For example, 我想看电影 leaves 电影 (2 characters) and opens the app,
        // while 我想看动作电影 leaves 动作电影 (4 characters) and falls through to search.
        if((userText.contains("我要看") || userText.contains("我想看")
                || userText.contains("我要观看") || userText.contains("我想观看")
                || userText.contains("打开")) && (userText.contains("动画片")
                || userText.contains("电视剧") || userText.contains("纪录片")
                || userText.contains("电影"))) {
            userText = WordsUtils.deleteSpecialWord(userText, "我要看");
            userText = WordsUtils.deleteSpecialWord(userText, "我想看");
            userText = WordsUtils.deleteSpecialWord(userText, "我要观看");
            userText = WordsUtils.deleteSpecialWord(userText, "我想观看");
            userText = WordsUtils.deleteSpecialWord(userText, "打开");
            // only a category is left, just open the app
            if(userText.length() < 4) {
                openVideo();
                return true;
            }
        }

        // These are exact matches, so 播放电影 is not a play command and goes on to search.
        if(userText.equals("播放") || userText.equals("开始播放")
                || userText.equals("继续播放") || userText.equals("全屏播放")) {
            play();
            return true;
        }

        if(userText.equals("暂停") || userText.equals("暂停播放")) {
            pause();
            return true;
        }

        if(userText.contains("下一集")) {
            playNext();
            return true;
        }

        if(userText.contains("上一集")) {
            playPrevious();
            return true;
        }

        // Exit phrases are claimed without sending anything, so they never turn into a search.
        if(userText.equals("退出") || userText.equals("退出播放")) {
            return true;
        }

        if(userText.equals("重播") || userText.equals("重新播放")) {
            replay();
            return true;
        }

        // A direction word and a unit word must both appear. The result of handleSeekCommand is
        // returned directly, so an unresolved seek such as 后退十秒 returns false instead of
        // searching.
        if((userText.contains("快进") || userText.contains("快退")
                || userText.contains("倒退") || userText.contains("后退")
                || userText.contains("前进") || userText.contains("向前"))
                && (userText.contains("分") || userText.contains("秒")
                || userText.contains("小时"))) {
            return handleSeekCommand(userText);
        }

        // For example, 第三集 gives the number string for 3 and calls selectEpisode(3). If no number
        // is found, the text falls through to search. The 个 branch is tried only when 集 is absent.
        if(userText.contains("第") && userText.contains("集")) {
            String numberString = BaseUtils.getChineseNumberString(userText);
            if(!TextUtils.isEmpty(numberString)) {
                selectEpisode(BaseUtils.chineseToNumber(numberString));
                return true;
            }
        } else if(userText.contains("第") && userText.contains("个")) {
            String numberString = BaseUtils.getChineseNumberString(userText);
            if(!TextUtils.isEmpty(numberString)) {
                showUnsupportedToast(BaseUtils.chineseToNumber(numberString));
                return true;
            }
        }

        // The fallback order (tvvideo, svideo, video) differs from launchVideoApp's order, and
        // video is chosen even if it is not installed.
        String realPkgName = getPreferredVideoPackage();
        if(TextUtils.isEmpty(realPkgName)) {
            realPkgName = "com.ktcp.tvvideo";
            if(!BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")) {
                realPkgName = "com.ktcp.svideo";
                if(!BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
                    realPkgName = "com.ktcp.video";
                }
            }
        }

        // Strips the watch and learn prefixes so that only the title remains as the search
        // keyword.
        String keyword = userText;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        // Installs at or above this version code get the newer search URI; all others get the
        // legacy one.
        if(BaseUtils.getPackageVersionCode(context, realPkgName) >= 1190000)
            return sendSearchIntent(context, realPkgName, keyword);
        return sendLegacySearchIntent(context, realPkgName, keyword);
    }

    /**
     * Returns false unless both a unit and a direction are found. 分 takes priority over 秒, and
     * only 快进 (sub_type 1) and 快退 (sub_type 2) set a direction. So 小时, 后退 or 前进 alone cannot
     * succeed here.
     */
    public boolean handleSeekCommand(String userText) {
        int subType = 0;
        int unit = 0;
        int time = 0;

        if (userText.contains("分")) {
            unit = 60;
        } else if (userText.contains("秒")) {
            unit = 1;
        }

        if (userText.contains("快进")) {
            subType = 1;
        } else if (userText.contains("快退")) {
            subType = 2;
        }

        // 两 is rewritten to 二 before the number is extracted, so 快进两分钟 is parsed as 快进二分钟. If that
        // parses to 2, the result is 2 × 60 = 120 seconds.
        userText = WordsUtils.replaceSpecialWord(userText, "两", "二");

        if(unit > 0 && subType > 0) {
            time = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(userText)) * unit;
        } else
            return false;

        // Caps the result at one hour; for example, 90 minutes gives 5400 seconds, which is sent
        // as 3600.
        if(time > 3600)
            time = 3600; // max is 1 hour

        // With 到, the value goes out as a "time" seek. Otherwise it is sent as an offset with the
        // direction sub_type.
        if(userText.contains("到")) {
            seekToTime(time);
        } else
            sendSeekControl(subType, time);

        return true;
    }

    public void sendSeekControl(int subType, int timeOffsetInSec) {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 2);
        intent.putExtra("sub_type", subType);
        intent.putExtra("offset", timeOffsetInSec);
        context.sendBroadcast(intent);
    }

    private void showUnsupportedToast(int retCode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Uses the stored preference if it is valid, otherwise lets launchVideoApp detect a package,
     * and always speaks the install tip on failure.
     */
    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        String pkg = getPreferredVideoPackage();
        launchVideoApp(pkg, true);
    }

    @Override
    public void openVideo(boolean tips) {
        MyLog.d(logTag, "openVideo");
        String pkg = getPreferredVideoPackage();
        launchVideoApp(pkg, tips);
    }

    /**
     * Ignores the stored preference and the value given to setPackageName. It returns the tvvideo
     * id if installed, else svideo if installed, else the video id even when nothing is installed.
     */
    @Override
    public String getPackageName() {
        String realPkgName = "com.ktcp.tvvideo";
        if (!BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")) {
            if (BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
                realPkgName = "com.ktcp.svideo";
            } else {
                realPkgName = "com.ktcp.video";
            }
        }
        return realPkgName;
    }

    @Override
    public void setPackageName(String pkgName) {
        this.packageName = pkgName;
    }

    @Override
    public void setApiPackageName(String packageName) {
    }

    @Override
    public boolean hasVideoApp() {
        return BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")
            || BaseUtils.checkPackageInstalled(context, "com.ktcp.video")
            || BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo");
    }

    @Override
    public void preVideo() {
        MyLog.i(logTag, "preVideo");
    }

    @Override
    public void nextVideo() {
        MyLog.i(logTag, "nextVideo");
    }

    /**
     * All searchBy variants pass the raw text through handleVoiceCommand, so playback phrases
     * given here act as commands, not searches.
     */
    @Override
    public boolean searchByActorName(String searchKey) {
        return handleVoiceCommand(context, null, searchKey);
    }

    @Override
    public boolean searchByActorName(String pkg, String searchKey) {
        return handleVoiceCommand(context, pkg, searchKey);
    }

    @Override
    public boolean searchByRawName(String searchKey) {
        return handleVoiceCommand(context, null, searchKey);
    }

    @Override
    public boolean searchByRawName(String pkg, String searchKey) {
        return handleVoiceCommand(context, pkg, searchKey);
    }

    @Override
    public long getDelayTime() {
        return 1000L;
    }

    @Override
    public boolean needPreRun() {
        return true;
    }
}
