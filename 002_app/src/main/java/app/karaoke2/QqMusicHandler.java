/*
 * Turns recognized voice text into commands for a TV music app. handleText passes the text to
 * handleCommand, which walks an ordered chain of keyword tests: install requests go to
 * promptDownloadMusic, a general music request to openMusicApp, page commands to sendMusicIntent,
 * playback commands to openMusicUri (seeks go through handleSeek), and unmatched text becomes a
 * search URI. openMusicUri and the search path both try a VIEW intent on newer app versions and
 * fall back to an explicit dispatcher activity. The only shared state is the constructor's context
 * and packageName, which setPackageName can replace.
 */
package app.karaoke2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.net.URLEncoder;

public class QqMusicHandler extends CommandHandler {
    /**
     * Read only by sendMusicIntent; every other path names the package by literal, so
     * setPackageName does not redirect them.
     */
    private String packageName = "com.tencent.qqmusictv";
    /**
     * Set once in the constructor and used by every launch, speech and package lookup in the
     * class.
     */
    private Context context;
    private String logTag = "QQMusic";

    public QqMusicHandler(Context context) {
        this.context = context;
    }

    private void openMusicUri(Context context, int action, int m0, int m1) {

        // An installed version code of 9000000 or more selects the implicit VIEW route; a lower
        // code, or a VIEW start that throws, falls through to the explicit component below.
        if (BaseUtils.getPackageVersionCode(
                this.context, "com.tencent.qqmusictv") >= 9000000) {
            try {
                Intent intent = new Intent();
                String data = "musictv://?action=" + action + "&m0=" + m0
                        + "&m1=" + m1;
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(data));
                this.context.startActivity(intent);
                // Returning here keeps the fallback from starting a second activity after the VIEW
                // start succeeded.
                return;
            } catch (Exception e) {
            }
        }

