/*
 * Turns recognized voice text into actions on one video app package: launching it, opening a home
 * tab, showing watch history, running a keyword search, or prompting a download when it is
 * missing. handleCommand hands text to processVoiceText, which tries the cases in a fixed order
 * and stops at the first that applies. packageName (the target of each intent) and actionPackage
 * (the prefix of each action string) are shared state, set in init and replaced through
 * setPackageName. The history, tab and search intents carry their parameters as a JSON string in
 * the "playInfo" extra. launchApp falls back to spoken prompts and an installer request when
 * launching fails and alternative is true.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IqiyiVideoAnalyzer extends VideoController {
    private String logTag = "IqiyiVideo2";

    private String packageName = null;
    private int appVersionCode; 
    private Context context;
    /**
     * Raw map from a spoken tab name to a tab id string, filled in init. Several names share one
     * id, e.g. both spellings of documentary map to "70019".
     */
    HashMap tabIds;
    private String actionPackage;

    boolean enabled = false;
    long delay = 1000;

    public IqiyiVideoAnalyzer(Context context) {
        this.context = context;
        init();
    }

    /**
     * Returns the first key that text ends with, so any leading words are allowed. For "打开电视剧" it
     * returns "电视剧". Empty or null text gives null. Because HashMap order is unspecified, the
     * chosen key would depend on iteration order if two keys were both suffixes of the text.
     */
    private String matchTabKey(String text) {
        if (TextUtils.isEmpty(text)) return null;
        for (Map.Entry entry : (Set<Map.Entry>) tabIds.entrySet()) {
            try {
                String tmp = (String) entry.getKey();
                if (text.endsWith(tmp)) {
                    return tmp;
                }
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Returns defaultPackage only when it equals packageName. Otherwise it returns packageName if
     * that package is installed, else null. launchApp passes null, so only the installed check
     * applies there.
     */
    private String resolveInstalledPackage(String defaultPackage) {
        String result = null;
        if (!TextUtils.isEmpty(defaultPackage)) {
            if (defaultPackage.equals(packageName)) {
                return defaultPackage;
            }
        }
        if (TextUtils.isEmpty(result)) {
            if (VideoUtils.isPackageInstalled(context, packageName)) {
                result = packageName;
            }
        }
        MyLog.d(logTag, "got installed:" + result);
        return result;
    }

    private void init() {
        packageName = "com.gitvdemo.video";
        actionPackage = "com.gitvdemo.video";
        // Reads the version code of this host app, not of the video app.
        appVersionCode = BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());

        tabIds = new HashMap();
        tabIds.put("会员中心", "70249");
        tabIds.put("我的", "70253");
        tabIds.put("搜索", "70250");
        tabIds.put("历史", "70251");
        tabIds.put("推荐", "70001");
        tabIds.put("首页", "70001");
        tabIds.put("电视剧", "70007");
        tabIds.put("电影", "70006");
        tabIds.put("点播", "70006");
        tabIds.put("云影院", "70104");
        tabIds.put("综艺", "70008");
        tabIds.put("儿童", "70011");
        tabIds.put("动漫", "70014");
        tabIds.put("记录片", "70019");
        tabIds.put("纪录片", "70019");
        tabIds.put("免费专区", "70245");
        tabIds.put("短视频", "70179");
        tabIds.put("游戏", "70017");
        tabIds.put("体育", "70022");
        tabIds.put("知识", "70023");
    }

    /**
     * Returns after a spoken notice if the package is already installed. Otherwise it acts only
     * when the update URL is reachable within the 1000 timeout, playing a prompt and starting the
     * install service. A host version code above 14026 selects the overload that also takes a
     * title.
     */
    private void downloadAndInstall() {
        if (VideoUtils.isPackageInstalled(context, packageName)) {
            String text = "亲，该设备已安装爱奇艺，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(this.context, text);
            return;
        }
        String updateUrl = "https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
        if (!TextUtils.isEmpty(updateUrl) && VideoUtils.isUrlReachable(updateUrl, 1000)) {
            WordsUtils.sendAudioFileToSynthesizerService(this.context, "vf_download_update_prompt_cn.mp3");
            if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, updateUrl, "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context, updateUrl);
            }
        }
    }

    /**
     * Resolves tabName through matchTabKey, so "打开电影" yields key "电影" and tab id "70006". Returns
     * false when no key matches or startActivity throws, which lets the caller fall back to
     * openVideo.
     */
    private boolean openTab(String tabName) {
        String tabTag = matchTabKey(tabName);
        if (TextUtils.isEmpty(tabTag))
            return false;
        String tabId = (String)this.tabIds.get(tabTag);
        try {
            // The action uses actionPackage while setPackage uses packageName; after
            // setPackageName with the launcher package these two differ.
            Intent myIntent = new Intent(this.actionPackage + ".action.ACTION_HOME_TAB");
            myIntent.setPackage(this.packageName);
            Bundle bundle = new Bundle();
            try {
                JSONObject objPlay = new JSONObject();
                objPlay.put("tabId", tabId);
                objPlay.put("customer", "example_customer");
                bundle.putString("playInfo", objPlay.toString());
                MyLog.d(this.logTag, "play " + objPlay.toString());
            } catch (JSONException e) {
                // A JSON failure is only logged, and the intent is still sent without "playInfo".
                e.printStackTrace();
            }
            myIntent.putExtras(bundle);
            myIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(myIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty name is replaced by the installed default package, if there is one. The return
     * after startActivity is reached only on success, so an empty name or any exception falls
     * through to the alternative branch.
     */
    private void launchApp(String strPackageName, boolean alternative) {
        String packageName = strPackageName;
        if (TextUtils.isEmpty(packageName)) {
            packageName = resolveInstalledPackage(null);
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // The launcher package is opened by an explicit activity class instead of its
                // launch intent.
                if (packageName.equals("com.tvxm.launcher")) {
                    Intent intent = new Intent();
                    intent.setClassName("com.tvxm.launcher", "com.gala.video.app.epg.HomeActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.context.startActivity(intent);
                } else {
                    // getLaunchIntentForPackage returns null when the package has no launch
                    // activity; addFlags then throws, and the catch below sends control to the
                    // fallback.
                    Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.context.startActivity(intent);
                }
                return;
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        if (alternative) {
            String updateUrl = "https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
            // Same install path as downloadAndInstall, but it speaks a not-found message first. If
            // the URL is unreachable, only an apology is spoken.
            if (!TextUtils.isEmpty(updateUrl) && VideoUtils.isUrlReachable(updateUrl, 1000)) {
                String text = "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！";
                WordsUtils.sendAudioTextToSynthesizerService(this.context, text);

                if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
                    BaseUtils.startAppInstallServiceForce(this.context, updateUrl, "下载爱奇艺");
                } else {
                    BaseUtils.startAppInstallServiceForce(this.context, updateUrl);
                }
            } else {
                String text = "抱歉,未找到爱奇艺视频.";
                WordsUtils.sendAudioTextToSynthesizerService(this.context, text);
            }
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * The order of checks matters. Naming the app comes first, so "下载爱奇艺" triggers a download
     * rather than a search, and the search at the end catches whatever the earlier checks leave.
     */
    private boolean processVoiceText(Context context, String source, String text) {
        MyLog.d(logTag, "openVideoSearch--");
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        if (text.contains("爱奇艺") || text.contains("银河奇异果")) {
            if (text.contains("下载") || text.contains("安装")) {
                downloadAndInstall();
                return true;
            }
            openVideo();
            return true;
        }

        // Returns true whenever the generic handler accepts the text; openVideo is called after
        // it.
        if (VideoUtils.canHandleVideoInPackage(context, text, packageName)) {
            // 尝试处理通用指令。如果命中了，就直接退出。
            openVideo();
            return true;
        }

        // Matches "历史记录", or a watch or play word combined with a record or history word, e.g.
        // "播放记录".
        if (text.contains("历史记录") || 
            ((text.contains("观看") || text.contains("播放")) && (text.contains("记录") || text.contains("历史")))) {
            Intent myIntent = new Intent(actionPackage + ".action.ACTION_ALBUMLIST");
            myIntent.setPackage(packageName);
            Bundle bundle = new Bundle();
            try {
                JSONObject objPlay = new JSONObject();
                objPlay.put("listType", "history");
                objPlay.put("customer", "example_customer");
                bundle.putString("playInfo", objPlay.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            myIntent.putExtras(bundle);
            myIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(myIntent);
            } catch (Exception e) {
                e.printStackTrace();
                // Only this branch returns false on a failed start; openTab and the search report
                // failure through their own return values.
                return false;
            }
            return true;
        }

        if (!TextUtils.isEmpty(matchTabKey(text))) {
            // The phrase removals apply only when some tab key ends the text. text is reassigned
            // so the search below receives the same reduced string.
            String tabName = WordsUtils.deleteSpecialWord(text, "我要看");
            tabName = WordsUtils.deleteSpecialWord(tabName, "我想看");
            tabName = WordsUtils.deleteSpecialWord(tabName, "我要观看");
            tabName = WordsUtils.deleteSpecialWord(tabName, "我想观看");
            tabName = WordsUtils.deleteSpecialWord(tabName, "打开");
            text = tabName;
            // Only a result of at most four characters counts as a tab request. Longer text skips
            // to the keyword search even though it ends with a tab name.
            if (tabName.length() <= 4) {
                if(!openTab(tabName)) {
                    openVideo();
                }
                // Returns true even when openTab fails and only the app is launched.
                return true;
            }
        }
        // Everything not handled above becomes the search keyword. A JSONException here is caught
        // by the outer catch and yields false.
        String keyWord = WordsUtils.deleteSpecialWord(text, "我要观看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想观看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想看");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要学");
        keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想学");

        try {
            Intent myIntent;
            myIntent = new Intent(actionPackage + ".action.ACTION_SEARCHRESULT");
            myIntent.setPackage(this.packageName);
            Bundle bundle = new Bundle();
            JSONObject objPlay = new JSONObject();
            objPlay.put("keyword", keyWord);
            objPlay.put("customer", "example_customer");
            bundle.putString("playInfo", objPlay.toString());
            myIntent.putExtras(bundle);
            myIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(myIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public long getDelay() {
        return 1000L;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean alternative) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, alternative);
    }

    @Override
    public boolean handleCommand(String source, String text) {
        // Uses the context given to the constructor, and processVoiceText rejects a null context.
        return processVoiceText(context, source, text);
    }

    @Override
    public void setSource(String src) {
    }
    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }
    @Override
    public void setActive(boolean active) {
        enabled = active;
    }

    /**
     * An empty name is ignored and the previous target stays in place.
     */
    @Override
    public void setPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            MyLog.d(logTag, "setPackageName error, null");
            return;
        }
        this.packageName = packageName;
        this.actionPackage = packageName;
        // For the launcher package, action strings keep the default prefix while intents are
        // addressed to the launcher.
        if (packageName.equals("com.tvxm.launcher")) {
            this.actionPackage = "com.gitvdemo.video";
        }
    }
}
