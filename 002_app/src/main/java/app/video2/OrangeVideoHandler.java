/*
 * Turns recognized voice text into an action on one TV video app. handleCommand passes the text to
 * handleVoiceSearch, which either brings the app up through launchApp or builds a search keyword
 * for startSearchActivity. Generic video requests, requests that name only a category, and
 * keywords that strip down to empty all end in openVideo. Every launch uses the Context given to
 * the constructor and the packageName field, which setPackageName can replace before later calls.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Voice command handler for the tv.fun.orgban app. It either opens the app or starts its word
 * search activity. needsLaunch always reports false.
 */
public class OrangeVideoHandler extends VideoController {
    private String tag = "OrangeVideo";
    private String packageName = "tv.fun.orgban";
    boolean searchEnabled = false;
    long timeout = 1000;
    private Context context;

    public OrangeVideoHandler(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    /**
     * Starts the app's launcher activity as a new task brought to the front, reading the
     * packageName field. An empty package name, or any exception while resolving or starting the
     * intent, falls through to the failure path, which speaks the apology only when isShowErrorMsg
     * is true.
     */
    private void launchApp(String packageName, boolean isShowErrorMsg) {
        try {
            if (!TextUtils.isEmpty(this.packageName)) {
                // getLaunchIntentForPackage returns null when the app is not installed, so
                // addFlags then throws a NullPointerException, and the catch sends control to the
                // failure path.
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
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到对应视频软件.");
        MyLog.d(tag, "open video app fail, no video app installed!");
    }

    /**
     * Returns false only for empty text, a null context or a search intent that fails to start;
     * every other path reports the command as handled.
     */
    private boolean handleVoiceSearch(Context context, String packageName, String word) {
        MyLog.d(tag, "openVideoSearch--");
        if (TextUtils.isEmpty(word) || context == null) {
            return false;
        }

        // Text that VideoUtils treats as a plain request for video opens the app without
        // searching.
        if (VideoUtils.isVideoQuery(this.context, word)) {
            openVideo();
            return true;
        } else if ((word.contains("我要看") || word.contains("我想看") || word.contains("我要观看")
                || word.contains("我想观看") || word.contains("打开")) && (word.contains("动画片") || word.contains("电视剧") || word.contains("纪录片")
                || word.contains("电影") || word.contains("少儿") || word.contains("动漫"))) {
            // A request phrase and a category word are both present, so the request phrases are
            // removed before the length check. For example, if 我要看电影 is reduced to 电影 (2 chars),
            // that is under 4 and the app is simply opened.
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

        // strip request phrases and category words to get the search keyword
        String newWord;
        newWord = word;
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要观看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想观看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要学");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想学");
        // Trailing 的电影, 的电视剧 and 的综艺 suffixes are stripped here, and leading category words below,
        // leaving the title to search for.
        newWord = WordsUtils.deleteEndWords(newWord, "的电影");
        newWord = WordsUtils.deleteEndWords(newWord, "的电视剧");
        newWord = WordsUtils.deleteEndWords(newWord, "的综艺");

        String keyword = WordsUtils.deleteStartWords(newWord, "电影");
        keyword = WordsUtils.deleteStartWords(keyword, "电视剧");
        keyword = WordsUtils.deleteStartWords(keyword, "动画片");
        return startSearchActivity(keyword);
    }

    /**
     * An empty keyword falls back to opening the app and still counts as success. Otherwise false
     * is returned only if building or starting the search intent throws, for example when the
     * activity is not found.
     */
    private boolean startSearchActivity(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            openVideo();
            return true;
        }
        try {
            Intent intent = new Intent();
            // Targets the search activity by its explicit class inside the current packageName and
            // passes the text as the keywords extra.
            intent.setClassName(this.packageName, "com.funshion.ott.search.ui.WordSearchActivity");
            intent.putExtra("keywords", keyword);
            // CLEAR_TOP closes activities above an existing instance of the search activity
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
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
        // Always speaks the apology on failure, while openVideoChecked leaves that choice to the
        // caller.
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true );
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
        // Changes the target of all later launches and searches, because every intent reads this
        // field.
        packageName = text;
    }
}
