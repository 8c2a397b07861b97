/*
 * Voice handler that turns spoken Chinese commands into actions in an installed karaoke app.
 * handle passes the text to handleText, which runs a fixed order of keyword checks: open-app
 * requests, media key presses (next, pause, previous, short play commands), spoken refusals for
 * seeking and numbered picks, and finally a search deep link built from the cleaned query.
 * isAvailable depends only on whether the karaoke package is installed. openKaraoke launches the
 * app and then asks by speech for a song name.
 */
package app.karaoke;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class KaraokeCommand extends BaseVoiceHandler {
    private Context context;
    private String tag = "MiGuAC";
    private String query = null;

    public KaraokeCommand(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable(String text) {
        // The text is ignored, so any text is accepted whenever the package is present.
        return KaraokeHelper.isPackageInstalled(context, "com.iflytek.aichang.tv");
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public String getPackageName() {
        return "com.iflytek.aichang.tv";
    }

    @Override
    public boolean handle(String text) {
        return handleText(context, text);
    }

    /**
     * Handles playback commands (next, previous, play, pause) and song searches in the karaoke app.
     */
    private boolean handleText(Context context, String text) {
        // A null context or empty text skips every check and reaches the final false.
        if (!TextUtils.isEmpty(text) && context != null) {
            // Open requests are tested first, so they never reach the key or search paths.
            if (KaraokeHelper.isKaraokeRequest(text)) {
                openKaraoke();
                return true;
            }

            if (text.contains("下一首") || text.contains("下一曲") || text.contains("下一个")) {
                WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_NEXT);
                return true;
            }

            // Pause is tested before play, so "暂停播放" (pause playback) sends pause even though it
            // also contains the play keyword.
            if (text.contains("暂停")) {
                WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_PAUSE);
                return true;
            }

            if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
                WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                return true;
            }

            // Play is only a key press for short commands: "播放" alone (length 2) qualifies, but
            // play followed by a title of four or more characters reaches length 6 and falls
            // through to the search.
            if (text.contains("播放") && text.length() < 6) {
                WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_PLAY);
                return true;
            }

            // A seek word (fast forward, rewind, go back, forward) together with a time unit
            // (minute, second, hour) is answered with a spoken "not supported on this page".
            if ((text.contains("快进") || text.contains("快退") || text.contains("倒退")
                    || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                    && (text.contains("分") || text.contains("秒") || text.contains("小时"))
            ) {
                WordsUtils.sendAudioTextToSynthesizerService(this.context,
                        "抱歉,当前页面不支持");
                return true;
            }

            // Picks such as "第三首" (the third song) are refused the same way, but only when a
            // Chinese number is found; otherwise the text goes on to the search.
            if (text.contains("第") && text.contains("首")) {
                String numStr = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(numStr)) {
                    BaseUtils.chineseToNumber(numStr);
                    WordsUtils.sendAudioTextToSynthesizerService(this.context,
                            "抱歉,当前页面不支持");
                    return true;
                }
            } else if (text.contains("第") && text.contains("个")) {
                String numStr = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(numStr)) {
                    BaseUtils.chineseToNumber(numStr);
                    WordsUtils.sendAudioTextToSynthesizerService(this.context,
                            "抱歉,当前页面不支持");
                    return true;
                }
            }

            // song and singer start empty and go into the URI as empty parameters when unset.
            String song = "";
            String keyword = KaraokeHelper.cleanSongQuery(text);
            String singer = "";

            // "<singer>的歌" searches by singer, anything else by song name
            try {
                // For "听X的歌" the suffix and the leading 唱 and 听 words are stripped in turn, and
                // the result becomes both singer and keyword, leaving song empty.
                if (keyword.endsWith("的歌")) {
                    singer = WordsUtils.deleteEndWords(keyword, "的歌");
                    singer = WordsUtils.deleteStartWords(singer, "唱");
                    keyword = WordsUtils.deleteStartWords(singer, "听");
                    singer = keyword;
                } else {
                    singer = "";
                    song = keyword;
                }
            } catch (Exception e) {
                e.printStackTrace();
                song = keyword;
            }

            // raw is the keyword with any remaining 的歌 suffix removed; an empty result returns
            // false and no search is started.
            String raw = WordsUtils.deleteEndWords(keyword, "的歌");
            if (TextUtils.isEmpty(raw)) {
                return false;
            }

            try {
                Intent intent = new Intent();
                // Targets the app's main activity directly with a search deep link carrying raw,
                // song and singer.
                intent.setClassName("com.iflytek.aichang.tv",
                        "com.iflytek.aichang.tv.app.TVMainActivity");
                intent.setData(Uri.parse("miguac://search?raw=" + raw + "&song=" + song + "&singer="
                        + singer));
                // NEW_TASK is needed to start an activity from a non-Activity context; CLEAR_TOP
                // brings an existing instance forward and clears the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void onStateChanged(boolean isTalking) {

    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onResult(String query) {

    }

    @Override
    public long getPriority() {
        return 0;
    }


    @Override
    public boolean isStopWord(String text) {
        return false;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launch entry; the resulting
     * exception is caught, the user hears that the device is not supported, and the song-name
     * prompt is skipped.
     */
    @Override
    public void openKaraoke() {
        MyLog.d(tag, "open karaoke");

        try {
            Intent it = context.getPackageManager().getLaunchIntentForPackage("com.iflytek.aichang.tv");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open music fail, no music app installed!");
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "该设备暂不支持咪咕爱唱");
            return;
        }

        // Reached only after the app was started, asking the user to say the song name directly.
        WordsUtils.sendAudioTextToSynthesizerService(context, "请直接说出歌曲的名称");
    }
}
