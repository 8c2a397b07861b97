/*
 * Turns recognized speech text into commands for the music TV app. handleText checks phrases in a
 * fixed order. Each match opens a screen by activity intent, sends a playback command through
 * sendMusicAction, starts a search by URI, or, when the text asks to download or install the app,
 * reports the install state by speech. processQuery is the entry point and always uses the
 * constructor's context. sendMusicAction and the search path try a broadcast or a VIEW intent when
 * the installed version code is at least 9000000, and otherwise or on failure fall back to the
 * dispatcher activity with the same URI. Seek phrases go through handleSeek, which parses a
 * duration and picks relative or absolute seeking.
 */
package app.story.providers;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import appstore.AppStoreController;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.net.URLEncoder;

import parser.TextParser;

public class QqMusicStoryHandler extends StoryHandler {
    private String logTag = "QQMusic";
    private Context context;
    
    /**
     * Package used only by startMusicActivity; setPackageName replaces it, while the other methods
     * address the fixed package string directly.
     */
    private String packageName = "com.tencent.qqmusictv";
    
    public QqMusicStoryHandler(Context paramContext) {
        this.context = paramContext;
    }
    
    /**
     * Packs action, m0 (teminate) and m1 (value) into one query string; for example action 20, m0
     * 7, m1 30 gives action=20&m0=7&m1=30. All failures are swallowed, so callers cannot tell
     * whether the command arrived.
     */
    private void sendMusicAction(Context context, int action, int teminate, int value) {
        // Newer versions take commands by broadcast; older ones through the dispatcher activity
        if (BaseUtils.getPackageVersionCode(this.context, "com.tencent.qqmusictv") >= 9000000) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("musictv://?action=" + action + "&m0=" + teminate + "&m1=" + value));
                intent.setComponent(new ComponentName("com.tencent.qqmusictv", "com.tencent.qqmusiccar.app.reciver.BroadcastReceiverCenterForThird"));
                this.context.sendBroadcast(intent);
                // Returning here skips the activity fallback; an exception from the broadcast
                // instead falls through to it.
                return;
            }
            catch (Exception ex) {
            }
        }
        try {
            Intent localIntent = new Intent();
            localIntent.setClassName("com.tencent.qqmusictv", "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            localIntent.setAction("com.ktcp.music.MusicTV");
            localIntent.setData(Uri.parse("musictv://?action=" + action + "&m0=" + teminate + "&m1=" + value));
            localIntent.addFlags(335544320);
            context.startActivity(localIntent);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Answers by speech in three tiers: an installed app gets an already-installed notice; a
     * device without feature flag 0x2000000 gets a not-found message; otherwise an install starts,
     * through the app store controller's voice command when a store exists, else with a prompt
     * audio file and an install from the update URL.
     */
    private void announceInstallState() {
        if (BaseUtils.checkPackageInstalled(context, "com.tencent.qqmusictv")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装QQ音乐，不需要再次下载安装！");
            return;
        }
        if (!AuthorizeController.getInstance(context).checkFeatures(0x2000000L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版QQ音乐软件");
            return;
        }
        String updateUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
        if(TextUtils.isEmpty(updateUrl)) {
            return;
        }
        if (AppStoreController.getInstance(context).hasAvailableStore()) {
            AppStoreController.getInstance(context).handleVoiceCommand("下载QQ音乐");
        }else {
            SpeechUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
            SpeechUtils.startAppInstallByUrl(context, updateUrl);
        }
    }
     
    /**
     * Sends the MusicTV action to packageName with the action code and m0 as int extras and the
     * boolean as extra mb. It returns false instead of throwing when no activity takes the intent,
     * and handleText passes that back as not handled.
     */
    private boolean startMusicActivity(Context context, int action, int temp, int temp2, boolean res) {
        try {
            Intent intent = new Intent("com.ktcp.music.MusicTV");
            intent.setPackage(packageName);
            intent.putExtra("action", action);
            intent.putExtra("m0", temp);
            intent.putExtra("mb", res);
            intent.addFlags(268435456);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the text was consumed. Order matters in the phrase chain below because the
     * first match wins and returns.
     */
    private boolean handleText(Context context, String text) {
        if(TextUtils.isEmpty(text)) {
            return false;
        }

        if(null == context) {
            return false;
        }

        // The negated test is true unless the text both names the app and contains a download or
        // install word. For example, a request to download the music app skips the whole chain and
        // reaches announceInstallState.
        if(!(text.contains("QQ音乐") || text.contains("qq音乐") || text.contains("腾讯音乐"))
                 || !(text.contains("下载") || text.contains("安装"))) {
            if(TextParser.isOpenAppCommand(text)) {
                openQqMusic();
                return true;
            }

            // Length bounds keep short screen commands from catching longer requests: the radio
            // word is two characters, so under six allows at most three characters before it, and
            // a longer sentence ending the same way falls through to search.
            if(text.endsWith("电台") && text.length() < 6) {
                return startMusicActivity(this.context, 5, 0, 0, false);
            }
            
            if(text.endsWith("热门歌手") && text.length() < 8) {
                return startMusicActivity(this.context, 4, 0, 0, false);
            }

            if(text.endsWith("最新歌曲") && text.length() < 8) {
                return startMusicActivity(this.context, 2, 0, 0, false);
            }
            
            if(text.endsWith("排行榜") && text.length() < 8) {
                return startMusicActivity(this.context, 1, 0, 0, false);
            }
            
            if(text.endsWith("我喜欢的歌曲") && text.length() < 10) {
                return startMusicActivity(this.context, 7, 0, 0, false);
            }
            
            // Unlike its neighbours this test has no length bound, so any text ending in the
            // my-collection phrase or containing open-collection opens the same screen as the
            // liked-songs phrase (action 7).
            if(text.endsWith("我的收藏") || text.contains("打开收藏")) {
                return startMusicActivity(this.context, 7, 0, 0, false);
            }

            if(text.contains("最近播放") && text.length() < 6) {
                return startMusicActivity(this.context, 9, 0, 0, false);
            }

            if(text.contains("打开我的") && text.length() < 6) {
                return startMusicActivity(this.context, 26, 0, 0, false);
            }

            if(text.endsWith("乐库") && text.length() < 6) {
                return startMusicActivity(this.context, 26, 3, 0, false);
            }
            
            if((text.endsWith("儿童歌曲") || text.endsWith("打开儿童")) && text.length() < 8) {
                return startMusicActivity(this.context, 26, 4, 0, false);
            }
            
            if((text.endsWith("推荐歌曲") || text.endsWith("打开推荐")) && text.length() < 8) {
                return startMusicActivity(this.context, 26, 1, 0, false);
            }
            
            if(text.contains("打开登录") && text.length() < 6) {
                return startMusicActivity(this.context, 28, 0, 0, false);
            }
            
            // Next-track phrases match anywhere in the text and are checked before pause, stop and
            // play, so a sentence that says both next and play is treated as next.
            if(text.contains("下一首") || text.contains("切歌")
                || text.contains("不要这首歌") || text.contains("跳过这首歌")
                || text.contains("不听这首歌") ||text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")) {
                sendMusicAction(this.context, 20, 3, 0);
                return true;
            }

            if(text.startsWith("暂停") && text.length() < 6) {
                sendMusicAction(this.context, 20, 1, 0);
                return true;
            }

            if(text.startsWith("停止") && text.length() < 6) {
                sendMusicAction(this.context, 20, 9, 0);
                return true;
            }

            if(text.contains("单曲循环") && text.length() < 8) {
                sendMusicAction(this.context, 20, 101, 0);
                return true;
            }

            if(text.contains("顺序播放") && text.length() < 8) {
                sendMusicAction(this.context, 20, 103, 0);
                return true;
            }

            if(text.contains("随机播放") && text.length() < 8) {
                sendMusicAction(this.context, 20, 105, 0);
                return true;
            }

            if(text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
                sendMusicAction(this.context, 20, 2, 0);
                return true;
            }

            // Checked before the bare play test because the playlist phrase also contains the play
            // word; it is sent as key 82 through WordsUtils rather than as a music action.
            if(text.contains("播放列表")) {
                WordsUtils.requireKeyActionDefault(this.context, 82);
                return true;
            }

            // Only text under six characters that contains the play word resumes playback; longer
            // play requests fall through to search.
            if(text.contains("播放") && text.length() < 6) {
                sendMusicAction(this.context, 20, 0, 0);
                return true;
            }

            // A seek needs both a direction word and a time unit word (minute, second or hour).
            // handleSeek always returns true, so such text is consumed even when no duration
            // parses.
            if((text.contains("快进") || text.contains("快退")
               || text.contains("倒退") || text.contains("后退")
               || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒")
                    || text.contains("小时"))) {
               return handleSeek(text);
            }

            // Ordinal requests containing a Chinese number get a spoken not-supported reply.
            // Without a number the chain skips the collect and MV checks below and goes on to
            // search.
            if(text.contains("第") && text.contains("首")) {
                String chn = BaseUtils.getChineseNumberString(text);
                if(!TextUtils.isEmpty(chn)) {
                    WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                    return true;
                }
            } else if(text.contains("第") && text.contains("个")) {
                String chn = BaseUtils.getChineseNumberString(text);
                if(!TextUtils.isEmpty(chn)) {
                    WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                    return true;
                }
            } else if(text.contains("收藏") && text.contains("取消")) {
                sendMusicAction(this.context, 20, 6, 0);
                return true;
            } else if(text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
                sendMusicAction(this.context, 20, 5, 0);
                return true;
            } else if(text.contains("打开mv") || text.contains("打开m v")) {
                sendMusicAction(this.context, 20, 4, 0);
                return true;
            }

            // Builds the search URI. Text with an explicit search or find prefix has the prefix
            // stripped and is sent with m1=false; other text is reduced to a keyword by TextParser
            // and sent with m1=true. The key is URL-encoded as UTF-8, so each Chinese character
            // becomes three percent escapes.
            String keyWords = "";
            String key;
            if(text.startsWith("搜索") || text.startsWith("查找")) {
                // Both prefixes are stripped in turn, so whichever one started the text is
                // removed.
                key = WordsUtils.deleteStartWords(text, "搜索");
                key = WordsUtils.deleteStartWords(key, "查找");
                try {
                    keyWords = "musictv://?action=8&search_key="
                          + URLEncoder.encode(key, "UTF-8") + "&m1=false&mb=false";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                key = TextParser.extractSearchKeyword(text);
                try {
                    keyWords = "musictv://?action=8&search_key="
                          + URLEncoder.encode(key, "UTF-8") + "&m1=true&mb=false";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An empty keyword means the text is not handled.
            if (TextUtils.isEmpty(key)) {
                return false;
            }
            int qvc = BaseUtils.getPackageVersionCode(this.context, "com.tencent.qqmusictv");
            // On newer versions the search goes out as a plain VIEW intent resolved by the URI
            // scheme; if that throws, the dispatcher activity below gets the same URI.
            if (qvc >= 9000000) {
                try {
                    Uri uri = Uri.parse(keyWords);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.addFlags(335544320);
                    intent.setData(uri);
                    this.context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                }
            }
            try {
                Intent intent = new Intent();
                intent.setClassName("com.tencent.qqmusictv",
                          "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
                intent.setAction("com.ktcp.music.MusicTV");
                intent.setData(Uri.parse(keyWords));
                intent.addFlags(335544320);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        // Reached only for download or install requests that name the app, and always reports
        // handled.
        announceInstallState();
        return true;
    }

    /**
     * Direction defaults to forward (1); text with the retreat character or "backward" becomes 2.
     * The parsed time is truncated to int, and a value that is not positive sends nothing. Text
     * with the "to" character or "ward to" seeks to an absolute position, otherwise relative; if
     * parseTimeValue returned 30 for a forward jump, action 20 with m0 7 and m1 30 is sent.
     */
    private boolean handleSeek(String text) {
        int unit;
        if(text.contains("退") || text.contains("backward")) {
            unit = 2;
        } else {
            unit = 1;
        }
        int value = (int) TextParser.parseTimeValue(text);
        if(value > 0) {
            if(!(text.contains("到") || text.contains("ward to"))) {
                seekRelative(unit, value);
            } else {
                seekTo(value);
            }
        }
        return true;
    }

    /**
     * Direction 1 maps to m0 7 and any other value to m0 8, both carrying the amount in m1.
     */
    private void seekRelative(int unit, int value) {
        if(unit == 1) {
            sendMusicAction(this.context, 20, 7, value);
        } else {
            sendMusicAction(this.context, 20, 8, value);
        }
    }

    /**
     * Absolute seek uses m0 10 with the target position in m1.
     */
    private void seekTo(int value) {
        sendMusicAction(this.context, 20, 10, value);
    }

    /**
     * Delegates to handleText with the stored context, so the text alone decides what happens.
     */
    @Override
    public boolean processQuery(String packageName, String text) {
        return handleText(this.context, text);
    }

    /**
     * Affects only startMusicActivity; the literal package strings elsewhere stay fixed.
     */
    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * When the package has no launch intent, getLaunchIntentForPackage returns null and addFlags
     * throws, so the catch block acts as the not-installed path. It checks feature flag 0x2000000,
     * then uses the app store search or a spoken prompt plus URL install, and logs the failure on
     * every path that does not return early.
     */
    public void openQqMusic() {
        try {
            Intent intent = 
                this.context.getPackageManager().getLaunchIntentForPackage("com.tencent.qqmusictv");
            intent.addFlags(0x14000000);
            this.context.startActivity(intent);
        } catch (Exception e) {
            if(!AuthorizeController.getInstance(this.context).checkFeatures(0x2000000L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音故事功能");
                return;
            }
            String updateUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
            if(!TextUtils.isEmpty(updateUrl)){
                if (AppStoreController.getInstance(this.context).hasAvailableStore()) {
                    AppStoreController.getInstance(this.context).searchApp("下载QQ音乐");
                } else {
                    SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到QQ音乐，请根据提示更新安装！");
                    SpeechUtils.startAppInstallByUrl(this.context, updateUrl);
                }
            }else {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到QQ音乐.");
            }
            MyLog.d(logTag, "open story app fail, no story app installed!");
        }
    }
}
