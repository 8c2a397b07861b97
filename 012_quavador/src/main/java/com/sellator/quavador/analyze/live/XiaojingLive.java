/*
 * Turns spoken TV-channel requests into commands for an external live-TV player app, sent as
 * service intents. openByChannelName(top, raw) sorts a phrase into install, open-app, next,
 * previous, or channel-name requests. For a name, resolveChannelId strips filler words, normalizes
 * the phrase and looks it up in a cached JSON channel list. If there is no match, any Chinese
 * numeral becomes a channel number. Every player command goes through sendPlayerIntent to
 * livePackageName, using the Context from the one-argument constructor.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaojingLive extends QuavaDorLive {


    private String logTag = "XiaojingLive";

    private Context context;

    /**
     * Read from the app's cache directory by findChannelName; this class only reads it, and
     * liveDataUpdate leaves it untouched.
     */
    private final String channelFileName = "dsj_channel_v10.json";

    /**
     * Default target app; setPackageName replaces it, and it is used both to launch the app and as
     * the explicit package of every player intent.
     */
    private String livePackageName = "com.xiaojing.tv";


    @Override
    public String getPackageName() {
        return this.livePackageName;
    }


    private void logInstall() {
        MyLog.i(logTag, "install openLive");
    }

    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive Default");

        try {
            if (!TextUtils.isEmpty(livePackageName)) {
                // If the package has no launch entry this is null, so addFlags throws and the
                // empty catch turns the call into a silent no-op.
                Intent intent = this.context.getPackageManager()
                        .getLaunchIntentForPackage(livePackageName);
                // NEW_TASK is needed because the stored context need not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            // Every player command carries this same fixed "from" extra.
            bundle.putString("from", "Sylelin");
            sendPlayerIntent(context,"com.dianshijia.newlive.player.NextChannel",bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPackageName(String livePackageName) {
        this.livePackageName = livePackageName;
    }

    @Override
    public long getDelayTime() {
        return 3000;
    }

    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Sylelin");
            sendPlayerIntent(context,"com.dianshijia.newlive.player.PreChannel",bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a channel name from the list, not a numeric id. Example: 我想看中央五套 loses 我想看 and 套,
     * giving 中央五. If 五 is found as the numeral and maps to 5, it becomes CCTV5, and then cctv5 for
     * the lookup.
     */
    private String resolveChannelId(String channelRawName) {
        if (TextUtils.isEmpty(channelRawName)) {
            return null;
        }
        String fileName = this.context.getCacheDir().getAbsolutePath() + File.separator
                + this.channelFileName;

        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "我想看");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "我要看");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "频道");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "跳转到");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "打开");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "切换到");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "电视台");


        // Place names containing 台, such as 烟台 or 台州, keep the character so the name survives.
        // Only when 广东 also appears is 台 removed.
        if (channelRawName.contains("烟台") || channelRawName.contains("台州")
                || channelRawName.contains("台山") || channelRawName.contains("台北")
                || channelRawName.contains("港台") || channelRawName.contains("东台")) {

            if (channelRawName.contains("广东")) {
                channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "台");
            }
        } else {
            channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "台");
        }


        // 央视 is rewritten to 中央 so both spellings reach the CCTV conversion below.
        channelRawName = WordsUtils.replaceSpecialWord(channelRawName, "央视", "中央");
        channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "套");

        //中央 + 中文数字 转为 CCTV + 阿拉伯数字
        if (channelRawName.contains("中央")) {
            String chineseNum = BaseUtils.getChineseNumberString(channelRawName);
            if (!TextUtils.isEmpty(chineseNum)) {
                channelRawName = WordsUtils.replaceSpecialWord(channelRawName, "中央", "CCTV");
                channelRawName = WordsUtils.replaceSpecialWord(channelRawName, chineseNum, String.valueOf(BaseUtils.chineseToNumber(chineseNum)));
            } else {
                // A bare 中央 with no numeral is dropped, so only the rest of the phrase is matched.
                channelRawName = WordsUtils.deleteSpecialWord(channelRawName, "中央");
            }
        }


        String result = null;
        try {
            // The query is lowercased, and file names are lowercased for the comparison. Any
            // failure here yields null.
            result = findChannelName(fileName, channelRawName.toLowerCase());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the first list entry, in file order, whose dash-free, lowercased name contains
     * rawName. The caller passes rawName already lowercased. When rawName holds a Chinese numeral,
     * both sides are converted to Arabic digits, so a query with 五 can match a list name with 5. A
     * query that is nothing but a numeral returns null, leaving it for the number fallback in
     * openByChannelName.
     */
    private String findChannelName(String fileName, String rawName) {
        if (TextUtils.isEmpty(rawName) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        MyLog.d(logTag, "get channnel id, raw: " + rawName);
        String chineseStr = BaseUtils.getChineseNumberString(rawName);
        boolean needCompare = false;
        if (!TextUtils.isEmpty(chineseStr)) {
            // 只有中文数字时不做匹配
            if (chineseStr.length() == rawName.length()) {
                return null;
            }
            needCompare = true;
            rawName = BaseUtils.formatToArabicNumber(rawName);

        }
        try {
            String content = readFileContent(fileName);
            // Expected shape: a top-level array of groups, each holding a "channels" array of
            // objects with a "name" string.
            JSONArray jb = new JSONArray(content);

            for (int i = 0; i < jb.length(); i++) {
                // A group without a valid "channels" array is skipped here, and the remaining
                // groups are still searched.
                try {
                    JSONArray channels = jb.getJSONObject(i).getJSONArray("channels");
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject jo = channels.getJSONObject(j);
                        String name = jo.getString("name");
                        name = WordsUtils.deleteSpecialWord(name, "-");
                        if (!TextUtils.isEmpty(name)) {
                            if (needCompare) {
                                name = BaseUtils.formatToArabicNumber(name);
                            }

                            if (name.toLowerCase().contains(rawName)) {
                                // The unmodified name, dashes included, is returned, so the player
                                // gets the name exactly as the list spells it.
                                return jo.getString("name");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        } catch (Exception e) {

            return null;
        }
    }

    private boolean playChannelByName(Context instance, String name) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", name);
            bundle.putString("from", "Sylelin");
            return sendPlayerIntent(instance,"com.dianshijia.newlive.player.PlayChannelName",bundle);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean changeChannelByNumber(Context instance, String channel) {
        try {
            MyLog.d(logTag, "channel " + channel);
            Bundle bundle = new Bundle();
            bundle.putString("channel_num", channel);
            bundle.putString("from", "Sylelin");
            return sendPlayerIntent(instance,"com.dianshijia.newlive.player.ChangeChannel",bundle);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Builds an explicit intent from the package plus action. From Android O it uses
     * startForegroundService, since plain background service starts are restricted there. It
     * returns true as soon as the start call does not throw, which does not confirm that the
     * player acted.
     */
    private boolean sendPlayerIntent(Context instance,String action,Bundle bundle){
        try {
            Intent intent = new Intent();
            intent.setPackage(livePackageName);
            intent.setAction(action);
            intent.putExtras(bundle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                instance.startForegroundService(intent);
            }else {
                instance.startService(intent);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }




    /**
     * Leaves context null, so the methods that launch, send or read files need the Context
     * constructor instead.
     */
    public XiaojingLive() {
    }

    public XiaojingLive(Context context) {
        this.context = context;
    }

    /**
     * Concatenates lines with no separator, which keeps JSON parseable wherever line breaks are
     * only whitespace. Returns "" if opening or reading fails.
     */
    private String readFileContent(String name) {
        String content = "";
        BufferedReader reader = null;
        try {
            //打开文件输入流
            FileInputStream inputStream = new FileInputStream(name);
            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(isr);

            String line = null;
            while ((line = reader.readLine()) != null) {
                content += line;
            }

            reader.close();
            inputStream.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    @Override
    public void liveDataUpdate(boolean force) {
    }

    @Override
    public boolean hasLiveApp() {
        return BaseUtils.checkPackageInstalled(context, livePackageName);
    }

    @Override
    public boolean needPreRun() {
        return true;
    }

    @Override
    public void setApiPackageName(String apiPackageName) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo info) {
    }


    @Override
    public boolean openByChannelName(String channelRawName) {
        // Sends the raw phrase as-is, with none of the normalization or list lookup applied in the
        // two-argument overload.
        return playChannelByName(context, channelRawName);
    }

    @Override
    public boolean openByChannelNumber(String channelRawNum) {
        return true;
    }

    /**
     * Branch order matters: install and open-app phrases are checked before next/previous and name
     * lookup. This stops them from being resolved as channel names. An empty phrase returns false.
     */
    @Override
    public boolean openByChannelName(String top, String channelRawName) {
        MyLog.d(logTag, "top:" + top + ", " + channelRawName);
        if (TextUtils.isEmpty(channelRawName)) {
            return false;
        }
        if (channelRawName.contains("小鲸电视")
                && (channelRawName.contains("下载") || channelRawName.contains("安装"))) {
            // An install request is only logged, yet it is reported as handled.
            logInstall();
            return true;
        } else if (channelRawName.contains("打开小鲸电视")
                ||channelRawName.contains("电视直播")
                ||  channelRawName.contains("直播频道")
                ||  channelRawName.equals("我要看电视")
                 ||  channelRawName.equals("我想看电视")
                ||  channelRawName.equals("看电视")
                ||  channelRawName.contains("央视频道")) {
            openLive();
            return true;
        } else if (channelRawName.contains("下一个")
                || channelRawName.contains("下一台")
                || channelRawName.contains("后一个")
                || channelRawName.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
            return true;
        } else if (channelRawName.contains("上一个") || channelRawName.contains("上一台")
                || channelRawName.contains("前一个") || channelRawName.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
            return true;
        } else {
            // Name lookup runs first; the numeric fallback is used only when no list entry
            // matches.
            String id = resolveChannelId(channelRawName);
            MyLog.d(logTag,"got :"+id);
            if (TextUtils.isEmpty(id)) {
                // The fallback sends the phrase's Chinese numeral, converted by chineseToNumber,
                // as a channel number. If the phrase contains a filter keyword, it returns false
                // instead so the caller can handle it.
                String channelRawNum = BaseUtils.getChineseNumberString(channelRawName);
                if (!TextUtils.isEmpty(channelRawNum)) {
                    if (LiveUtils.hasFilterKeywords(channelRawName)) {
                        return false;
                    }
                    String channel = String.valueOf(BaseUtils.chineseToNumber(channelRawNum));
                    // The send result is ignored, so this branch reports true even if starting the
                    // service failed.
                    changeChannelByNumber(context, channel);
                    WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
                    return true;
                }

                return false;
            } else {
                playChannelByName(context, id);
                WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
                return true;
            }

        }
    }


    @Override
    public boolean openByChannelNumber(String top, String channelRawNum) {
        // top is ignored; the request is delegated to the one-argument overload.
        return openByChannelNumber(channelRawNum);
    }
}
