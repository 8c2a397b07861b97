/*
 * Video controller bound to one package, which initPackage sets and setPackageName can replace;
 * launching, install checks and searching all use the current value. The private handleCommand
 * routes spoken text. Phrases naming the app launch it through its launch intent. Playback control
 * phrases end in a not-supported toast. Any other non-empty text is stripped of request words and
 * forwarded as a search keyword to a separate manager service. needsLaunch reports false and
 * getDelay reports 0.
 */
package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class XiaodianshiVideoController extends VideoController {
    private Context context;
    private String TAG = "XiaodianshiVideo";
    /**
     * Target for launching, install checks and the search request. It is null only until the
     * constructor runs initPackage.
     */
    private String packageName = null;

    public XiaodianshiVideoController(Context context) {
        this.context = context;
        initPackage();
    }

    private void initPackage() {
        packageName = "com.xiaodianshi.tv.yst";
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAppInstalled() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    @Override
    public boolean needsLaunch() {


        return false;
    }

    @Override
    public void playNext() {
        MyLog.i(TAG, "nextVideo");


    }

    @Override
    public void openVideo() {
        MyLog.d(TAG, "openVideo");

        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(TAG, "preVideo");

    }
    @Override
    public long getDelay() {
        return 0;
    }
    /**
     * Each of these unsupported handlers, as well as seekRelative, seekAbsolute and playEpisode,
     * only shows the same not-supported toast; their arguments are ignored.
     */
    public void playUnsupported() {
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    public void pauseUnsupported() {
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    public void nextUnsupported() {
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    public void prevUnsupported() {
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    public void exitUnsupported(){
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    public void replayUnsupported(){
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    public  void  seekRelative(int op,int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
    public  void  seekAbsolute(int seconds){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
    public void playEpisode(int episode){
        WordsUtils.toastShow(context,"抱歉, 暂不支持该指令");
    }
    /**
     * Starts the launcher activity of pkg. getLaunchIntentForPackage returns null when pkg has no
     * launch activity or is not installed. The resulting exception is caught, and the user hears a
     * spoken apology instead.
     */
    private void launchApp(String pkg,boolean autoStart){ //自动启动应用
        try {
            Context ctx= context;
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            // FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity. CLEAR_TOP
            // drops activities above an existing instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(this.context,"抱歉,未找到视频软件.");
            MyLog.d(TAG, "open video app fail, no video app installed!");
        }
    }
    /**
     * Builds a seek from spoken text: backward words give op 2 and anything else op 1, while 到 or
     * "ward to" makes the seek absolute. For example, 快进到一分钟 parses to 60 seconds if the
     * conversion yields 1, and because it contains 到, seekAbsolute(60) runs. A parse of 0 seconds
     * returns false without any call.
     */
    public boolean handleSeek(String word){
        int op;
        // 解析播放位置
        if (word.contains("退") || word.contains("backward")) {
            op = 2;
        } else {
            op = 1;
        }
        int seconds = (int)VideoUtils.parseDurationSeconds(word);
        if (seconds > 0) {
            if (word.contains("到") || word.contains("ward to")){
                seekAbsolute(seconds);
            }else {
                seekRelative(op,seconds);
            }
            return true;
        }

        return  false;
    }

    /**
     * Asks the manager service package checked below to open the search screen of packageName with
     * word. If that service package is missing, it shows a toast and returns false. Any exception
     * while starting the service also gives false. True means only that the start call returned.
     */
    private boolean searchInTvManager(Context context, String word){
        try {
            if (!BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")){
                String message = "抱歉, 暂不支持该指令";
                message += "[需要AI智能管家配合!]";
                WordsUtils.toastShow(this.context,message);
                return false;
            }
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            Bundle bundle = new Bundle();
            intent.putExtra("packageName", packageName);
            // Version codes up to 106200 get the older search activity class path; later versions
            // get the newer path.
            if (BaseUtils.getPackageVersionCode(context, packageName) <= 106200){
                intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.search.SearchActivity");
            }else {
                intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.main.search.SearchActivity");
            }
            intent.putExtra("intentType", 3);
            bundle.putString("bundle_keyword", word);
            bundle.putInt("type", 3);
            // putExtras merges the bundle into the extras set directly, so the intent carries
            // packageName, className, intentType, bundle_keyword and type together.
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android O on, startForegroundService is used, which obliges the started service
            // to call startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    @Override
    public void setPackageName(String pkg){
        packageName = pkg;
    }
    @Override
    public void launchVideo(boolean autoStart) {
        MyLog.d(TAG, "openVideo");

        launchApp(packageName,autoStart);
    }
    /**
     * Branches are tested in order and the first match wins, so control phrases are caught before
     * the final search catch-all. Empty text or a null context returns false.
     */
    private boolean handleCommand(Context mcontext,String word){
        if (!TextUtils.isEmpty(word) && (mcontext != null)) {
            // Text naming this app, or text that VideoUtils.isVideoPackage accepts in the next
            // branch, launches the app through openVideo.
            if (word.contains("云视听小电视")) {
                this.openVideo();
                return true;
            } else if (VideoUtils.isVideoPackage(context, word)) {
                this.openVideo();
                return true;
            }else if ((word.equals("播放")) || word.equals("开始播放") || word.equals("继续播放")) {
                playUnsupported();
                return true;
            } else if ((word.equals("暂停")) || word.equals("暂停播放")) {
                pauseUnsupported();
                return true;
            } else if (word.contains("下一集")) {
                nextUnsupported();
                return true;
            } else if (word.contains("上一集")) {
                prevUnsupported();
                return true;
            }else if ((word.equals("退出")) || word.equals("退出播放")) {
                exitUnsupported();
                return true;
            }else if ((word.equals("重播")) || word.equals("重新播放")) {
                replayUnsupported();
                return true;
            }else if ((word.contains("快进") || word.contains("快退")||word.contains("倒退")|| word.contains("后退") || word.contains("前进") || word.contains("向前"))
                    && ((word.contains("分")) || word.contains("秒")||word.contains("小时"))) {
                // The seek branch needs both a direction word and a unit word. It returns true
                // even when handleSeek parses no duration and does nothing.
                handleSeek(word);
                return true;
            }else if (word.contains("播放第")) {
                String strNumber = BaseUtils.getChineseNumberString(word);
                // The episode is whatever number the phrase contains.
                int episode = BaseUtils.chineseToNumber(strNumber);
                playEpisode(episode);
                return true;
            } else {
                // Any other non-empty text becomes a search keyword once the request phrases are
                // deleted. The boolean result of searchInTvManager is not checked, so this branch
                // returns true whether or not the service could be started.
                String keyword = word;
                keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

                try {
                    searchInTvManager(context, keyword);
                    return true;
                } catch (ActivityNotFoundException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return false;
    }
    @Override
    public boolean handleCommand(String voice) {
        return handleCommand(context,voice);
    }
    @Override
    public void setServicePackage(String servicePackage) {
    }
    @Override
    public boolean handleCommandText(String full, String keyword){
        // Only keyword is routed; full is not used.
        return handleCommand(context,keyword);
    }
}
