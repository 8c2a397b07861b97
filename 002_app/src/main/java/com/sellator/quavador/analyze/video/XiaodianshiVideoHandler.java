/*
 * Handles voice commands for another fixed video package. handleCommand matches the text against
 * the app's name, playback words, seek phrases and episode phrases, and sends everything else as a
 * search through a separate helper service. The playback, seek and episode actions only show an
 * unsupported toast, so only launching and searching reach the video app. packageName is both the
 * launch target and the package whose search screen the helper is asked to open.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class XiaodianshiVideoHandler extends VideoController {
    private Context context;
    private String logTag = "XiaodianshiVideo";

    private String packageName = null;
    boolean enabled = false;
    long delay = 1000;


    public XiaodianshiVideoHandler(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.xiaodianshi.tv.yst";
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isActive(){
        return false;
    }

    @Override
    public void openVideo(){
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean showInstall){
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, showInstall);
    }

    /**
     * Launches packageName as a new task with clear-top. Any failure, including the null intent
     * returned for an absent package, is caught and answered with a spoken apology; no install is
     * offered.
     */
    private void launchApp(String appPkg, boolean showInstall) {
        try{
            Intent intent = context.getPackageManager()
                     .getLaunchIntentForPackage(appPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }catch(Exception ex){
            ex.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件.");
            MyLog.d(logTag, "open video app fail, no video app installed!");

        }
    }

    @Override
    public boolean handleCommand(String pkg, String text){
        return handleCommand(context, text);
    }

    @Override
    public void setSource(String title) {
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Checks run in a fixed order, and any text left unmatched becomes a search. Once startSearch
     * returns without throwing, the command counts as handled even if startSearch returned false.
     */
    private boolean handleCommand(Context context, String text){
        if (TextUtils.isEmpty(text) || (context == null)) {
            return false;
        }
        if(text.contains("云视听小电视")){
            openVideo();
            return true;
        }
        if(VideoAppUtils.isVideoAppName(context, text)) {
            openVideo();
            return true;
        }
        // These are exact matches, so 播放 inside a longer sentence falls through. For example,
        // 播放第三集 matches none of the earlier checks and reaches the episode branch.
        if(text.equals("播放")
                ||text.equals("开始播放")
                || text.equals("继续播放")){
            play();
            return true;
        }
        if(text.equals("暂停")
                ||text.equals("暂停播放")){
            pause();
            return true;
        }
        if(text.contains("下一集")){
            nextEpisode();
            return true;
        }
        if(text.contains("上一集")){
            previousEpisode();
            return true;
        }
        if(text.equals("退出")
                ||text.equals("退出播放")){
            exit();
            return true;
        }
        if(text.equals("重播")
                ||text.equals("重新播放")){
            replay();
            return true;
        }
        // Needs both a direction word and a time unit. A direction word alone, such as 前进, falls
        // through to the search.
        if ((text.contains("快进")
                ||text.contains("快退")
                ||text.contains("倒退")
                ||text.contains("后退")
                ||text.contains("前进")
                ||text.contains("向前"))
                &&(text.contains("分")
                || text.contains("秒")
                || text.contains("小时"))) {
            handleSeek(text);
            return true;
        }
        if(text.contains("播放第")){
            // The extracted number goes to playEpisode, which only shows the unsupported toast.
            int val = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text));
            playEpisode(val);
            return true;
        }
        // 如果命令中含有 "我要看"， 删除
        String text2 = WordsUtils.deleteSpecialWord(text, "我要观看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我想观看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我要看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我想看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我要学");
        text2 = WordsUtils.deleteSpecialWord(text2, "我想学");
        // An ActivityNotFoundException is dropped without logging and other exceptions are
        // printed; both lead to false.
        try {
            startSearch(context, text2);
            return true;
        } catch (ActivityNotFoundException ex) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Does not start the video app itself. It asks the helper package's service, whose action is
     * APP_PACKAGE + ".IRemoteService", to open packageName's search activity with the keyword in
     * the extras. Returns false after a toast when the helper is absent, or when starting the
     * service throws.
     */
    private boolean startSearch(Context context, String search_keyword) {
        String APP_PACKAGE = "com.sellator.TVManager";
        String APP_SERVICE = APP_PACKAGE + ".IRemoteService";
        String INTENT_PARA_PKGNAME = "packageName";
        String INTENT_PARA_CLASSNAME = "className";
        String INTENT_PARAM_INTENT_TYPE = "intentType";
        String INTENT_PARAM_BUNDLE_KEYWORD = "bundle_keyword";

        try {
            String pkgName = packageName;
            String clsName;
            String appServiceName = APP_SERVICE;

            if (!BaseUtils.checkPackageInstalled(context, APP_PACKAGE)) {
                WordsUtils.toastShow(context, "抱歉, 暂不支持该指令" + "[需要AI智能管家配合!]");
                return false;
            }
            Intent intent = new Intent();
            intent.setPackage(APP_PACKAGE);
            intent.setAction(appServiceName);
            Bundle bundle = new Bundle();
            intent.putExtra(INTENT_PARA_PKGNAME, pkgName);
            // The search activity class depends on the installed video app's version. Codes
            // strictly between 106200 and 107400 use the ui.main.search path; all others use
            // ui.search.
            int versionCode = BaseUtils.getPackageVersionCode(context, pkgName);
            if (versionCode > 106200 && versionCode < 107400) {
                clsName = "com.xiaodianshi.tv.yst.ui.main.search.SearchActivity";
            } else {
                clsName = "com.xiaodianshi.tv.yst.ui.search.SearchActivity";
            }
            intent.putExtra(INTENT_PARA_CLASSNAME, clsName);
            // The type value 3 is sent both as an extra and inside the bundle; putExtras then
            // copies the bundle entries into the intent's extras.
            intent.putExtra(INTENT_PARAM_INTENT_TYPE, 3);
            bundle.putString(INTENT_PARAM_BUNDLE_KEYWORD, search_keyword);
            bundle.putInt("type", 3);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // From Android O on, background apps may not start services with startService, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * The playback controls all show the same unsupported toast and send nothing to the video app.
     */
    public void pause(){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void play(){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void nextEpisode(){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void previousEpisode(){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void exit(){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void replay(){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekBy(int direction, int duration){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Direction 1 means forward and 2 backward; any text containing 退 counts as backward, which
     * covers 快退, 倒退 and 后退. A duration that parses to zero or less returns false without acting.
     * Text containing 到 seeks to an absolute position instead of by an offset. handleCommand
     * returns true regardless of this result.
     */
    public boolean handleSeek(String text) {
        int direction = 1;  // forward
        if (text.contains("退") || text.contains("backward")) {
            direction = 2 ; // backward
        }
        int duration = 0;
        duration = (int) VideoAppUtils.parseDurationSeconds(text);
        if (duration > 0) {
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(duration);
            } else {
                seekBy(direction, duration);
            }
            return true;
        }
        return false;
    }

    public void seekTo(int pos){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void playEpisode(int episodeNum){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
