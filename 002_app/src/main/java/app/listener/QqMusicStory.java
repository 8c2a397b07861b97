/*
 * Turns spoken text into commands for a music TV app, sent by intents. search passes the text to
 * handleVoiceCommand, which tries keyword rules in a fixed order: install requests, plain music
 * requests, page-opening phrases, playback controls and seeks, and finally a catch-all search.
 * Page-opening phrases go out as int extras through startMusicIntent, while controls and seeks go
 * out as URIs through sendMusicAction. The URI paths first try an ACTION_VIEW intent when the
 * installed version code reaches 9000000, and otherwise fall back to an explicit dispatcher
 * activity. The install and launch paths speak a prompt and may hand off to an app store or to a
 * URL install.
 */
package app.listener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;
import app.story.StoryHandler;
import appstore.AppStoreController;

import java.net.URLEncoder;

public class QqMusicStory extends StoryHandler {
    private String logTag = "QQMusic";
    private Context context;
    /**
     * Package given to setPackage in startMusicIntent. bind overwrites it, while the URI paths and
     * launchQqMusic always use the fixed package string.
     */
    private String targetPackage = "com.tencent.qqmusictv";

    public QqMusicStory(Context context) {
        this.context = context;
    }


    // Newer QQ Music TV builds take a VIEW intent; otherwise, or if that fails, the dispatcher activity is used.
    private void sendMusicAction(Context context, int action, int m0, int m1) {
        // Version code 9000001 tries the implicit VIEW intent first, while 8999999 skips it and
        // goes straight to the explicit activity.
        boolean use9Action = BaseUtils.getPackageVersionCode(this.context, "com.tencent.qqmusictv") >= 9000000;
        if (use9Action) {
            try {
                Intent intent = new Intent();
                // All three numbers travel as query parameters. For example, action 20, m0 8 and
                // m1 30 give a query of action=20&m0=8&m1=30.
                String uri = "musictv://?action=" + action + "&m0=" + m0 + "&m1=" + m1;
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(uri));
                this.context.startActivity(intent);
                // Returning here keeps the fallback from starting a second activity once the VIEW
                // intent has started.
                return;
            } catch (Exception e) {
            }
        }
        // Reached for older versions, or when the VIEW start threw. Failures here are swallowed,
        // so callers cannot tell whether anything opened.
        try {
            Intent intent = new Intent();
            intent.setClassName("com.tencent.qqmusictv", "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            intent.setAction("com.ktcp.music.MusicTV");
            String musicUri = "musictv://?action=" + action + "&m0=" + m0 + "&m1=" + m1;
            intent.setData(Uri.parse(musicUri));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Speaks a notice and stops if the package is already present. It stops with a spoken refusal
     * when the checkFeatures flag is not granted, and otherwise acts only if the update URL
     * answers within the 1000 limit passed to isUrlReachable.
     */
    private void installQqMusic() {
        boolean installed = BaseUtils.checkPackageInstalled(this.context, "com.tencent.qqmusictv");
        if (installed) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装QQ音乐，不需要再次下载安装！");
            return;
        }
        AuthorizeController authorizeController = AuthorizeController.getInstance(this.context);
        boolean inApp = authorizeController.checkFeatures(33554432l);
        if (!inApp) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版QQ音乐软件");
            return;
        }
        String url = "http://ad.data.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
        // When the URL is unreachable the method ends with no spoken feedback.
        if (!TextUtils.isEmpty(url) && MusicUtils.isUrlReachable(url, 1000)) {
            // When an app store is available it runs the download itself; otherwise a prompt is
            // played and a plain update request is sent.
            boolean hasStore = AppStoreController.getInstance(this.context).hasAvailableStore();
            if (hasStore) {
                AppStoreController.getInstance(this.context).handleVoiceCommand("下载QQ音乐");
            } else {
                SpeechUtils.sendAudioFileToSynthesizerService(this.context, "vf_download_update_prompt_cn.mp3");
                // The prompt audio plays first, then the install request uses the same URL that
                // passed the reachability check.
                SpeechUtils.startAppInstallByUrl(this.context, url);
            }
        }
    }