        // Fallback names the dispatcher activity directly and adds the custom action, sending the
        // same URI with the same flags.
        try {
            Intent intent = new Intent ();
            intent.setClassName(
                    "com.tencent.qqmusictv",
                    "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            intent.setAction("com.ktcp.music.MusicTV");
            String uri = "musictv://?action=" + action + "&m0=" + m0 + "&m1="
                    + m1;
            intent.setData(Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 提示下载音乐应用
     */
    private void promptDownloadMusic() {
        // An installed app only gets a spoken notice; the install service is never started for it.
        if (MusicUtils.isPackageInstalled(context, "com.tencent.qqmusictv")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装QQ音乐，不需要再次下载安装！");
        } else {
            String updateUrl = "http://apps.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
            // The installer starts only when the update descriptor answers within the timeout of
            // 1000 given to isUrlReachable; otherwise nothing is spoken or started.
            if (!TextUtils.isEmpty(updateUrl) && MusicUtils.isUrlReachable(updateUrl, 1000)) {
                WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
                BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载QQ音乐");
            }
        }
    }


    /**
     * 发送音乐控制Intent
     * @param context 上下文
     * @param action Intent动作
     * @return 是否发送成功
     */
    private boolean sendMusicIntent(Context context, int action, int m0, int m1, boolean mobile) {
        try {
            // Passes the command as extras rather than a URI, aimed at packageName instead of a
            // fixed component; the intent carries action, m0 and mb, and any launch failure
            // returns false.
            Intent intent = new Intent("com.ktcp.music.MusicTV");
            intent.setPackage(packageName);
            intent.putExtra("action", action);
            intent.putExtra("m0", m0);
            intent.putExtra("mb", mobile);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 处理音乐播放指令
     * @param context 上下文
     * @param text 用户语音指令文本
     * @return 是否处理成功
     */
    private boolean handleCommand(Context context, String text) {
        // Null context or empty text is rejected before any keyword test.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // 处理QQ音乐相关指令
        if ((text.contains("QQ音乐") || text.contains("qq音乐") || text.contains("腾讯音乐"))
                && (text.contains("下载") || text.contains("安装"))) {
            // Install requests are tested first, so text naming the app together with a download
            // or install word is never treated as a music request or a search.
            promptDownloadMusic();
            return true;
        } else if (MusicUtils.isMusicRequest(text)) {
            openMusicApp();
            return true;
        }
        // 处理具体播放指令
        else if (text.endsWith("电台") && text.length() < 6) {
            // 打开电台
            return sendMusicIntent(this.context, 5, 0, 0, false);

        } else if (text.endsWith("热门歌手") && text.length() < 8) {
            // 打开热门歌手
            return sendMusicIntent(this.context, 4, 0, 0, false);

        } else if (text.endsWith("最新歌曲") && text.length() < 8) {
            // 打开最新歌曲
            return sendMusicIntent(this.context, 2, 0, 0, false);

        } else if (text.endsWith("排行榜") && text.length() < 8) {
            // 打开排行榜
            return sendMusicIntent(this.context, 1, 0, 0, false);

        } else if (text.endsWith("我喜欢的歌曲") && text.length() < 10) {
            // 我喜欢的歌曲
            return sendMusicIntent(this.context, 7, 0, 0, false);

        } else if (text.endsWith("我的收藏") || text.contains("打开收藏")) {
            // 打开我的喜欢
            return sendMusicIntent(this.context, 7, 0, 0, false);

        } else if (text.contains("最近播放") && text.length() < 6) {
            // 打开最近播放
            return sendMusicIntent(this.context, 9, 0, 0, false);

        } else if (text.contains("打开我的") && text.length() < 6) {
            // 打开我的
            return sendMusicIntent(this.context, 26, 0, 0, false);

        } else if (text.endsWith("乐库") && text.length() < 6) {
            // 打开乐库
            return sendMusicIntent(this.context, 26, 3, 0, false);

        } else if ((text.endsWith("儿童歌曲") || text.endsWith("打开儿童")) && text.length() < 8) {
            // 打开儿童
            return sendMusicIntent(this.context, 26, 4, 0, false);
        } else if ((text.endsWith("推荐歌曲") || text.endsWith("打开推荐")) && text.length() < 8) {
            // 打开推荐
            return sendMusicIntent(this.context, 26, 1, 0, false);
        } else if (text.contains("打开登录") && text.length() < 6) {
            // 打开登陆
            return sendMusicIntent(this.context, 28, 0, 0, false);

        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不听这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            // 下一首
            openMusicUri(this.context, 20, 3, 0);
            // Transport commands report success as soon as openMusicUri returns, since it gives no
            // result of its own.
            return true;
        } else if (text.startsWith("暂停") && text.length() < 6) {
            // 暂停
            openMusicUri(this.context, 20, 1, 0);
            return true;
        } else if (text.startsWith("停止") && text.length() < 6) {
            // 停止
            openMusicUri(this.context, 20, 9, 0);
            return true;
        } else if (text.contains("单曲循环") && text.length() < 8) {
            // 切换单曲循环
            openMusicUri(this.context, 20, 101, 0);
            return true;
        } else if (text.contains("顺序播放") && text.length() < 8) {
            // 切换顺序播放
            openMusicUri(this.context, 20, 103, 0);
            return true;
        } else if (text.contains("随机播放") && text.length() < 8) {
            // 切换随机播放
            openMusicUri(this.context, 20, 105, 0);
            return true;
        } else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            // 上一首
            openMusicUri(this.context, 20, 2, 0);
            return true;
        } else if (text.contains("播放列表")) {
            // 播放列表
            WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MENU);
            // The playlist is opened by a MENU key event rather than a URI; this test precedes the
            // short 播放 test so '播放列表' never becomes plain play.
            return true;
        } else if (text.contains("播放") && text.length() < 6) {
            // 播放
            openMusicUri(this.context, 20, 0, 0);
            // Only text under 6 chars is plain play; text of 6 or more chars containing 播放 reaches
            // the search path instead.
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // 滚动
            return handleSeek(text);
        } else if (text.contains("第") && text.contains("首")) {
            // A 第…首 phrase with a parsed number is answered as unsupported; without a number the
            // chain ends here and the text goes on to be searched.
            if (!TextUtils.isEmpty(BaseUtils.getChineseNumberString(text))) {
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            if (!TextUtils.isEmpty(BaseUtils.getChineseNumberString(text))) {
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (text.contains("收藏") && text.contains("取消")) {
            // 取消喜欢
            openMusicUri(this.context, 20, 6, 0);
            // Cancel is tested before the save phrases, so '取消收藏这首歌' cancels rather than saves.
            return true;
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            // 收藏这首歌
            openMusicUri(this.context, 20, 5, 0);
            return true;
        } else if (text.contains("打开mv") || text.contains("打开m v")) {
            // 打开Mv
            openMusicUri(this.context, 20, 4, 0);
            return true;
        }

        // 处理搜索指令
        String keyword = "";
        // uri stays empty if encoding throws, while keyword is already set.
        String uri = "";
        if (text.startsWith("搜索") || text.startsWith("查找")) {
            keyword = WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(text, "搜索"), "查找");
            try {
                // URLEncoder turns Chinese text into percent-escaped UTF-8 bytes and spaces into
                // '+', so the keyword cannot break the query string.
                uri = "musictv://?action=8&search_key="
                        + URLEncoder.encode(keyword, "UTF-8")
                        + "&m1=false&mb=false";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            keyword = MusicUtils.cleanQuery(text);
            try {
                uri = "musictv://?action=8&search_key="
                        + URLEncoder.encode(keyword, "UTF-8")
                        + "&m1=true&mb=false";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nothing to search: false is returned without launching anything, so the caller sees the
        // text as unhandled.
        if (TextUtils.isEmpty(keyword)) return false;

        // Same two-step launch as openMusicUri, but success is reported here: true after either
        // start succeeds, false only when both attempts fail.
        if (BaseUtils.getPackageVersionCode(
                this.context, "com.tencent.qqmusictv") >= 9000000) {
            try {
                Uri smartUri = Uri.parse(uri);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(smartUri);
                this.context.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }

        try {
            Intent intent = new Intent ();
            intent.setClassName(
                    "com.tencent.qqmusictv",
                    "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            intent.setAction("com.ktcp.music.MusicTV");
            intent.setData(Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // not have QQMusic
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fallback
        return false;
    }

    /**
     * DIRECTION 1 sends m0 7, any other value sends m0 8, each with the seconds carried in m1.
     */
    private void seekRelative(int DIRECTION, int lastingSeconds) {
        if (DIRECTION == 1) {
            // 向前滚动
            openMusicUri(context, 20, 7, lastingSeconds);
        } else {
            // 向后滚动
            openMusicUri(context, 20, 8, lastingSeconds);
        }
    }

    /**
     * 跳转到指定时间点
     * @param lastingSeconds 时间点（秒）
     */
    private void seekToPosition(int lastingSeconds) {
        // 跳转到指定时间点
        openMusicUri(context, 20, 10, lastingSeconds);
    }

    /**
     * 解析音频跳转指令
     * @param text 用户语音指令
     * @return 是否处理成功
     */
    private boolean handleSeek(String text) {
        // 解析跳转方向：1表示向前，2表示向后
        int DIRECTION = (text.contains("退") || text.contains("backward")) ? 2 : 1;

        // 解析时长参数
        int lastingSeconds = (int) MusicUtils.parseDuration(text);
        // Example: '快退30秒', if parseDuration yields 30, contains 退 and no 到, so seekRelative(2,
        // 30) sends action 20, m0 8, m1 30; with 到 it would jump to position 30 instead. A
        // non-positive duration sends nothing, yet true is still returned so the command counts as
        // handled.
        if (lastingSeconds > 0) {

            // 处理具体的跳转指令
            if (text.contains("到") || text.contains("ward to")) {
                // 具体时间点跳转
                seekToPosition(lastingSeconds);
            } else {
                // 相对时间跳转
                seekRelative(DIRECTION, lastingSeconds);
            }
        }
        return true;
    }

    @Override
    public void setAction(String action) {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleText(String text) {
        // All text commands enter here; false means neither a branch nor the search consumed the
        // text.
        return handleCommand(context, text);
    }

    @Override
    public void setTargetPackage(String targetPackage) {

    }

    @Override
    public void openMusicApp(){
        MyLog.d(logTag, "open music");
        try {
            // getLaunchIntentForPackage returns null when the package has no launch entry, so
            // addFlags then throws and the catch block handles the missing app.
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.qqmusictv");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e){
            // A reachable descriptor gets a spoken apology plus a forced install; an unreachable
            // one gets the apology only. The failure is logged in both cases.
            String updateUrl = "http://apps.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
            if (!TextUtils.isEmpty(updateUrl) && MusicUtils.isUrlReachable(updateUrl, 1000)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到QQ音乐，请根据提示更新安装！");
                BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载QQ音乐");
            } else {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到QQ音乐.");
            }
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

}
