/*
 * Turns recognized voice text into actions on the Tencent Video TV apps. handleCommand passes the
 * text to handleVoiceCommand, which tries, in order, app-launch or download requests, playback
 * keywords, and seek and episode phrases, and otherwise falls back to a search. Launching and
 * searching use activity intents aimed at one of the three com.ktcp packages, picked from the
 * saved preference or from what is installed. Playback, seek and episode selection are broadcasts
 * on a single action, told apart by type and sub_type extras. Every path uses the Context given to
 * the constructor.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Command handler for Tencent Video (腾讯视频).
 * Handles search, playback control, seek and episode selection;
 * playback commands are sent as broadcasts to the Tencent Video app.
 */
public class TencentVideoCommander extends VideoController {

    private String tag = "TencentVideo";
    private Context context;
    /**
     * Holds the value passed to setPackageName; getPackageName works it out from installed
     * packages instead.
     */
    private String cachedPackage = null;
    boolean enabled = true;
    long interval = 1000;

    public TencentVideoCommander(Context context) {
        this.context = context;
    }

    /**
     * Toasts a fixed "sorry, this command is not supported yet" message; the number passed in does
     * not change the text.
     */
    private void showUnsupported(int unhandled_id) {
        String message = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(context, message);
    }

    /**
     * Reads the saved video package from the setting preferences, defaulting to
     * AppTypeInfo.DEFAULT_PACKAGE_VIDEO. It returns the package only when it is one of the three
     * com.ktcp packages and is installed. An empty value, any other package or an uninstalled one
     * yields null, and callers then pick a package by what is installed.
     */
    private String getDefaultVideoPackage() {
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String defaultPackageVideo = sharedPrefsCtl.load(context, "defaultPackageVideo",
                AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(defaultPackageVideo)) {
            return null;
        }
        if (defaultPackageVideo.equals("com.ktcp.video")
                || defaultPackageVideo.equals("com.ktcp.svideo")
                || defaultPackageVideo.equals("com.ktcp.tvvideo")) {
            if (VideoUtils.isPackageInstalled(context, defaultPackageVideo)) {
                return defaultPackageVideo;
            }
            return null;
        }
        return null;
    }

    /**
     * If any of the three packages is already installed, it speaks that no download is needed and
     * stops; otherwise it plays a recorded prompt and forces the install service with the update
     * address.
     */
    private void promptDownload() {
        if (VideoUtils.isPackageInstalled(this.context, "com.ktcp.tvvideo")
                || VideoUtils.isPackageInstalled(this.context, "com.ktcp.video")
                || VideoUtils.isPackageInstalled(this.context, "com.ktcp.svideo")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context,
                    "亲，该设备已安装云视听极光，不需要再次下载安装！");
            return;
        }

