/*
 * Turns recognized voice text into an action on one TV video app. handleCommand forwards the text
 * to handleVoiceSearch, which opens the app for generic or category-only requests. Any other text
 * has its request phrases removed and is handed to the app through a custom-scheme VIEW URI in
 * startSearchUri. The installed version is checked first, and an old version gets a warning toast,
 * but the search is still attempted.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Voice command handler for the com.vcinema.client.tv app. It opens the app or hands the text to
 * it through a deep-link URI. needsLaunch always reports false.
 */
public class PumpkinVideoHandler extends VideoController {
    private String tag = "PumpkinVideo";
    private String packageName = "com.vcinema.client.tv";
    boolean searchEnabled = false;
    long timeout = 1000;
    private Context context;

    public PumpkinVideoHandler(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    /**
     * Starts the launcher activity of the packageName field as a new task brought to the front. An
     * empty name or any exception goes to the failure path, which speaks an apology only when
     * isShowErrorMsg is true.
     */
    private void launchApp(String packageName, boolean isShowErrorMsg) {
        try {
            if (!TextUtils.isEmpty(this.packageName)) {
                // A missing app gives a null intent here, so addFlags throws and the catch handles
                // it as a failed launch.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(this.packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isShowErrorMsg) {
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到南瓜视频.");
        MyLog.d(tag, "open video app fail, no video app installed!");
    }

    /**
     * Returns false for empty text, a null context, or an exception while reading the version or
     * starting the URI. Generic and category-only requests return true after openVideo.
     */
    private boolean handleVoiceSearch(Context context, String packageName, String word) {
        MyLog.d(tag, "openVideoSearch--");
        if (TextUtils.isEmpty(word) || context == null) {
            return false;
        }

        if (VideoUtils.isVideoQuery(this.context, word)) {
            openVideo();
            return true;
        } else if ((word.contains("我要看") || word.contains("我想看") || word.contains("我要观看")
                || word.contains("我想观看") || word.contains("打开")) && (word.contains("动画片") || word.contains("电视剧")
                || word.contains("纪录片") || word.contains("电影") || word.contains("少儿") || word.contains("动漫"))) {
            // Request phrases are removed only to measure what is left. For example, if 我想看电视剧 is
            // reduced to 电视剧 (3 chars), that is under 4 and the app just opens.
            word = WordsUtils.deleteSpecialWord(word, "我要看");
            word = WordsUtils.deleteSpecialWord(word, "我想看");
            word = WordsUtils.deleteSpecialWord(word, "我要观看");
            word = WordsUtils.deleteSpecialWord(word, "我想观看");
            word = WordsUtils.deleteSpecialWord(word, "打开");

            // only a category was asked for, so just open the app
            if (word.length() < 4) {
                openVideo();
                return true;
            }
        }

        String newWord;
        newWord = word;
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要观看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想观看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要学");

        // Unlike the other handlers, category words are kept in the text sent to the app, and
        // nothing here checks for an empty result.
        String searchWord = WordsUtils.deleteSpecialWord(newWord, "我想学");

        try {
            // older app versions do not support voice search
            if (BaseUtils.getPackageVersionCode(this.context, this.packageName) < 1585) {
                WordsUtils.toastShow(this.context, "南瓜电影该版本不支持语音，请升级到最新版本。");
            }
            return startSearchUri(searchWord);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean startSearchUri(String searchWord) {
        try {
            // The search text is appended directly after SEARCH_TEXT=, and the intent is resolved
            // by whichever activity handles this URI scheme.
            Uri uri = Uri.parse("ngdy://vcinema/openapp?TYPE=65&VIEW_SOURCE=38&SEARCH_TEXT="+searchWord);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when parsing or starting the URI threw, such as when no activity handles
        // the scheme.
        return false;
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideoChecked(boolean isShowErrorMsg) {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, isShowErrorMsg);
    }

    @Override
    public boolean handleCommand(String packageName, String command) {
        return handleVoiceSearch(context, packageName, command);
    }

    @Override
    public void setSource(String source) {
    }

    @Override
    public void setDelay(long delay) {
        timeout = delay;
    }

    @Override
    public void setNeedsLaunch(boolean play) {
        searchEnabled = play;
    }

    @Override
    public void setPackageName(String text) {
        packageName = text;
    }
}
