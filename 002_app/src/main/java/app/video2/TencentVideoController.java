/*
 * Routes recognised voice text to a video app on the device, identified by three com.ktcp package
 * names. handleCommand passes each utterance to handleVoiceControl, which tries, in order:
 * app-name requests (open or install), general video queries, playback controls, seeks, episode
 * picks, and finally a keyword search inside the chosen package. Playback controls never start an
 * activity; they go out as broadcasts on one shared action, told apart by integer "type" and
 * "sub_type" extras. Package choice prefers the stored setting, and falls back to whichever of the
 * three packages is installed.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

public class TencentVideoController extends VideoController {
    /**
     * Download source passed to the install service by both installVideoApp and the launch-failure
     * path of launchVideoApp.
     */
    private static final String URL_VIDEO_APK_UPDATE =
            "https://ad.data.vendor.example/apks/preinstall/com.ktcp.video/update.xml";

    private Context context;
    private String tag = "TencentVideo";
    private String packageName = null;

    boolean autoPlay = true;
    long delay = 1000;

    public TencentVideoController(Context context) {
        this.context = context;
    }

    private void showUnsupported(int number) {
        String text = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(context, text);
    }

    /**
     * Returns the stored default only when it is one of the three accepted packages and is
     * installed; otherwise null, and callers pick a package by what is installed.
     */
    private String getPreferredVideoPackage() {
        String defaultPackageVideo = new SharedPrefsCtl("com.sellator.quavador.setting").load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(defaultPackageVideo)) return null;
        if (!defaultPackageVideo.equals("com.ktcp.video") &&
                !defaultPackageVideo.equals("com.ktcp.svideo") &&
                !defaultPackageVideo.equals("com.ktcp.tvvideo")) return null;
        if (BaseUtils.checkPackageInstalled(context, defaultPackageVideo)) return defaultPackageVideo;
        return null;
    }

    /**
     * Downloads only when none of the three packages is present; if any one is installed, the user
     * just hears that no download is needed.
     */
    private void installVideoApp() {
        if (!BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")
                && !BaseUtils.checkPackageInstalled(context, "com.ktcp.video")
                && !BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
            String downloadDefaultVideoApp = URL_VIDEO_APK_UPDATE;
            if (!TextUtils.isEmpty(downloadDefaultVideoApp)) {
                String prompt = "vf_download_update_prompt_cn.mp3";
                WordsUtils.sendAudioFileToSynthesizerService(context, prompt);
                // The host app's own version code picks the install-service overload: above 14026
                // the three-argument form with a display label is used, otherwise the two-argument
                // form.
                int ver = BaseUtils.getPackageVersionCode(context, context.getPackageName());
                if (ver > 14026) {
                    String text = "下载云视听极光";
                    BaseUtils.startAppInstallServiceForce(context, downloadDefaultVideoApp, text);
                    return;
                }
                BaseUtils.startAppInstallServiceForce(context, downloadDefaultVideoApp);
            }
            return;
        }
        String text = "亲，该设备已安装云视听极光，不需要再次下载安装！";
        WordsUtils.sendAudioTextToSynthesizerService(context, text);
    }

    /**
     * Returns true when the utterance was consumed; the order of checks matters because later
     * matches are broader, for example a search for any leftover text.
     */
    private boolean handleVoiceControl(final Context context, String category, String asr) {
        if (TextUtils.isEmpty(asr) || context == null) {
            return false;
        }
        // Naming either app name routes to install when "下载" or "安装" appears, and to launching the
        // app otherwise; these checks run before any playback command, so they win.
        if (asr.contains("腾讯视频")) {
            if (asr.contains("下载") || asr.contains("安装")) {
                installVideoApp();
            } else {
                openVideo();
            }
            return true;
        } else if (asr.contains("云视听极光")) {
            if (asr.contains("下载") || asr.contains("安装")) {
                installVideoApp();
            } else {
                openVideo();
            }
            return true;
        } else {
            if (VideoUtils.isVideoQuery(this.context, asr)) {
                openVideo();
                return true;
            }
        }
        // Play, pause, exit, and replay need an exact match of the whole utterance, while next and
        // previous episode only need the phrase to appear somewhere in it.
        if (asr.equals("播放") || asr.equals("开始播放") || asr.equals("继续播放") || asr.equals("全屏播放")) {
            sendPlayBroadcast();
            return true;
        }
        if (asr.equals("暂停") || asr.equals("暂停播放")) {
            sendPauseBroadcast();
            return true;
        }
        if (asr.contains("下一集")) {
            sendNextEpisodeBroadcast();
            return true;
        }
        if (asr.contains("上一集")) {
            sendPreviousEpisodeBroadcast();
            return true;
        }
        if (asr.equals("退出") || asr.equals("退出播放")) {
            return true;
        }
        if (asr.equals("重播") || asr.equals("重新播放")) {
            sendReplayBroadcast();
            return true;
        }
        // A seek needs both a direction word and a time unit, so "快进" alone skips this branch and
        // falls through to the search below.
        if ((asr.contains("快进") || asr.contains("快退") || asr.contains("倒退") || asr.contains("后退")
                || asr.contains("前进") || asr.contains("向前"))
                && (asr.contains("分") || asr.contains("秒") || asr.contains("小时"))) {
            return handleSeekCommand(asr);
        }
        // If no number string can be pulled out, neither branch returns and the text ends up as a
        // search keyword.
        if (asr.contains("第") && asr.contains("集")) {
            String number = BaseUtils.getChineseNumberString(asr);
            if (!TextUtils.isEmpty(number)) {
                selectEpisode(BaseUtils.chineseToNumber(number));
                return true;
            }
        } else if (asr.contains("第") && asr.contains("个")) {
            String number = BaseUtils.getChineseNumberString(asr);
            if (!TextUtils.isEmpty(number)) {
                showUnsupported(BaseUtils.chineseToNumber(number));
                return true;
            }
        }
        // Fallback chain: stored default, then tvvideo if installed, then svideo if installed,
        // else video even when it is not installed, so the search intent below may fail and return
        // false.
        String packageName = getPreferredVideoPackage();
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.ktcp.tvvideo";
            if (!BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")) {
                packageName = "com.ktcp.svideo";
                if (!BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
                    packageName = "com.ktcp.video";
                }
            }
        }
        // Strips "want to watch/learn" prefixes so only the title remains as the search keyword.
        asr = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(asr, "我要观看"), "我想观看");
        asr = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(asr, "我要看"), "我想看");
        asr = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(asr, "我要学"), "我想学");
        // Version code 1190000 or higher uses the newer search URI; older builds get the legacy
        // URI with different action and parameter names.
        if (BaseUtils.getPackageVersionCode(context, packageName) >= 1190000) {
            return startSearch(context, packageName, asr);
        }
        return startSearchLegacy(context, packageName, asr);
    }

    /**
     * Same intent shape as startSearch, but with action=59 and the search_keyword parameter; any
     * failure in startActivity is caught and reported as false.
     */
    private boolean startSearchLegacy(Context context, String packageName, String asr) {
        try {
            Intent searchIntent = new Intent();
            searchIntent.setAction("com.tencent.qqlivetv.open");
            searchIntent.setPackage(packageName);
            // The keyword is concatenated into the URI as is, without encoding.
            searchIntent.setData(Uri.parse("tenvideo2://?action=59&search_keyword=" + asr));
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(searchIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Used for version codes of 1190000 and above; sends action=9 with the search_key parameter.
     */
    private boolean startSearch(Context context, String packageName, String asr) {
        try {
            Intent searchIntent = new Intent();
            searchIntent.setAction("com.tencent.qqlivetv.open");
            searchIntent.setPackage(packageName);
            searchIntent.setData(Uri.parse("tenvideo2://?action=9&search_key=" + asr));
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(searchIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On a null or empty name the order is tvvideo, then svideo, with video as the default; note
     * this differs from getPackageName only in how the default is reached.
     */
    private void launchVideoApp(String packageName, boolean autoInstall) {
        Intent openIntent;
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = "com.ktcp.video";
                if (BaseUtils.checkPackageInstalled(context, "com.ktcp.tvvideo")) {
                    packageName = "com.ktcp.tvvideo";
                } else if (BaseUtils.checkPackageInstalled(context, "com.ktcp.svideo")) {
                    packageName = "com.ktcp.svideo";
                }
            }
            // getLaunchIntentForPackage returns null for a package with no launch activity or not
            // installed, so addFlags throws and control reaches the catch block below.
            openIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(openIntent);
        } catch (Exception e) {
            // Only when autoInstall is set does a launch failure trigger a spoken notice and a
            // forced install; otherwise the failure is silent.
            if (autoInstall) {
                String downloadDefaultVideoApp = URL_VIDEO_APK_UPDATE;
                if (!TextUtils.isEmpty(downloadDefaultVideoApp)) {
                    String text = "抱歉，该设备未找到语音版腾讯视频，请根据提示更新安装！";
                    WordsUtils.sendAudioTextToSynthesizerService(context, text);
                    int ver = BaseUtils.getPackageVersionCode(context, context.getPackageName());
                    if (ver > 14026) {
                        String text2 = "下载云视听极光";
                        BaseUtils.startAppInstallServiceForce(context, downloadDefaultVideoApp, text2);
                    } else {
                        BaseUtils.startAppInstallServiceForce(context, downloadDefaultVideoApp);
                    }
                } else {
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到腾讯视频.");
                }
                MyLog.d(tag, "open video app fail, no video app installed!");
            }
        }
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        if (BaseUtils.checkPackageInstalled(this.context, "com.ktcp.tvvideo")) {
            return "com.ktcp.tvvideo";
        } else if (BaseUtils.checkPackageInstalled(this.context, "com.ktcp.svideo")) {
            return "com.ktcp.svideo";
        }
        return "com.ktcp.video";
    }

    @Override
    public boolean needsLaunch() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(tag, "openVideo");
        launchVideoApp(getPreferredVideoPackage(), true);
    }

    @Override
    public void openVideoChecked(boolean isCheck) {
        MyLog.d(tag, "openVideo");
        launchVideoApp(getPreferredVideoPackage(), isCheck);
    }

    @Override
    public boolean handleCommand(String category, String asr) {
        if (handleVoiceControl(context, category, asr)) {
            return true;
        }
        return false;
    }

    @Override
    public void setSource(String source) {

    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setNeedsLaunch(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void setPackageName(String text) {
        this.packageName = text;
    }

    /**
     * Playback broadcasts use type 1 for play state: sub_type 1 play, 2 pause, 3 replay.
     */
    public void sendPauseBroadcast() {
        Intent pauseIntent = new Intent();
        pauseIntent.setAction("com.tencent.qqlivetv.play_control_req");
        pauseIntent.putExtra("type", 1);
        pauseIntent.putExtra("sub_type", 2);
        context.sendBroadcast(pauseIntent);
    }

    public void sendPlayBroadcast() {
        Intent playIntent = new Intent();
        playIntent.setAction("com.tencent.qqlivetv.play_control_req");
        playIntent.putExtra("type", 1);
        playIntent.putExtra("sub_type", 1);
        context.sendBroadcast(playIntent);
    }

    /**
     * Episode broadcasts use type 5: sub_type 2 next, 1 previous, 3 select by index.
     */
    public void sendNextEpisodeBroadcast() {
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.tencent.qqlivetv.play_control_req");
        nextIntent.putExtra("type", 5);
        nextIntent.putExtra("sub_type", 2);
        context.sendBroadcast(nextIntent);
    }

    public void sendPreviousEpisodeBroadcast() {
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.tencent.qqlivetv.play_control_req");
        nextIntent.putExtra("type", 5);
        nextIntent.putExtra("sub_type", 1);
        context.sendBroadcast(nextIntent);
    }

    public void sendReplayBroadcast() {
        Intent replayIntent = new Intent();
        replayIntent.setAction("com.tencent.qqlivetv.play_control_req");
        replayIntent.putExtra("type", 1);
        replayIntent.putExtra("sub_type", 3);
        context.sendBroadcast(replayIntent);
    }

    /**
     * Relative seek: type 2, with sub_type carrying the direction (1 forward, 2 back, as chosen in
     * handleSeekCommand) and offset in seconds.
     */
    public void sendSeekBroadcast(int type, int offset) {
        Intent seekIntent = new Intent();
        seekIntent.setAction("com.tencent.qqlivetv.play_control_req");
        seekIntent.putExtra("type", 2);
        seekIntent.putExtra("sub_type", type);
        seekIntent.putExtra("offset", offset);
        context.sendBroadcast(seekIntent);
    }

    /**
     * Any utterance with "退" counts as backward, which covers 快退, 倒退 and 后退; every other direction
     * word means forward.
     */
    public boolean handleSeekCommand(String asr) {
        int type = 1;
        if (asr.contains("退") || asr.contains("backward")) {
            type = 2;
        }
        // A duration of zero or less is rejected and returns false, so handleVoiceControl reports
        // the command as not handled.
        int seconds = (int) VideoUtils.parseDurationSeconds(asr);
        if (seconds > 0) {
            // "到" turns the request into an absolute seek: if the parsed duration is 600,
            // seekToTime(600) jumps to the 600-second mark instead of moving by 600 seconds.
            if (asr.contains("到") || asr.contains("ward to")) {
                seekToTime(seconds);
            } else {
                sendSeekBroadcast(type, seconds);
            }
            return true;
        }
        return false;
    }

    /**
     * Absolute seek uses type 3 with a "time" extra in seconds and no sub_type.
     */
    public void seekToTime(int seconds) {
        Intent seekIntent = new Intent();
        seekIntent.setAction("com.tencent.qqlivetv.play_control_req");
        seekIntent.putExtra("type", 3);
        seekIntent.putExtra("time", seconds);
        context.sendBroadcast(seekIntent);
    }

    public void selectEpisode(int number) {
        // episode numbers are 1-based, the player index is 0-based
        int index = number - 1;
        // Clamps zero or negative numbers to the first episode; for example, number 3 sends index
        // 2, and number 0 also sends index 0.
        if (index < 0) {
            index = 0;
        }
        Intent seekIntent = new Intent();
        seekIntent.setAction("com.tencent.qqlivetv.play_control_req");
        seekIntent.putExtra("type", 5);
        seekIntent.putExtra("sub_type", 3);
        seekIntent.putExtra("index", index);
        context.sendBroadcast(seekIntent);
    }
}
