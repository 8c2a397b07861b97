/*
 * Handles spoken commands for a video app whose search request is sent as a JSON payload inside a
 * bundle. handleCommand forwards to handleVoiceCommand, which checks in order for an app-name
 * launch, playback words, exit, seek and episode requests. Everything unmatched becomes a search
 * intent sent to targetPackage. Playback, seek and episode requests all end in an "unsupported"
 * toast. Two package fields work together: packageName is used for launching the app, and
 * targetPackage for searching. setPackageName fills targetPackage only while it is empty, and
 * setSource overrides it.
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

public class LetvVideoAnalyzer extends VideoController {
    private String logTag = "LetvVideo";

    private Context context;
    private String packageName = null;
    /**
     * The receiver of the search intent. When neither setPackageName nor setSource has supplied a
     * value, it stays null and the intent is addressed by action alone.
     */
    private String targetPackage = null;
    private String receiverAction = "com.letv.leso.desktop.receiver";
    boolean enabled = false;
    long delay = 1000;


    public LetvVideoAnalyzer(Context context){
        this.context = context;
    }


    /**
     * An empty package returns silently before any launch. A missing launch intent makes addFlags
     * throw, and that is only logged, with no spoken message.
     */
    private void openVideoApp(String videoPkg, boolean isGlass){
        try {
            if (TextUtils.isEmpty(videoPkg)) {
                return;
            }

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(videoPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);

        } catch (Exception e){
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * The first matching check returns. The search at the end is reached only by text that passes
     * every earlier check.
     */
    private boolean handleVoiceCommand(Context context, String packageName, String command) {
        if (TextUtils.isEmpty(command) || context == null) {
            return false;
        }

        // Matches any known video app name, not only names tied to this instance's package.
        if(VideoAppUtils.isVideoAppName(this.context, command)){
            openVideo();
            return true;
        }

        if(command.equals("播放") || command.equals("开始播放") || command.equals("继续播放") || command.equals("全屏播放")){
            showPlayUnsupported();
            return true;
        }

        if(command.equals("暂停") || command.equals("暂停播放")){
            showPauseUnsupported();
            return true;
        }

        if(command.contains("下一集")){
            showNextUnsupported();
            return true;
        }

        if(command.contains("上一集")){
            showPrevUnsupported();
            return true;
        }

        // 退出指令直接视为已处理
        if(command.equals("退出") || command.equals("退出播放")){
            return true;
        }

        if(command.equals("重播") || command.equals("重新播放")){
            showReplayUnsupported();
            return true;
        }

        // Unlike the play and pause branches, this returns seekByVoice's result. A seek phrase
        // with no positive duration therefore reports the command as unhandled.
        if( (command.contains("快进") ||
                command.contains("快退") ||
                command.contains("倒退") ||
                command.contains("后退") ||
                command.contains("前进") ||
                command.contains("向前")) &&
                (command.contains("分") ||
                        command.contains("秒") ||
                        command.contains("小时")
                )
        ) {
            return seekByVoice(command);
        }

        // Accepts both "第…集" and "第…个". With no extractable number, the else-if means the "个" form
        // is not tried, and the text goes on to search.
        if(command.contains("第") && command.contains("集")) {
            String episode = BaseUtils.getChineseNumberString(command);
            if(!TextUtils.isEmpty(episode)) {
                showEpisodeUnsupported(BaseUtils.chineseToNumber(episode));
                return true;
            }
        } else if(command.contains("第") && command.contains("个")) {
            String episode = BaseUtils.getChineseNumberString(command);
            if(!TextUtils.isEmpty(episode)) {
                showEpisodeUnsupported(BaseUtils.chineseToNumber(episode));
                return true;
            }
        }
        // Only the spoken prefixes are removed here. Genre words and suffixes stay in the keyword.
        String searchString = command;

        searchString = WordsUtils.deleteSpecialWord(searchString, "我要观看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我想观看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我要看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我想看");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我要学");
        searchString = WordsUtils.deleteSpecialWord(searchString, "我想学");


        try {
            MyLog.i(logTag, "open video, package:" + this.packageName + "keyword:" + searchString);

            // The fixed type and resource values go along with a JSON object that carries the same
            // text under both keys. A JSONException from put lands in the catch and yields false.
            Intent mIntent = new Intent();
            mIntent.setPackage(this.targetPackage);
            mIntent.setAction(receiverAction);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putInt("resource", 14);
            JSONObject obj = new JSONObject();
            obj.put("keyword", searchString);
            obj.put("fulltext", searchString);
            bundle.putString("value", obj.toString());
            mIntent.putExtras(bundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            MyLog.e(logTag, MyLog.getStackTraceString(e));
        }

        return false;
    }



    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        openVideoApp(this.packageName, true);
    }

    @Override
    public void openVideo(boolean isGlass) {
        MyLog.d(logTag, "openVideo");
        openVideoApp(this.packageName, isGlass);
    }


    @Override
    public boolean isActive(){
        return true;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Keeps an earlier setSource value. targetPackage copies packageName only while it is still
     * empty.
     */
    @Override
    public void setPackageName(String packageName){
        this.packageName = packageName;
        if(TextUtils.isEmpty(targetPackage)){
            targetPackage = this.packageName;
        }
    }

    /**
     * An empty or null source is ignored, so it can't clear a target that has already been set. A
     * non-empty source wins, whichever call comes first.
     */
    @Override
    public void setSource(String packageName){
        if(!TextUtils.isEmpty(packageName)) {
            targetPackage = packageName;
        }
    }

    @Override
    public void setActive(boolean enabled) { this.enabled = enabled; }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public boolean handleCommand(String packageName, String command) {
        return handleVoiceCommand(context, packageName, command);
    }

    // 暂停
    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 播放
    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 下一集
    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 上一集
    public void showPrevUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    // 重播
    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showSeekByUnsupported(int type, int delta){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }


    /**
     * For example, "后退2分" gives type 2, since the text contains "退". If the text contains "到" the
     * request is treated as a seek to a position. Either way only a toast appears, and false means
     * no positive duration was parsed.
     */
    public boolean seekByVoice(String command){
        int type = 1;
        if(command.contains("退") || command.contains("backward")){
            type = 2;
        }
        int delta = (int) VideoAppUtils.parseDurationSeconds (command);

        if(delta > 0){
            if(command.contains("到") || command.contains("ward to")){
                showSeekToUnsupported(delta);
            }else {
                showSeekByUnsupported(type, delta);
            }
            return true;
        }
        return false;
    }

    public void showSeekToUnsupported(int delta){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int delta){
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
