package app.karaoke;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;
import app.karaoke2.MusicUtils;

/**
 * The Context given at construction is used for every package check, launch, spoken reply and key
 * event this handler makes.
 */
public class KaraokeTvHandler extends VoiceAppHandler {
    /**
     * Log tag used by openApp.
     */
    private String tag = "QQKaraokTV";
    private String source = null;
    private Context context;

    public KaraokeTvHandler(Context context) {
        super();
        this.context = context;
    }

    /**
     * Routes on installation. When karaoketv is missing, it calls openApp so that the failure path
     * can offer an install, and returns true so the text counts as handled. Otherwise it returns
     * parseCommand's result, which is false only for null or empty text, a null context, or a
     * search that could not be built or launched.
     */
    @Override
    public boolean handleText(String text) {
        // not install karaoke tv
        if (!KaraokeUtils.isPackageInstalled(context, "com.tencent.karaoketv")) {
            openApp();
            return true;
        } else {
            return parseCommand(context, text);
        }

    }

    @Override
    public String getPackageName() {
        return "com.tencent.qqmusictv";
    }

    /**
     * Launches karaoketv from its launch intent. getLaunchIntentForPackage returns null when the
     * package has no launch activity, so addFlags then throws and the catch block runs. If the
     * update URL is reachable, a prompt is spoken and the installer service is started with that
     * URL; otherwise only a not-found message is spoken.
     */
    @Override
    public void openApp() {
        MyLog.d(this.tag, "open karaoke");
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.tencent.karaoketv");
            // NEW_TASK is needed when the Context is not an Activity. CLEAR_TOP finishes any
            // activities above an existing instance of the target so that instance is reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            // The reachability test ensures the install prompt is spoken only when the update URL
            // can actually be fetched.
            if (!TextUtils.isEmpty("http://updates.example/apks/preinstall/com.tencent.karaoketv/update.xml")
                    && KaraokeUtils.isUrlReachable("http://updates.example/apks/preinstall/com.tencent.karaoketv/update.xml",
                    1000)) {
                WordsUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉，该设备未找到全民K歌，请根据提示更新安装！");
                BaseUtils.startAppInstallServiceForce(context,
                        "http://updates.example/apks/preinstall/com.tencent.karaoketv/update.xml", "下载全民K歌");
            } else {
                WordsUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,未找到全民K歌.");
            }
            MyLog.d(this.tag, "open karaoke fail, no karaoke app installed!");
        }
    }

    // Handles playback and navigation commands by sending karaoketv deep links
    private boolean parseCommand(Context context, String command) {
        // Rejects null or empty input up front, so every later contains() check works on a
        // non-empty command.
        if (null == command || context == null || TextUtils.isEmpty(command)) {
            return false;
        }

        // Lowercasing lets the Latin letters in commands match in any case, e.g. 'VIP' reaches the
        // vip branch and 'K歌' matches the 'k歌' checks.
        command = command.toLowerCase();

        // Checked first, so an install request goes to promptDownload before any opening or
        // playback group below can claim the phrase.
        if ((command.contains("全民K歌") || command.contains("全民k歌"))
                && (command.contains("下载") || command.contains("安装"))) {
            promptDownload();
            return true;
        }

        if (KaraokeUtils.isKaraokeRequest(command)) {
            openApp();
            return true;
        }

        // Because && binds tighter than ||, the length limit applies only to the home-page word;
        // the song-picking page phrases open the app at any length.
        if (command.contains("首页") && command.length() < 6 || command.contains("点歌界面")
                || command.contains("点歌页面") || command.contains("点歌台")) {
            openApp();
            return true;
        }

        // Exiting needs both an exit verb and an app or singing word, and this check comes before
        // the short stop/back group. So '退出k歌' calls MusicUtils.goHome, while a bare '退出' (2
        // characters) falls to the action 19 link below.
        if ((command.contains("退出") || command.contains("结束") || command
                .contains("关闭"))
                && (command.contains("应用") || command.contains("软件") || command
                .contains("k歌") || command.contains("唱歌"))) {
            MusicUtils.goHome(this.context);
            return true;
        }

        // A single Intent is filled by whichever branch matches; every branch returns right after
        // startActivity, so it is never launched twice.
        Intent intent = new Intent();
        // Next-song phrases send action 21.
        if (command.contains("下一首") || command.contains("切歌")
                || command.contains("不要这首歌") || command.contains("换一首")
                || command.contains("跳过这首歌") || command.contains("不唱这首歌")
                || command.contains("下一曲") || command.contains("下一个")) {
            intent.setData(Uri
                            .parse("karaoketv://?action=21&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        // Pause words only count in commands under 6 characters: '暂停' (2 characters) sends action
        // 18, while a longer sentence containing it falls through to later groups and, at the end,
        // to search.
        if ((command.contains("暂停") || command.contains("停止播放")
                || command.contains("停止k歌") || command.contains("停止唱"))
                && command.length() < 6) {
            intent.setData(Uri
                            .parse("karaoketv://?action=18&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        // Runs after the pause group, so '停止播放' has already been taken by action 18; the remaining
        // short stop, back, end or exit words send action 19.
        if ((command.contains("停止") || command.contains("返回")
                || command.contains("结束") || command.contains("退出"))
                && command.length() < 6) {
            intent.setData(Uri
                            .parse("karaoketv://?action=19&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        // A song or k-song list request becomes a MENU key press instead of a deep link. It is
        // tested here before the list branch in dispatchCommandUrl can see it.
        if ((command.contains("k歌") || command.contains("歌曲")) && command.contains("列表")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_MENU);
            return true;
        }

        // Previous-song phrases send action 20.
        if (command.contains("上一首") || command.contains("上一曲")
                || command.contains("上一个")) {
            intent.setData(Uri
                            .parse("karaoketv://?action=20&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        // Replay phrases send action 25 only when the command is under 8 characters and is not an
        // I-want-to-sing request. For example, '我想唱再来一次' (7 characters) contains '再来一' but is
        // excluded by '我想唱', so it moves on to the later checks.
        if ((command.contains("重唱") || command.contains("重听")
                || command.contains("重新播放") || command.contains("重新唱")
                || command.contains("重新来") || command.contains("重来一遍")
                || command.contains("再唱一") || command.contains("再来一")
                || command.contains("重来一") || command.contains("再听一"))
                && !(command.contains("我想唱") || command.contains("我要唱"))
                && command.length() < 8) {
            intent.setData(Uri
                            .parse("karaoketv://?action=25&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((command.contains("播放") || command.contains("继续k歌") || command
                .contains("继续唱")) && command.length() < 6) {
            intent.setData(Uri
                            .parse("karaoketv://?action=17&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        // Seek phrases with a time unit get a spoken refusal and return true, so no later branch
        // or search handles them.
        if((command.contains("快进")|| command.contains("快退") ||command.contains("倒退") || command.contains("后退") || command.contains("前进") || command.contains("向前"))
                && (command.contains("分")|| command.contains("秒") || command.contains("小时"))){
            // seeking is not supported
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Position selection: the Chinese numeral is extracted and converted by BaseUtils and sent
        // as m0 of action 22. If no numeral is found, the rest of this else-if chain is skipped
        // and the command goes straight to dispatchCommandUrl.
        if (command.contains("第") && command.contains("个")){
            String number = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(number)){
                int pos = BaseUtils.chineseToNumber(number);
                intent.setData(Uri
                                .parse("karaoketv://?action=22&pull_from=12121&m0=" +pos));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        } else if (command.contains("第") && command.contains("首")) {
            String number = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(number)) {
                int pos = BaseUtils.chineseToNumber(number);
                intent.setData(Uri
                                .parse("karaoketv://?action=22&pull_from=12121&m0=" + pos));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        } else if (command.contains("原唱") || command.contains("原音") || command.contains("原声")){
            // Original-vocal switch on action 23. m0 starts at 1; a '开' word keeps it at 1 and '关'
            // or '消' sets 0. Because '开' is tested first, a command holding both words sends 1.
            int orgin = 1;
            if (command.contains("开") || command.contains("启用") || command.contains("开启")){
                orgin = 1;
            }else if (command.contains("关") || command.contains("消")){
                orgin = 0;
            }

            intent.setData(Uri
                    .parse("karaoketv://?action=23&pull_from=12121&m0="+orgin));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }else if (command.contains("伴唱") || command.contains("伴奏") || command.contains("伴音")){
            // Accompaniment words use the same action 23 with the values inverted: the default and
            // on words give m0=0, and off gives 1. So turning accompaniment off sends the same
            // link as turning original vocals on.
            int orgin = 0;
            if (command.contains("开") || command.contains("启用") || command.contains("开启")){
                orgin = 0;
            }else if (command.contains("关") || command.contains("消")){
                orgin = 1;
            }

            intent.setData(Uri
                    .parse("karaoketv://?action=23&pull_from=12121&m0="+orgin));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }else if (command.contains("切换")) {
            // Mode switch on action 24: m0 is 1 for singing, 0 for listening, and -1 when neither
            // word is present; the -1 value is still sent.
            int type = -1;
            if (command.contains("唱歌")) {
                type = 1;
            }else if(command.contains("听歌")){
                type = 0;
            }

            intent.setData(Uri
                    .parse("karaoketv://?action=24&pull_from=12121&m0="+type));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }else if (command.contains("上一页") || command.contains("前一页") || command.contains("前面一页")){
            // Previous page sends action 26; the next branch sends action 27 for the following
            // page.
            intent.setData(Uri
                    .parse("karaoketv://?action=26&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (command.contains("下一页") || command.contains("后一页") || command.contains("后面一页")){
            intent.setData(Uri
                    .parse("karaoketv://?action=27&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }else if ((command.contains("开") && command.contains("vip"))){
            // Needs both '开' and 'vip'; sends action 28.
            intent.setData(Uri
                    .parse("karaoketv://?action=28&pull_from=12121&mb=false"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }

        // Everything unmatched, including a position phrase with no numeral, goes on to page and
        // search mapping.
        return dispatchCommandUrl(context, command);
    }

    // Maps page and search commands to a karaoketv deep link and opens it
    private boolean dispatchCommandUrl(Context context, String command) {
        String url = "";

        Intent intent = new Intent();
        // The chart branch excludes '新歌', so new-song ranking phrases such as '新歌排行' reach the
        // action 3 branch below.
        if ((command.contains("排行榜") || command.contains("歌曲排行")
                || command.contains("歌曲排名")) && !command.contains("新歌")) {
            url = "karaoketv://?action=1&pull_from=12121&mb=false";
        } else if (command.contains("热门歌曲") || command.contains("热门榜")
                || command.contains("热门歌") || command.contains("最热歌")
                || command.contains("常唱歌") || command.contains("常点歌")
                || command.contains("常唱榜") || command.contains("常点榜")
                || command.contains("热门点唱") || command.contains("热门点歌")
                || command.contains("最热榜")) {
            url = "karaoketv://?action=2&pull_from=12121&mb=false";
        } else if (command.contains("新歌速递") || command.contains("新歌榜")
                || command.contains("最新发布") || command.contains("最近新歌")
                || command.contains("新歌排名") || command.contains("新歌排行")
                || command.contains("新歌飙升") || command.contains("最新歌")) {
            url = "karaoketv://?action=3&pull_from=12121&mb=false";
        } else if (command.contains("拼音点歌")) {
            url = "karaoketv://?action=4&pull_from=12121&m0=0&mb=false";
        } else if (((command.contains("k歌") || command.contains("K歌")
                || command.contains("点歌") || command.contains("唱歌")) && command
                .contains("记录"))
                || command.contains("已唱歌曲")
                || command.contains("已经唱过")
                || command.contains("唱过的歌")) {
            // History (action 7) is tested before the broader picked-list group (action 8), so
            // '点歌记录', which fits both, opens history.
            url = "karaoketv://?action=7&pull_from=12121&mb=false";
        } else if (command.contains("歌手点歌") || command.contains("歌星点歌")
                || command.contains("明星点歌")) {
            url = "karaoketv://?action=5&pull_from=12121&mb=false";
        } else if (command.contains("分类点歌")) {
            url = "karaoketv://?action=6&pull_from=12121&mb=false";
        } else if ((command.contains("已点")
                || command.contains("点歌")
                || command.contains("k歌")
                || command.contains("一点"))
                && (command.contains("歌曲")
                || command.contains("歌单")
                || command.contains("列表")
                || command.contains("记录"))) {
            // The picked-songs list needs a picking word together with a list-like word.
            url = "karaoketv://?action=8&pull_from=12121&mb=false";
        } else if (command.contains("分类详情")) {
            // Returns true without launching anything, so the command is consumed silently.
            return true;
        } else if (command.contains("个人中心") || command.contains("会员中心")) {
            url = "karaoketv://?action=9&pull_from=12121&mb=false";
        } else if (command.contains("开") && command.contains("好友动态")) {
            // Friend feed (action 46) and, in the next branch, my works (action 34) both need '开'
            // together with the page name.
            url = "karaoketv://?action=46&pull_from=12121&mb=false";
        } else if (command.contains("开") && command.contains("我的作品")) {
            url = "karaoketv://?action=34&pull_from=12121&mb=false";
        } else if (command.contains("我的收藏") || command.contains("收藏的歌曲")
                || command.contains("我的歌单") || command.contains("我的最爱")
                || command.contains("收藏列表") || command.contains("收藏歌单")) {
            url = "karaoketv://?action=35&pull_from=12121&mb=false";
        } else if (command.contains("收藏这首歌") || command.contains("收藏本首歌")) {
            // Only a spoken refusal is given here; no link is set.
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
        } else if (command.contains("搜索") || command.contains("查找")) {
            // Both search verbs are passed through deleteSpecialWord, and the remaining text
            // becomes the m1 term of action 4 with m0=1.
            command = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(command, "搜索"), "查找");

            url = "karaoketv://?action=4&pull_from=12121&m0=1&m1=" + command + "&mb=false";
        } else {
            // Any other text is reduced by stripCommandWords and then searched in the same way.
            command = KaraokeUtils.stripCommandWords(command);
            url = "karaoketv://?action=4&pull_from=12121&m0=1&m1=" + command + "&mb=false";
        }

        // command changes only in the two search branches, so this returns false (not handled)
        // when no search term is left. Other branches always pass, because parseCommand already
        // rejected empty text.
        if (TextUtils.isEmpty(command))
            return false;

        // A missing target activity is swallowed and any other exception is printed; both paths
        // end in false.
        try {
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException exceptio) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If the app is already installed, says so. Otherwise, when the update URL is reachable, it
     * plays a prompt file and forces the installer. If neither holds, nothing happens, though
     * parseCommand still returns true.
     */
    private void promptDownload() {
        if (KaraokeUtils.isPackageInstalled(context, "com.tencent.karaoketv")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装全民K歌，不需要再次下载安装！");
        } else if (!TextUtils.isEmpty("http://updates.example/apks/preinstall/com.tencent.karaoketv/update.xml")
                && KaraokeUtils.isUrlReachable("http://updates.example/apks/preinstall/com.tencent.karaoketv/update.xml", 1000)) {
            // download give url
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "vf_download_update_prompt_cn.mp3");
            BaseUtils.startAppInstallServiceForce(context,
                    "http://updates.example/apks/preinstall/com.tencent.karaoketv/update.xml", "下载全民K歌");
        }
    }

    /**
     * Stores the value; the command handling in this class behaves the same whatever it holds.
     */
    @Override
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Ignores the text and reports only whether the karaoketv package is installed.
     */
    @Override
    public boolean isAvailable(String text) {
        return KaraokeUtils.isPackageInstalled(context,
                "com.tencent.karaoketv");
    }

    /**
     * No effect: this handler always works with the karaoketv package.
     */
    @Override
    public void setTargetPackage(String pkg) {

    }

    /**
     * Always 0.
     */
    @Override
    public long getDelay() {
        return 0;
    }

    /**
     * Always false; this handler opens no home page through this call.
     */
    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    /**
     * Always true, whatever the command.
     */
    @Override
    public boolean needLaunchFirst() {
        return true;
    }

    /**
     * No effect on this handler's behaviour.
     */
    @Override
    public void setCustomized(boolean enabled) {

    }
}