        final String shapk_url =
                "https://downloads.example/apks/preinstall/com.ktcp.video/update.xml";
        if (!TextUtils.isEmpty(shapk_url)) {
            WordsUtils.sendAudioFileToSynthesizerService(this.context,
                    "vf_download_update_prompt_cn.mp3");

            int myVerCode = BaseUtils.getPackageVersionCode(this.context,
                    this.context.getPackageName());
            // When this app's own version code is above 14026, the overload that also passes a
            // display title is used; lower codes pass only the address.
            if (myVerCode > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context,
                        shapk_url, "下载云视听极光");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context,
                        shapk_url);
            }
        }
    }

    /**
     * Order matters. "腾讯视频下一集" opens the app instead of switching episodes, because the app-name
     * check runs first. It returns false for empty text or a null context, for a seek phrase whose
     * duration does not parse, or when the search intent fails.
     */
    private boolean handleVoiceCommand(Context context, String source, String text) {
        if (!TextUtils.isEmpty(text) && context != null) {
            // 打开腾讯视频
            if (text.contains("腾讯视频") || text.contains("云视听极光")) {
                if (text.contains("下载") || text.contains("安装")) {
                    promptDownload();
                } else {
                    openVideo();
                }
                return true;
            }
            if (VideoUtils.canHandleVideo(this.context, text)) {
                openVideo();
                return true;
            }
            // Playback control
            if (text.equals("播放") || text.equals("开始播放")
                    || text.equals("继续播放") || text.equals("全屏播放")) {
                sendPlayControl();
                return true;
            } else if (text.equals("暂停") || text.equals("暂停播放")) {
                sendPauseControl();
                return true;
            } else if (text.contains("下一集")) {
                sendNextEpisode();
                return true;
            } else if (text.contains("上一集")) {
                sendPreviousEpisode();
                return true;
            } else if (text.equals("退出") || text.equals("退出播放")) {
                // Exit phrases are reported as handled without sending anything.
                return true;
            } else if (text.equals("重播") || text.equals("重新播放")) {
                sendRestartControl();
                return true;
            } else if ((text.contains("快进") || text.contains("快退") ||
                    text.contains("倒退") || text.contains("后退") || text.contains("前进")
                    || text.contains("向前")) &&
                    (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
                // Reached only when a direction word and a unit (minute, second or hour) both
                // appear, e.g. "快进30秒". If no positive duration parses, false is returned and no
                // search is tried.
                return handleSeekCommand(text);
            } else if (text.contains("第") && text.contains("集")) {
                String itemID = BaseUtils.getChineseNumberString(text);
                if(!TextUtils.isEmpty(itemID)){
                    sendSelectEpisode(BaseUtils.chineseToNumber(itemID));
                    return true;
                }
            } else if (text.contains("第") && text.contains("个")) {
                String itemID = BaseUtils.getChineseNumberString(text);
                if(!TextUtils.isEmpty(itemID)){
                    showUnsupported(BaseUtils.chineseToNumber(itemID));
                    return true;
                }
            }

            // Search for video
            String videoRegApp = getDefaultVideoPackage();
            // Without a usable saved preference, the fallback order is tvvideo, then svideo, then
            // video. video is chosen even when it is not installed; starting the intent then
            // throws, and the search returns false.
            if (TextUtils.isEmpty(videoRegApp)) {
                videoRegApp = "com.ktcp.tvvideo";
                if (!VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")) {
                    videoRegApp = "com.ktcp.svideo";
                    if (!VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
                        videoRegApp = "com.ktcp.video";
                    }
                }
            }

            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");

            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");

            text = WordsUtils.deleteSpecialWord(text, "我要学");
            text = WordsUtils.deleteSpecialWord(text, "我想学");

            // An installed version code of 1190000 or higher selects the newer deep-link form;
            // lower codes use the legacy one.
            int curVer = BaseUtils.getPackageVersionCode(context, videoRegApp);
            if (curVer >= 1190000) {
                return searchVideo(context, videoRegApp, text);
            } else {
                return searchVideoLegacy(context, videoRegApp, text);
            }
        }
        return false;
    }

    /**
     * Legacy deep link: the text is appended unchanged as search_keyword with action=59. Any
     * exception, including no matching activity in the target package, is printed and reported as
     * false.
     */
    private boolean searchVideoLegacy(Context context, String shaPackage, String text) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.tencent.qqlivetv.open");
            intent.setPackage(shaPackage);
            intent.setData(Uri.parse("tenvideo2://?action=59&search_keyword=" + text));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as the legacy path but with action=9 and the search_key parameter.
     */
    private boolean searchVideo(Context context, String shaPackage, String text) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.tencent.qqlivetv.open");
            intent.setPackage(shaPackage);
            intent.setData(Uri.parse("tenvideo2://?action=9&search_key=" + text));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An empty preferredPackage falls back to tvvideo if installed, else svideo if installed, else
     * video as the default.
     */
    private void launchVideoApp(String preferredPackage, boolean enable_infomsg) {
        try {
            // 打开不同版本腾讯视频
            String shaPackage = preferredPackage;
            if(TextUtils.isEmpty(shaPackage)) {
                shaPackage = "com.ktcp.video";
                if (VideoUtils.isPackageInstalled(this.context, "com.ktcp.tvvideo")) {
                    shaPackage = "com.ktcp.tvvideo";
                } else if (VideoUtils.isPackageInstalled(this.context, "com.ktcp.svideo")) {
                    shaPackage = "com.ktcp.svideo";
                }
            }

            PackageManager packageManager = this.context.getPackageManager();
            // getLaunchIntentForPackage returns null for a package with no launcher entry. The
            // addFlags call then throws, and control reaches the catch below like any other launch
            // failure.
            Intent intent = packageManager.getLaunchIntentForPackage(shaPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
        } catch (Exception e) {
            // With enable_infomsg false, the failure is silent. Otherwise the user hears an
            // apology and the install service starts, using the same version-code split as
            // promptDownload.
            if (!enable_infomsg) {
                return;
            }

            final String shapk_url =
                    "https://downloads.example/apks/preinstall/com.ktcp.video/update.xml";
            if (!TextUtils.isEmpty(shapk_url)) {
                WordsUtils.sendAudioTextToSynthesizerService(this.context,
                        "抱歉，该设备未找到语音版腾讯视频，请根据提示更新安装！");

                int myVerCode = BaseUtils.getPackageVersionCode(this.context,
                        this.context.getPackageName());
                if (myVerCode > 14026) {
                    BaseUtils.startAppInstallServiceForce(this.context,
                            shapk_url, "下载云视听极光");
                } else {
                    BaseUtils.startAppInstallServiceForce(this.context,
                            shapk_url);
                }
            } else {
                WordsUtils.sendAudioTextToSynthesizerService(this.context,
                        "抱歉,未找到腾讯视频.");
            }
            MyLog.d(tag, "open video app fail, no video app installed!");
        }
    }

    @Override
    public long getDelay() {
        // Fixed at 1000 ms whatever setDelay stored.
        return 1000;
    }

    @Override
    public String getPackageName() {
        // Chooses by installation with the same order as launchVideoApp's fallback: tvvideo, then
        // svideo, then video. It does not read the saved preference.
        if (VideoUtils.isPackageInstalled(this.context, "com.ktcp.tvvideo"))
            return "com.ktcp.tvvideo";
        if (VideoUtils.isPackageInstalled(this.context, "com.ktcp.svideo"))
            return "com.ktcp.svideo";
        return "com.ktcp.video";
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void openVideo() {
        // Launches the saved preferred app, or the installed fallback, and announces a failure to
        // the user.
        MyLog.d(tag, "openVideo");
        launchVideoApp(getDefaultVideoPackage(), true);
    }

    @Override
    public void openVideo(boolean enable_infomsg) {
        // Same as openVideo() but lets the caller silence the failure announcement and install
        // prompt.
        MyLog.d(tag, "openVideo");
        launchVideoApp(getDefaultVideoPackage(), enable_infomsg);
    }

    @Override
    public boolean handleCommand(String extra, String voice) {
        // extra is forwarded as source, which handleVoiceCommand does not read.
        return handleVoiceCommand(this.context, extra, voice);
    }

    @Override
    public void setSource(String packageName) {
    }

    @Override
    public void setDelay(long interval) {
        this.interval = interval;
    }

    @Override
    public void setActive(boolean enabled){
        this.enabled=enabled;
    }

    @Override
    public void setPackageName(String packageName){
        this.cachedPackage=packageName;
    }

    // --- Playback control broadcasts ---

    public void sendPauseControl() {
        // Every control broadcast uses the action com.tencent.qqlivetv.play_control_req with no
        // target package, so any receiver registered for that action gets it. This one sends type
        // 1 with sub_type 2.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 2);
        this.context.sendBroadcast(intent);
    }

    public void sendPlayControl() {
        // Sends type 1 with sub_type 1, the same type as pause and restart.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 1);
        this.context.sendBroadcast(intent);
    }

    public void sendNextEpisode() {
        // Sends type 5 with sub_type 2; the previous-episode and episode-select broadcasts also
        // use type 5.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 2);
        this.context.sendBroadcast(intent);
    }

    public void sendPreviousEpisode() {
        // Sends type 5 with sub_type 1.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 1);
        this.context.sendBroadcast(intent);
    }

    public void sendRestartControl() {
        // Sends type 1 with sub_type 3.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 1);
        intent.putExtra("sub_type", 3);
        this.context.sendBroadcast(intent);
    }

    public void sendSeekControl(int direction, int seconds) {
        // direction goes out as sub_type (2 when handleSeekCommand sees "退", otherwise 1), and
        // seconds goes out as the offset extra.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 2);
        intent.putExtra("sub_type", direction);
        intent.putExtra("offset", seconds);
        this.context.sendBroadcast(intent);
    }

    public boolean handleSeekCommand(String text) {
        // seek forward or backward
        int direction = (text.contains("退") || text.contains("backward"))?2:1;
        // For "快进30秒", if VideoUtils.parseDurationSeconds returns 30, a relative forward seek of
        // 30 is sent. Text containing "到", such as "快进到10分", sends an absolute seek to the parsed
        // time instead. A zero or negative result sends nothing and returns false.
        int seconds = (int) VideoUtils.parseDurationSeconds(text);
        if(seconds>0){
            if(text.contains("到") || text.contains("ward to")) {
                sendSeekToTime(seconds);
            }else {
                sendSeekControl(direction, seconds);
            }
            return true;
        }
        return false;
    }

    public void sendSeekToTime(int time) {
        // An absolute position uses type 3 with a time extra, carrying the seconds that
        // handleSeekCommand parsed.
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 3);
        intent.putExtra("time", time);
        this.context.sendBroadcast(intent);
    }

    public void sendSelectEpisode(int index) {
        // Converts the spoken 1-based episode number to a 0-based index and clamps it at 0. "第3集"
        // becomes index 2, and 0 or a negative number becomes 0.
        index -= 1;
        if (index < 0) {
            index = 0;
        }
        Intent intent = new Intent();
        intent.setAction("com.tencent.qqlivetv.play_control_req");
        intent.putExtra("type", 5);
        intent.putExtra("sub_type", 3);
        intent.putExtra("index", index);
        this.context.sendBroadcast(intent);
    }
}
