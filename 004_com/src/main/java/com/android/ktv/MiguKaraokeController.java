/*
 * Drives an external karaoke app through intents in response to recognized voice text. The three
 * openBy methods all route through handleVoiceText. It tests the text against keyword groups in a
 * fixed order: launch request, next, pause, previous, short play, seek with a time unit, then
 * numbered-item phrases. Only text that none of those groups claim is stripped of command words
 * and sent to the app's search activity as a miguac URI. Spoken replies go through WordsUtils, and
 * media keys go through requireKeyActionDefault, always using the constructor's context.
 */
package com.android.ktv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class MiguKaraokeController extends KtvController {
    private String targetPackage = null;
    private Context context = null;
    private String TAG = "MiGuAC";

    public MiguKaraokeController(Context context) {
        this.context = context;
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public boolean hasApp(String targetApp) {
        // Checks the same fixed package that getPackageName returns, whatever targetApp is.
        return KtvTextUtils.isPackageInstalled(context,
                "com.iflytek.aichang.tv");
    }

    @Override
    public String getPackageName() {
        return "com.iflytek.aichang.tv";
    }

    @Override
    public void open() {
        MyLog.d(TAG, "open karaoke");
        String name = "com.iflytek.aichang.tv";
        try {
            // getLaunchIntentForPackage returns null when the package has no launch entry, so
            // addFlags then throws and the catch speaks the not-supported reply instead of the
            // prompt.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(name);
            intent.addFlags(335544320);
            this.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(TAG, "open music fail, no music app installed!");
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "该设备暂不支持咪咕爱唱");
            return;
        }
        // Reached only after the activity started, and asks the user to say a song name.
        WordsUtils.sendAudioTextToSynthesizerService(context, "请直接说出歌曲的名称");


    }


    @Override
    public void nextSong() {
        MyLog.i(this.TAG, "nextSong MiGuAC");
    }

    @Override
    public boolean openByRawName(String sourceVoiceText) {
        // All three openBy entry points share handleVoiceText, so raw, singer and song requests
        // are classified identically.
        return handleVoiceText(context, sourceVoiceText);
    }

    @Override
    public boolean openBySingerName(String text) {
        return handleVoiceText(context, text);
    }

    @Override
    public boolean openBySongName(String text) {
        return handleVoiceText(context, text);
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public void setPackageName(String text) {

    }

    @Override
    public void preSong() {
        MyLog.i(this.TAG, "preSong MiGuAC");
    }

    @Override
    public void setTargetPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    /**
     * Returns true when the text was handled by a key, a spoken reply or a launched search.
     * Returns false for empty text, a null context, an empty query or a failed launch.
     */
    private boolean handleVoiceText(Context context, String text) {
        String songcontent = "";
        String singername = "";
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Order matters: a launch request wins over every later keyword, and the next-song words
        // are tested before pause.
        if (KtvTextUtils.isKtvRequest(text)) {
            open();
            return true;
        } else if (text.contains("下一首") || text.contains("下一曲") || text.contains("下一个")) {
            WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_NEXT);
            return true;
        } else if (text.contains("暂停")) {
            WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_PAUSE);
            return true;
        } else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            return true;
        } else if (text.contains("播放") && text.length() < 6) {
            WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MEDIA_PLAY);
            return true;
        } else if (!((!text.contains("快进") && !text.contains("快退") && !text.contains("倒退") && !text.contains("后退") && !text.contains("前进") && !text.contains("向前")) || (!text.contains("分") && !text.contains("秒") && !text.contains("小时")))) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        // Without a recognizable number these fall through to the song search below
        if (text.contains("第") && text.contains("首")) {
            // The not-supported reply is spoken only when a Chinese number string is found.
            String zhnum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(zhnum)) {
                BaseUtils.chineseToNumber(zhnum);
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String zhnum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(zhnum)) {
                BaseUtils.chineseToNumber(zhnum);
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
        }
        String rawQuery = KtvTextUtils.stripCommandWords(text);
        String singerpart = "";
        try {
            // "<singer>的歌" names a singer rather than a song
            if (rawQuery.endsWith("的歌")) {
                // For text ending in 的歌, the suffix, then a leading 唱 and a leading 听 are passed
                // through the delete helpers. The result becomes the singer, with the song left
                // empty.
                singerpart = WordsUtils.deleteEndWords(rawQuery, "的歌");
                singerpart = WordsUtils.deleteStartWords(singerpart, "唱");
                rawQuery = WordsUtils.deleteStartWords(singerpart, "听");
                singername = rawQuery;
            } else {
                songcontent = rawQuery;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If a helper throws, the singer gets whatever singerpart held so far and the song
            // gets the query as it stood.
            singername = singerpart;
            songcontent = rawQuery;
        }
        // Runs the suffix removal again, which matters on the catch path where rawQuery may still
        // end with 的歌.
        rawQuery = WordsUtils.deleteEndWords(rawQuery, "的歌");
        if (TextUtils.isEmpty(rawQuery)) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName("com.iflytek.aichang.tv", "com.iflytek.aichang.tv.app.TVMainActivity");
            // raw always carries the query; outside the catch path only one of song and singer is
            // non-empty, for example song=Y&singer= for a plain title.
            intent.setData(Uri.parse("miguac://search?raw=" + rawQuery + "&song=" + songcontent + "&singer=" + singername));
            intent.addFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e2) {
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return false;
    }
}
