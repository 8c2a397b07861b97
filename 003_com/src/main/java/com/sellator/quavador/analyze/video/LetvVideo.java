/*
 * Maps free-form voice text onto launch and search actions for one video app. packageName drives
 * launching and hasVideoApp, while apiPackageName is the target of the search intent. searchVideo
 * tests exact playback commands, seek phrases and episode phrases first. Whatever falls through is
 * stripped of request phrases and sent as a keyword. Only the Context constructor sets context;
 * with the no-argument one, searchVideo returns false.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

/**
 * QuavaDorVideo that searches by starting an activity with action searchAction in apiPackageName.
 * Playback commands are answered with a "not supported" toast.
 */
public class LetvVideo extends QuavaDorVideo {
    private String logTag = LetvVideo.class.getSimpleName();

    private Context context = null;

    /**
     * Returns silently on an empty name and never reads forceInstallIfNoVideoApp. If the package
     * has no launch intent, addFlags throws on null; the catch only logs it.
     */
    private void launchVideoApp(String packageName, boolean forceInstallIfNoVideoApp) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT + Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }//end launchVideoApp

    /**
     * All five showUnsupported methods, and the seek and episode methods below, show the same
     * unsupported-command toast.
     */
    public void showUnsupportedPlay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedNext() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedPrevious() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedPause() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showUnsupportedReplay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public LetvVideo() {

    }

    public void seekToSecond(int seekSecond) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekRelative(int direction, int seekSecond) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void playEpisode(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * 分 sets a 60-second step and wins over 秒 (1 second); 快进 gives direction 1 and 快退 gives
     * direction 2. Returns false unless both are set. So 后退十秒 or 快进一小时, which searchVideo's test
     * admits, end up false here.
     */
    public boolean seekFromText(String inputStr) {
        int direction = 0, seekSecond = 0;

        int step = 0;
        if (inputStr.contains("分")) {
            step = 60;
        } else if (inputStr.contains("秒")) {
            step = 1;
        }

        if (inputStr.contains("快进")) {
            direction = 1;
        } else if (inputStr.contains("快退")) {
            direction = 2;
        }

        // 两 is rewritten to 二 before the number is extracted; for 快进两分钟, with 二 read as 2,
        // seekSecond is 60 * 2 = 120.
        inputStr = WordsUtils.replaceSpecialWord(inputStr, "两", "二");

        if (step > 0 && direction > 0) {
            seekSecond = step * BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(inputStr));

            // at most one hour
            seekSecond = (seekSecond > 60 * 60) ? 60 * 60 : seekSecond;

            // 到 marks an absolute target: 快进到五分钟 calls seekToSecond(300) rather than
            // seekRelative(1, 300).
            if (inputStr.contains("到")) {
                seekToSecond(seekSecond);
            } else {
                seekRelative(direction, seekSecond);
            }

            return true;
        }

        return false;
    }

    /**
     * packageName is the package launched and checked for installation; apiPackageName receives
     * the search intent, whose action is searchAction.
     */
    private String packageName = null;
    private String apiPackageName = null;
    private String searchAction = "com.letv.leso.desktop.receiver";

    @Override
    public long getDelayTime() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public void setApiPackageName(String packageName) {
        // Empty values are ignored, so an earlier name is never cleared.
        if (!TextUtils.isEmpty(packageName)) {
            this.apiPackageName = packageName;
        }
    }

    @Override
    public boolean hasVideoApp() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    @Override
    public void nextVideo() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public boolean needPreRun() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");

        launchVideoApp(packageName, true);
    }

    @Override
    public void preVideo() {
        MyLog.i(logTag, "preVideo");
    }

    @Override
    public boolean searchByActorName(String input) {
        return searchVideo(context, null, input);
    }

    @Override
    public boolean searchByRawName(String input) {
        return searchVideo(context, null, input);
    }

    @Override
    public boolean searchByActorName(String packageName, String input) {
        return searchVideo(context, packageName,  input);
    }

    @Override
    public boolean searchByRawName(String packageName, String input) {
        return searchVideo(context, packageName,  input);
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // Fills apiPackageName only while it is still empty. setApiPackageName("a") then
        // setPackageName("b") keeps "a", and the reverse order also ends with "a"; only
        // setPackageName alone makes both "b".
        if (TextUtils.isEmpty(this.apiPackageName)) {
            this.apiPackageName = packageName;
        }
    }

    @Override
    public void openVideo(boolean forceInstallIfNoVideoApp) {
        MyLog.d(logTag, "openVideo");

        launchVideoApp(packageName, forceInstallIfNoVideoApp);
    }

    public LetvVideo(Context context) {
        this.context = context;
    }


    /**
     * Tests run in a fixed order and the first match returns: short category requests, exact
     * playback commands, next/previous episode, exit, replay, seek, numbered episode, then the
     * keyword search. Playback tests use equals, so 播放 alone is a command but 播放西游记 reaches the
     * search.
     */
    private boolean searchVideo(Context context, String packageName, String searchKeyWords) {

        if (!TextUtils.isEmpty(searchKeyWords) && context != null) {
            // A request for a category alone, e.g. 我要看电影 reduced to 电影, is under four characters
            // and opens the app instead of searching.
            if ((searchKeyWords.contains("我要看") || searchKeyWords.contains("我想看") || searchKeyWords.contains("我要观看") || searchKeyWords.contains("我想观看") || searchKeyWords.contains("打开"))) {
                if ((searchKeyWords.contains("动画片") || searchKeyWords.contains("电视剧") || searchKeyWords.contains("纪录片") || searchKeyWords.contains("电影"))) {
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要观看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想观看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "打开");

                    if (searchKeyWords.length() < 4) {
                        openVideo();
                        return true;
                    }
                }//end if(searchKeyWords.contains("动画片")|| "电视剧"||"纪录片"||电影

            }//end if(searchKeyWords.contains("我要看"))

            if (searchKeyWords.equals("播放") || searchKeyWords.equals("开始播放") || searchKeyWords.equals("继续播放") || searchKeyWords.equals("全屏播放")) {
                showUnsupportedPlay();
                return true;
            }

            if (searchKeyWords.equals("暂停") || searchKeyWords.equals("暂停播放")) {
                showUnsupportedPause();
                return true;
            }

            if (searchKeyWords.contains("下一集")) {
                showUnsupportedNext();
                return true;
            } else if (searchKeyWords.contains("上一集")) {
                showUnsupportedPrevious();
                return true;
            }

            // Exit commands are consumed with true and no action, so they never reach the search.
            if (searchKeyWords.equals("退出") || searchKeyWords.equals("退出播放")) {
                // do nothing
                return true;
            }

            if (searchKeyWords.equals("重播") || searchKeyWords.equals("重新播放")) {
                showUnsupportedReplay();
                return true;
            }

            // Both a direction word and a unit word are needed; the result of seekFromText becomes
            // the return value.
            if ((searchKeyWords.contains("快进") || searchKeyWords.contains("快退") || searchKeyWords.contains("倒退") || searchKeyWords.contains("后退") || searchKeyWords.contains("前进") || searchKeyWords.contains("向前"))
                    && (searchKeyWords.contains("分") || searchKeyWords.contains("秒") || searchKeyWords.contains("小时"))) {
                return seekFromText(searchKeyWords);
            }

            // 第三集 or 第二个 goes to playEpisode with the extracted number; if no Chinese number is
            // found, the text falls through to the keyword search.
            if (searchKeyWords.contains("第") && searchKeyWords.contains("集")) {
                String strNumber = BaseUtils.getChineseNumberString(searchKeyWords);
                if (!TextUtils.isEmpty(strNumber)) {
                    playEpisode(BaseUtils.chineseToNumber(strNumber));
                    return true;
                }
            } else if (searchKeyWords.contains("第") && searchKeyWords.contains("个")) {
                String strNumber = BaseUtils.getChineseNumberString(searchKeyWords);
                if (!TextUtils.isEmpty(strNumber)) {
                    playEpisode(BaseUtils.chineseToNumber(strNumber));
                    return true;
                }
            }

            {
                searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要观看");
                searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想观看");
                searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要看");
                searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想看");
                searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要学");
                searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想学");

                try {
                    MyLog.i(logTag, "open video, package:" + this.packageName + "keyword:" + searchKeyWords);

                    Intent intent = new Intent();
                    // Limits the intent to apiPackageName, which stays null until setPackageName
                    // or setApiPackageName gives it a value.
                    intent.setPackage(apiPackageName);
                    intent.setAction(searchAction);

                    Bundle bundle = new Bundle();
                    // The receiver reads type, resource and value from the extras; value is a JSON
                    // string carrying the keyword as both keyword and fulltext.
                    bundle.putInt("type", 1);
                    bundle.putInt("resource", 14);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("keyword", searchKeyWords);
                    jsonObject.put("fulltext", searchKeyWords);
                    bundle.putString("value", jsonObject.toString());
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no activity answers searchAction, startActivity throws; the catch logs
                    // the error and returns false.
                    context.startActivity(intent);

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(logTag, MyLog.getStackTraceString(e));

                    return false;
                }
            }

        }

        return false;
    }
}
