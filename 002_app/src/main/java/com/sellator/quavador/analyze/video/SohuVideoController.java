package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class SohuVideoController extends VideoController {
    private String logTag = "SohuVideo";
    private String packageName = null;
    private String host = "sohu.tv";
    /**
     * Gate for category navigation; only setPackageName sets it to true, and nothing resets it.
     */
    private boolean useLiteHost = false;

    boolean enabled = false;
    long delay = 1000;

    private Context context;
    /**
     * Order matters because findCategory returns the first match, so text containing both "电视剧"
     * and "电影" resolves to "电视剧".
     */
    String[] categories = new String[]{"电视剧", "电影", "动漫", "综艺", "少儿", "精选", "纪录片"};

    public SohuVideoController(Context context) {
        this.context = context;
        initPackage();
    }

    /**
     * Linear scan in array order that returns null when no category occurs; the caller has already
     * rejected empty input.
     */
    private String findCategory(String input) {
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            if (input.contains(category)) {
                return category;
            }
        }
        return null;
    }

    private void initPackage() {
        packageName = "com.sohuott.tv.vod";
    }

    private boolean openSohuNavi(String navi_name) {
        // 仅Lite版使用导航地址
        if (!useLiteHost) {
            return false;
        }
        // 打开导航页
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setPackage(packageName);
            String searchText = "yt://" + host + "/home?navi_name=" + navi_name;
            Uri content_url = Uri.parse(searchText);
            intent.setData(content_url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException e) {
            // 未找到对应页面
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike a plain log, a failure here also speaks an apology through the synthesizer service,
     * since getLaunchIntentForPackage returns null for a missing app and the flag call then
     * throws.
     */
    private void launchApp(String pkg, boolean openPkgDetail) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件");
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean handleCommand(Context context, String result) {
        if (TextUtils.isEmpty(result) || context == null) {
            return false;
        }
        // Text ending in either app name launches the app directly; the broader name match with
        // the package follows.
        if (result.endsWith("搜狐视频") || result.endsWith("悦厅TV")) {
            openVideo();
            return true;
        }
        if (VideoAppUtils.isVideoAppNameWithPackage(this.context, result, packageName)) {
            openVideo();
            return true;
        }
        if (result.equals("播放") || result.equals("开始播放") || result.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        } else if (result.equals("暂停") || result.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        } else if (result.contains("下一集")) {
            showNextUnsupported();
            return true;
        } else if (result.contains("上一集")) {
            showPrevUnsupported();
            return true;
        } else if (result.equals("退出") || result.equals("退出播放")) {
            showExitUnsupported();
            return true;
        } else if (result.equals("重播") || result.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        } else if ((result.contains("快进") || result.contains("快退") || result.contains("倒退") || result.contains("后退") || result.contains("前进") || result.contains("向前"))
                && (result.contains("分") || result.contains("秒") || result.contains("小时"))) {
            seekFromCommand(result);
            return true;
        }
        if (result.contains("播放第")) {
            showEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(result)));
            return true;
        }
        String name = result;

        // 尝试导航到分类
        String category = findCategory(name);
        if (!TextUtils.isEmpty(category)) {
            name = WordsUtils.deleteSpecialWord(name, "我要看");
            name = WordsUtils.deleteSpecialWord(name, "我想看");
            name = WordsUtils.deleteSpecialWord(name, "我要观看");
            name = WordsUtils.deleteSpecialWord(name, "我想观看");
            name = WordsUtils.deleteSpecialWord(name, "打开");
            // A short remainder means the request was little more than a category: "我想看综艺" reduced
            // to "综艺" (2 chars) navigates, while "我想看电影流浪地球" reduced to "电影流浪地球" (6 chars) falls
            // through to search with its phrases already removed.
            if (name.length() <= 4) {
                // When navigation is off or fails, opening the app still counts as handled.
                if (!openSohuNavi(category)) {
                    // 打开应用
                    openVideo();
                }
                return true;
            }
        }

        // 其它按搜索打开
        name = WordsUtils.deleteSpecialWord(name, "我要观看");
        name = WordsUtils.deleteSpecialWord(name, "我想观看");
        name = WordsUtils.deleteSpecialWord(name, "我要看");
        name = WordsUtils.deleteSpecialWord(name, "我想看");
        name = WordsUtils.deleteSpecialWord(name, "我要学");
        name = WordsUtils.deleteSpecialWord(name, "我想学");
        name = WordsUtils.deleteEndWords(name, "的电影");
        name = WordsUtils.deleteEndWords(name, "的电视剧");
        name = WordsUtils.deleteEndWords(name, "的综艺");
        name = WordsUtils.deleteStartWords(name, "电影");
        name = WordsUtils.deleteStartWords(name, "电视剧");

        String keyword = name;
        MyLog.d(logTag, "keyword," + keyword);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setPackage(packageName);
            // The keyword is joined into the URI as it is, with no encoding step.
            String searchText = "yt://" + host + "/search?search_txt=" + keyword;
            Uri content_url = Uri.parse(searchText);
            intent.setData(content_url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException e) {
            // 未找到对应页面
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public long getDelay() {
        // Always 0, whatever setDelay stored.
        return 0;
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
    public void openVideo(boolean playNow) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, playNow);
    }

    @Override
    public boolean handleCommand(String packageName, String result) {
        return handleCommand(context, result);
    }

    @Override
    public void setSource(String packageName) {
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public void setPackageName(String packageName) {
        // Only the lite package switches host and enables navigation; setting any other package
        // afterwards keeps the values already set.
        this.packageName = packageName;
        if (packageName.equals("com.sohuott.tv.lite")) {
            this.host = "sohuott.tv";
            this.useLiteHost = true;
        }
    }

    /**
     * Each show*Unsupported method shows the same not-supported toast, whatever its parameters.
     */
    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPrevUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showSeekUnsupported(int seekType, int seekSeconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Type 2 is backward and type 1 forward. A parsed duration of zero or less returns false with
     * no toast; "到" selects the jump toast over the relative seek toast.
     */
    public boolean seekFromCommand(String result) {
        int type;
        if (result.contains("退") || result.contains("backward")) {
            type = 2;
        } else {
            type = 1;
        }
        int seekSeconds = (int) VideoAppUtils.parseDurationSeconds(result);
        if (seekSeconds > 0) {
            if (result.contains("到") || result.contains("ward to")) {
                showJumpUnsupported(seekSeconds);
            } else {
                showSeekUnsupported(type, seekSeconds);
            }
            return true;
        }
        return false;
    }

    public void showJumpUnsupported(int playSeconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