    /**
     * Sends action and m0 as int extras and mb as a boolean to targetPackage, which bind may
     * replace. Returns true only if startActivity did not throw.
     */
    private boolean startMusicIntent(Context context, int action, int m0, int m1, boolean mb) {
        // Stays false when startActivity throws, and handleVoiceCommand returns this value
        // directly as the result of the page-opening rules.
        boolean result = false;
        try {
            Intent intent = new Intent("com.ktcp.music.MusicTV");
            intent.setPackage(this.targetPackage);
            intent.putExtra("action", action);
            intent.putExtra("m0", m0);
            intent.putExtra("mb", mb);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Rules are tried top to bottom and the first match wins, so their order decides meaning. The
     * next-track phrases come before the generic play rule, and the playlist phrase comes before
     * the short play rule, because both contain 播放. Returns false for empty input, a null context
     * or an empty search query.
     */
    private boolean handleVoiceCommand(Context context, String input) {
        if (TextUtils.isEmpty(input) || context == null) {
            return false;
        }
        // A download or install verb together with one of the app names runs the install flow
        // instead of a search.
        if ((input.contains("QQ音乐") || input.contains("qq音乐") || input.contains("腾讯音乐")) &&
                (input.contains("下载") || input.contains("安装"))) {
            installQqMusic();
            return true;
        }

        // Requests that isMusicRequest accepts only open the app; the text itself is not
        // forwarded.
        if (MusicUtils.isMusicRequest(input)) {
            launchQqMusic();
            return true;
        }

        // Length limits keep these page rules to short commands. 打开电台 has 4 characters and opens
        // action 5, while a longer sentence ending in 电台 falls through and may end as a search.
        if (input.endsWith("电台") && input.length() < 6) {
            return startMusicIntent(context, 5, 0, 0, false);
        }
        if (input.endsWith("热门歌手") && input.length() < 8) {
            return startMusicIntent(context, 4, 0, 0, false);
        }
        if ((input.endsWith("最新歌曲")) && input.length() < 8) {
            return startMusicIntent(context, 2, 0, 0, false);
        }
        if (input.endsWith("排行榜") && input.length() < 8) {
            return startMusicIntent(context, 1, 0, 0, false);
        }
        if ((input.endsWith("我喜欢的歌曲")) && input.length() < 10) {
            return startMusicIntent(context, 7, 0, 0, false);
        }
        // This rule has no length limit, so any input ending in 我的收藏 or containing 打开收藏 opens
        // action 7.
        if ((input.endsWith("我的收藏")) || (input.contains("打开收藏"))) {
            return startMusicIntent(context, 7, 0, 0, false);
        }
        if (input.contains("最近播放") && input.length() < 6) {
            return startMusicIntent(context, 9, 0, 0, false);
        }

        // Action 26 opens sub-pages chosen by m0: 0 here, 3 for 乐库, 4 for the children's phrases
        // and 1 for the recommendation phrases.
        if (input.contains("打开我的") && input.length() < 6) {
            return startMusicIntent(context, 26, 0, 0, false);
        }
        if (input.endsWith("乐库") && input.length() < 6) {
            return startMusicIntent(context, 26, 3, 0, false);
        }
        if (((input.endsWith("儿童歌曲")) || (input.endsWith("打开儿童")))
                && input.length() < 8) {
            return startMusicIntent(context, 26, 4, 0, false);
        }
        if (((input.endsWith("推荐歌曲")) || (input.endsWith("打开推荐")))
                && input.length() < 8) {
            return startMusicIntent(context, 26, 1, 0, false);
        }

        if (input.contains("打开登录") && input.length() < 6) {
            return startMusicIntent(context, 28, 0, 0, false);
        }



        // Next-track synonyms match anywhere in the text and send control action 20 with m0 3. The
        // later control rules use the same action with other m0 values.
        if (input.contains("下一首") || input.contains("切歌") || input.contains("不要这首歌") || input.contains("换一首") || input.contains("跳过这首歌")
                || input.contains("不听这首歌") || input.contains("不唱这首歌") || input.contains("下一曲") || input.contains("下一个")) {
            sendMusicAction(context, 20, 3, 0);
            return true;
        }
        // startsWith plus the length limit keeps longer sentences that only mention 暂停 or 停止 from
        // being read as commands.
        if (input.startsWith("暂停") && input.length() < 6) {
            sendMusicAction(context, 20, 1, 0);
            return true;
        }
        if (input.startsWith("停止") && input.length() < 6) {
            sendMusicAction(context, 20, 9, 0);
            return true;
        }

        // The play-mode phrases differ only in m0: 101 for 单曲循环, 103 for 顺序播放 and 105 for 随机播放.
        if (input.contains("单曲循环") && input.length() < 8) {
            sendMusicAction(context, 20, 101, 0);
            return true;
        }
        if (input.contains("顺序播放") && input.length() < 8) {
            sendMusicAction(context, 20, 103, 0);
            return true;
        }
        if (input.contains("随机播放") && input.length() < 8) {
            sendMusicAction(context, 20, 105, 0);
            return true;
        }

        if (input.contains("上一首") || input.contains("上一曲") || input.contains("上一个")
            ) {
            sendMusicAction(context, 20, 2, 0);
            return true;
        }
        // The playlist is opened by a simulated MENU key rather than an intent.
        if (input.contains("播放列表")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_MENU);
            return true;
        }

        // Catches short leftovers such as 播放 alone. Longer text containing 播放 continues on toward
        // the search.
        if (input.contains("播放") && input.length() < 6) {
            sendMusicAction(context, 20, 0, 0);
            return true;
        }

        // Seek words count only when a time unit is present; otherwise the text continues to the
        // later rules.
        if (input.contains("快进") || input.contains("快退") || input.contains("倒退") || input.contains("后退") || input.contains("前进") || input.contains("向前")) {
            if (input.contains("分") || input.contains("秒") || input.contains("小时")) {
                return handleSeekCommand(input);
            }
        }
        // An ordinal such as 第N首 gets a spoken not-supported reply when getChineseNumberString
        // returns a non-empty string. If it returns nothing, the text falls through to the search.
        if (input.contains("第") && input.contains("首")) {
            String index = BaseUtils.getChineseNumberString(input);
            if (!TextUtils.isEmpty(index)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (input.contains("第") && input.contains("个")) {
            String index = BaseUtils.getChineseNumberString(input);
            if (!TextUtils.isEmpty(index)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        } else {
            // The favourite and MV rules run only when neither ordinal form matched. The cancel
            // check comes first so that 取消收藏这首歌 is not read as adding a favourite.
            if (input.contains("收藏") && input.contains("取消")) {
                sendMusicAction(context, 20, 6, 0);
                return true;
            } else if (input.contains("收藏这首歌") || input.contains("收藏本首歌")) {
                sendMusicAction(context, 20, 5, 0);
                return true;
            } else if (input.contains("打开mv") || input.contains("打开m v")) {
                sendMusicAction(context, 20, 4, 0);
                return true;
            }
        }

        String query;
        if (input.startsWith("搜索") || input.startsWith("查找")
                ) {
            // The 搜索 prefix is removed first, then 查找, and the remaining text is the search key.
            // Unprefixed text goes through cleanQuery instead.
            query = WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(input, "搜索"), "查找");
        } else {
            query = MusicUtils.cleanQuery(input);
        }

        Intent intent = new Intent();
        String intentUri = "";
        try {
            String songName = query;
            // m1 is false for prefixed searches and true for cleaned free text; mb is false in
            // both.
            if (input.startsWith("搜索") || input.startsWith("查找")
                    ) {
                intentUri = "musictv://?action=8&search_key=" + URLEncoder.encode(songName, "UTF-8") + "&m1=false&mb=false";
            } else {
                intentUri = "musictv://?action=8&search_key=" + URLEncoder.encode(songName, "UTF-8") + "&m1=true&mb=false";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checked after the URI is built, so input that cleans to nothing returns false without
        // starting any activity.
        if (TextUtils.isEmpty(query))
            return false;
        // Uses the same two-stage launch as sendMusicAction, but reports the outcome.
        // ActivityNotFoundException from the fallback is caught silently and ends in false.
        boolean use9Action = BaseUtils.getPackageVersionCode(context, "com.tencent.qqmusictv") >= 9000000;
        if (use9Action) {
            try {
                Uri uri = Uri.parse(intentUri);
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }
        try {
            intent = new Intent();
            intent.setClassName("com.tencent.qqmusictv", "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            intent.setAction("com.ktcp.music.MusicTV");
            intent.setData(Uri.parse(intentUri));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Any dir other than 1 seeks backward. A dir of 1 sends m0 7, anything else sends m0 8, and
     * the step goes in m1.
     */
    private void seekRelative(int dir, int stepSeconds) {
        if (dir == 1) {
            sendMusicAction(this.context, 20, 7, stepSeconds);
        } else {
            sendMusicAction(this.context, 20, 8, stepSeconds);
        }
    }

    /**
     * 处理快进/快退命令
     * 根据输入判断是快进还是快退，解析时间长度后执行相应操作
     *
     * @param input 输入的命令文本
     * @return 命令是否已处理
     */
    private boolean handleSeekCommand(String input) {
        // 判断是快进还是快退
        int direction = (input.contains("退") || input.contains("backward")) ? -1 : 1;
        
        // 解析时间长度
        int stepSeconds = (int)MusicUtils.parseDuration(input);
        
        // If parseDuration yields 30 for 快退30秒, the 退 character selects direction -1 and
        // seekRelative sends m0 8 with m1 30. With 到 in the text, the same 30 becomes an absolute
        // position instead. A result of zero or less sends nothing but still returns true, so the
        // text is never searched.
        if (stepSeconds > 0) {
            // 判断是到某个位置还是相对当前位置的调整
            if (input.contains("到") || input.contains("ward to")) {
                seekToPosition(stepSeconds);
            } else {
                seekRelative(direction, stepSeconds);
            }
        }
        // 即使 stepSeconds 小于等于0，我们也处理了命令，只是没有执行特定的操作
        return true;
    }

    /**
     * An absolute seek sends m0 10 with the target seconds in m1.
     */
    private void seekToPosition(int seconds) {
        sendMusicAction(this.context, 20, 10, seconds);
    }


    /**
     * The package name is ignored; only the spoken text drives dispatch.
     */
    @Override
    public boolean search(String packageName, String input) {
        return handleVoiceCommand(this.context, input);
    }

    /**
     * The message replaces targetPackage, which only startMusicIntent reads.
     */
    @Override
    public void bind(String message) {
        targetPackage = message;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launch entry, so addFlags
     * throws and the catch runs the missing-app path. Any startActivity failure lands there too.
     */
    public void launchQqMusic() {
        Intent launchIntent = null;
        try {
            PackageManager manager = this.context.getPackageManager();
            launchIntent = manager.getLaunchIntentForPackage("com.tencent.qqmusictv");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(launchIntent);
        } catch (Exception e) {
            AuthorizeController authorizeController = AuthorizeController.getInstance(this.context);
            boolean inApp = authorizeController.checkFeatures(33554432l);
            if (!inApp) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音故事功能");
                return;
            }
            String url = "http://ad.data.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
            // Unlike installQqMusic, an unreachable URL still gets a spoken apology. The log line
            // is written on every failure path except the feature refusal.
            if (!TextUtils.isEmpty(url) && MusicUtils.isUrlReachable(url, 1000)) {
                boolean hasStore = AppStoreController.getInstance(this.context).hasAvailableStore();
                if (hasStore) {
                    AppStoreController.getInstance(this.context).handleVoiceCommand("下载QQ音乐");
                } else {
                    SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到QQ音乐，请根据提示更新安装！");
                    SpeechUtils.startAppInstallByUrl(this.context, url);
                }
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到QQ音乐.");
            }
            MyLog.d(logTag, "open story app fail, no story app installed!");
        }
    }
}
