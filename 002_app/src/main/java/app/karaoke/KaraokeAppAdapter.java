/*
 * Turns recognized speech into actions on one fixed karaoke package. handleText forwards to
 * handleVoiceCommand, which tries its rules in a fixed order. A request to open the app comes
 * first. Next, previous, pause and short play phrases become media key events. Seek and "nth item"
 * phrases get a spoken apology. Any other text has its command words stripped and becomes a search
 * launched in the app's main activity. openApp launches the package and speaks a prompt to name a
 * song, or speaks a not-supported message if the launch fails. The Context stored at construction
 * is used for every launch and spoken message.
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

public class KaraokeAppAdapter extends VoiceAppHandler {
    private String logTag = "MiGuAC";
    private Context mContext;
    private String lastInput = null;

    public KaraokeAppAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public void setSource(String src) {
        lastInput = src;
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    /**
     * 启动应用
     */
    @Override
    public void openApp() {
        MyLog.d(logTag, "open karaoke");
        // getLaunchIntentForPackage returns null when the package is not installed, so addFlags
        // then throws and the catch below reports the app as unsupported.
        try {
            final String PKG = "com.iflytek.aichang.tv";
            Intent intent = mContext.getPackageManager()
                    .getLaunchIntentForPackage(PKG);
            // NEW_TASK is required when the Context is not an Activity, and CLEAR_TOP brings an
            // existing instance to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open music fail, no music app installed!");
            WordsUtils.sendAudioTextToSynthesizerService(mContext,
                "该设备暂不支持咪咕爱唱");
            // Returning here keeps the "say the song name" prompt from following the failure
            // message.
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(mContext,
            "请直接说出歌曲的名称");
    }

    /**
     * 检测应用是否已安装
     */
    @Override
    public boolean isAvailable(String text) {
        final String PKG = "com.iflytek.aichang.tv";
        // The spoken text is ignored, so availability depends only on whether the package is
        // installed.
        return KaraokeUtils.isPackageInstalled(mContext, PKG);
    }

    @Override
    public String getPackageName() {
        return "com.iflytek.aichang.tv";
    }

    /* 延迟执行时间 */
    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public void setTargetPackage(String pkg) {
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceCommand(mContext, text);
    }

    /**
     * 处理语音指令，执行了操作返回true，否则返回false
     */
    private boolean handleVoiceCommand(Context context, String voiceString) {
        // Empty text or a missing Context is reported as not handled, and no action is taken.
        if (TextUtils.isEmpty(voiceString) || null == context) {
            return false;
        }

        // This check runs before the keyword rules, so an open-app phrase is never treated as a
        // media or search command.
        if (KaraokeUtils.isKaraokeRequest(voiceString)) {
            openApp();
            return true;
        }

        // 切换歌曲： 下一首,下一曲，下一个
        if (voiceString.contains("下一首")
                || voiceString.contains("下一曲")
                || voiceString.contains("下一个")) {

            WordsUtils.requireKeyActionDefault(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);
            return true;
        }

        // 暂停
        if (voiceString.contains("暂停")) {
            WordsUtils.requireKeyActionDefault(mContext, KeyEvent.KEYCODE_MEDIA_PAUSE);
            return true;
        }

        // 上一首：上一首\上一曲\上一个
        if (voiceString.contains("上一首")
                || voiceString.contains("上一曲")
                || voiceString.contains("上一个")) {

            WordsUtils.requireKeyActionDefault(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            return true;
        }

        // 播放（仅限短指令）
        if (voiceString.contains("播放") && voiceString.length() < 6) {
            WordsUtils.requireKeyActionDefault(mContext, KeyEvent.KEYCODE_MEDIA_PLAY);
            return true;
        }

        // 快进/快退指定时间：不支持
        if ((voiceString.contains("快进") || voiceString.contains("快退") || voiceString.contains("倒退") || voiceString.contains("后退") || voiceString.contains("前进") || voiceString.contains("向前"))
                && (voiceString.contains("分") || voiceString.contains("秒") || voiceString.contains("小时"))) {

            WordsUtils.sendAudioTextToSynthesizerService(mContext, "抱歉,当前页面不支持");

            return true;
        }

        // These phrases are consumed only when a Chinese number is extracted. Otherwise the text
        // falls through to the song search.
        if (voiceString.contains("第") && voiceString.contains("首")) {
            // "第n首"：不支持
            String numStr = BaseUtils.getChineseNumberString(voiceString);
            if (!TextUtils.isEmpty(numStr)) {
                BaseUtils.chineseToNumber(numStr);

                WordsUtils.sendAudioTextToSynthesizerService(mContext, "抱歉,当前页面不支持");

                return true;
            }

        } else if (voiceString.contains("第") && voiceString.contains("个")) {
            // "第n个"：不支持
            String numStr = BaseUtils.getChineseNumberString(voiceString);
            if (!TextUtils.isEmpty(numStr)) {
                BaseUtils.chineseToNumber(numStr);
                WordsUtils.sendAudioTextToSynthesizerService(mContext, "抱歉,当前页面不支持");

                return true;
            }
        }

        // Everything from here on treats the remaining text as a search query.
        String voiceTmp = KaraokeUtils.stripCommandWords(voiceString);

        // 处理 *的歌：歌手搜索，否则按歌名搜索
        String song = "";
        String singer = "";
        try {
            // For a "...的歌" request, the suffix and a leading 唱 or 听 are removed. voiceTmp is then
            // replaced by the cleaned name, so songOnly below equals the singer and song stays
            // empty.
            if (voiceTmp.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(voiceTmp, "的歌");

                // 移除 “唱”
                singer = WordsUtils.deleteStartWords(singer, "唱");
                // 移除 “听”
                voiceTmp = WordsUtils.deleteStartWords(singer, "听");

                singer = voiceTmp;
            } else {
                singer = "";
                song = voiceTmp;
            }

        } catch (Exception e) {
            e.printStackTrace();
            song = voiceTmp;
        }

        String songOnly = WordsUtils.deleteEndWords(voiceTmp, "的歌");

        // Nothing searchable remains, so the request is left unhandled.
        if (TextUtils.isEmpty(songOnly)) {
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.iflytek.aichang.tv",
                    "com.iflytek.aichang.tv.app.TVMainActivity");
            // The parameters are joined without encoding. When no exception occurs, exactly one of
            // song and singer is filled, and raw always carries the query.
            intent.setData(Uri.parse("miguac://search?raw=" + songOnly + "&song="
                + song + "&singer=" + singer));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setCustomized(boolean enabled) {
    }
}
