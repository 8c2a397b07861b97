/*
 * Turns a spoken text command into an activity launch in a target video app. handleCommand hands
 * the text to dispatchCommand, which tries these cases in order: a request naming the app (open or
 * install), a query that VideoUtils assigns to the package, a viewing-history request, a short
 * home-tab request, and otherwise a keyword search. Each launch targets packageName and builds its
 * action from the actionPackage prefix plus a JSON "playInfo" string extra. If the app cannot be
 * started, launchVideoApp can speak a prompt through WordsUtils and start an install service
 * through BaseUtils.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IqiyiVideoController extends VideoController {
    private String logTag = "IqiyiVideo2";
    private String packageName = null;
    private String actionPackage;
    private Context context;

    boolean flag = false;
    long delayMillis = 1000;

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Maps spoken tab names to the tab id sent as "tabId". Several names share one id: "推荐" and
     * "首页" both map to 70001, and "电影" and "点播" both map to 70006.
     */
    HashMap<String, String> tabIdMap;

    /**
     * 匹配字符串中的关键词，确定打开的具体页面
     */
    private String matchTabKeyword(String text) {
        // Matches by suffix, not by containment, so "打开电视剧" returns "电视剧" but "电视剧推荐" returns
        // "推荐". No key is a suffix of another, so HashMap iteration order cannot change which key
        // matches. Returns the key, not the id.
        if (TextUtils.isEmpty(text)) return null;
        for (Map.Entry<String, String> e : tabIdMap.entrySet()) {
            try {
                if (!text.endsWith(e.getKey())) continue;
                return e.getKey();
            } catch (Exception ex) { }
        }
        return null;
    }

    /**
     * 如果有，返回当前已安装的视频应用packageName
     */
    private String checkInstalledVideoApp(String targetVideoPackageName) {
        // A target equal to packageName is returned without checking that it is installed. A null
        // or other target falls through to the install check, which returns null when packageName
        // is missing.
        if (!TextUtils.isEmpty(targetVideoPackageName)) {
            if (targetVideoPackageName.equals(packageName))
                return targetVideoPackageName;
        }
        String installedPackageName = null;
        if (TextUtils.isEmpty(installedPackageName)) {
            if (BaseUtils.checkPackageInstalled(this.context, packageName)) {
                installedPackageName = packageName;
            }
        }
        MyLog.d(logTag, "got installed:" + installedPackageName);
        return installedPackageName;
    }

    /**
     * initData calls context.getPackageName(), so context must be non-null here.
     */
    public IqiyiVideoController(Context context) {
        this.context = context;
        initData();
    }

    private void initData() {
        // The target package and the intent action prefix start out equal. setPackageName can
        // later make them differ.
        this.packageName = "com.gitvdemo.video";
        this.actionPackage = "com.gitvdemo.video";
        // Reads this app's own version code, not the target app's version code.
        this.versionCode = BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());
        tabIdMap = new HashMap<>();
        tabIdMap.put("会员中心", "70249");
        tabIdMap.put("我的", "70253");
        tabIdMap.put("搜索", "70250");
        tabIdMap.put("历史", "70251");
        tabIdMap.put("推荐", "70001");
        tabIdMap.put("首页", "70001");
        tabIdMap.put("电视剧", "70007");
        tabIdMap.put("电影", "70006");
        tabIdMap.put("点播", "70006");
        tabIdMap.put("云影院", "70104");
        tabIdMap.put("综艺", "70008");
        tabIdMap.put("儿童", "70011");
        tabIdMap.put("动漫", "70014");
        tabIdMap.put("记录片", "70019");
        tabIdMap.put("纪录片", "70019");
        tabIdMap.put("免费专区", "70245");
        tabIdMap.put("短视频", "70179");
        tabIdMap.put("游戏", "70017");
        tabIdMap.put("体育", "70022");
        tabIdMap.put("知识", "70023");

    }

    /**
     * Handles "download/install" requests. If the app is already installed, it speaks a notice.
     * Otherwise it plays a prompt audio file and forces the install service. The overload that
     * takes a title is used only when this app's version code is above 14026.
     */
    private void promptInstall() {
        String installedApp = packageName;
        if (BaseUtils.checkPackageInstalled(context, installedApp)) {
            String words = "亲，该设备已安装爱奇艺，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, words);
        } else if (!TextUtils.isEmpty("https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml")) {
            WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, "https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml", "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(context, "https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml");
            }
        }
    }

    /**
     * Returns false when no tab keyword matches or when startActivity throws. A JSONException is
     * only logged, and the intent is then sent without playInfo. Example: "电影" gives tabId "70006"
     * in {"tabId":"70006","customer":...}.
     */
    private boolean openHomeTab(String text) {
        String key = matchTabKeyword(text);
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        String tabId = (String)tabIdMap.get(key);
        try {
            Intent intent = new Intent(this.actionPackage + ".action.ACTION_HOME_TAB");
            intent.setPackage(packageName);
            Bundle bd = new Bundle();
            try {
                JSONObject object = new JSONObject();
                object.put("tabId", tabId);
                object.put("customer", "examplevendor");
                bd.putString("playInfo", object.toString());
                MyLog.d(logTag, "play " + object.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            intent.putExtras(bd);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // NEW_TASK is needed because context may not be an Activity, and starting an activity
            // from a non-Activity context requires that flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns right after a successful start. An empty target, or any exception while starting,
     * falls through to the spoken prompt, unless showPrompt is false.
     */
    private void launchVideoApp(String targetVideoPackageName, boolean showPrompt) {
        if (TextUtils.isEmpty(targetVideoPackageName)) {
            targetVideoPackageName = checkInstalledVideoApp(null);
        }
        try {
            if (!TextUtils.isEmpty(targetVideoPackageName)) {
                // This launcher package has its home activity started by explicit class name
                // instead of through its launch intent.
                if (targetVideoPackageName.equals("com.tvxm.launcher")) {
                    Intent intent = new Intent();
                    intent.setClassName("com.tvxm.launcher", "com.gala.video.app.epg.HomeActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return;
                } else {
                    // getLaunchIntentForPackage returns null for a package that is missing or has
                    // no launcher entry. The addFlags call then throws a NullPointerException,
                    // which the catch below turns into the prompt path.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(targetVideoPackageName);
                    launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launchIntent);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!showPrompt) {
            return;
        }
        if (!TextUtils.isEmpty("https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml")) {
            String words = "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, words);
            // Uses the same version threshold as promptInstall to choose the install-service
            // overload.
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, "https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml", "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(context, "https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml");
            }
        } else {
            String words = "抱歉,未找到爱奇艺视频.";
            WordsUtils.sendAudioTextToSynthesizerService(context, words);
        }
        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    private int versionCode;

    @Override
    public boolean handleCommand(String source, String text) {
        return dispatchCommand(context, source, text);
    }

    /**
     * The first branch that matches wins, so reordering the checks changes which intent a phrase
     * produces. Returns false only for empty text, a null context, a failed history launch, or a
     * failed search.
     */
    private boolean dispatchCommand(Context context, String source, String text) {
        MyLog.d(logTag, "openVideoSearch--");
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // Any text naming the app returns true, whether it leads to an install prompt or to an
        // open; launch failures are handled inside those methods.
        if (text.contains("爱奇艺") || text.contains("银河奇异果")) {
            if (text.contains("下载") || text.contains("安装"))
                promptInstall();
            else
                openVideo();
            return true;
        }

        if (VideoUtils.isVideoQueryInPackage(this.context, text, this.packageName)) {
            openVideo();
            return true;
        }

        // 播放历史
        if (text.contains("历史记录") || ((text.contains("观看") || text.contains("播放")) && (text.contains("记录") || text.contains("历史")))) {
            // Matches phrases such as "历史记录", "播放记录" or "观看历史", and opens the album list with
            // listType "history".
            Intent intent = new Intent(this.actionPackage + ".action.ACTION_ALBUMLIST");
            intent.setPackage(this.packageName);
            Bundle bd = new Bundle();
            try {
                JSONObject object = new JSONObject();
                object.put("listType", "history");
                object.put("customer", "examplevendor");
                bd.putString("playInfo", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtras(bd);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                this.context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // 首页tab
        if (!TextUtils.isEmpty(matchTabKeyword(text))) {
            // Text such as "打开电视剧" is stripped of its lead-in phrases. A tab opens only when at
            // most 4 characters remain, such as "电视剧" with 3, while a 5-character remainder such
            // as "周末的电影" goes on to search. If the tab intent fails, the app home opens instead
            // and the method still returns true.
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "打开");
            if (text.length() <= 4) {
                boolean result = openHomeTab(text);
                if (!result)
                    openVideo();
                return true;
            }
        }

        // 去掉前缀，进行搜索
        text = WordsUtils.deleteSpecialWord(text, "我要观看");
        text = WordsUtils.deleteSpecialWord(text, "我想观看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");

        // 搜索
        try {
            // The keyword is whatever text remains after stripping. Any JSON or start failure
            // makes the method return false.
            Intent intent = new Intent(this.actionPackage + ".action.ACTION_SEARCHRESULT");
            intent.setPackage(this.packageName);
            Bundle bd = new Bundle();
            JSONObject object = new JSONObject();
            object.put("keyword", text);
            object.put("customer", "examplevendor");
            bd.putString("playInfo", object.toString());
            intent.putExtras(bd);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        // Always allows the spoken prompt and install fallback when the launch fails.
        launchVideoApp(this.packageName, true);
    }

    @Override
    public void openVideoChecked(boolean showPrompt) {
        MyLog.d(logTag, "openVideo");
        // Lets the caller suppress the prompt and install fallback on failure.
        launchVideoApp(this.packageName, showPrompt);
    }

    @Override
    public void setNeedsLaunch(boolean autoPlay) {
        flag = autoPlay;
    }

    @Override
    public void setDelay(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public long getDelay() { return 1000L; }

    @Override
    public void setPackageName(String text) {
        // Empty input is ignored and only logged, so the previous package stays in effect.
        if (TextUtils.isEmpty(text)) {
            MyLog.d(logTag, "setPackageName error, null");
            return;
        }
        this.packageName = text;
        this.actionPackage = text;
        // For this launcher package, intents are addressed to the launcher but keep the default
        // action prefix. launchVideoApp also treats this package specially by starting its
        // HomeActivity directly.
        if (text.equals("com.tvxm.launcher"))
            this.actionPackage = "com.gitvdemo.video";
    }

    @Override
    public void setSource(String source) {
    }
}
