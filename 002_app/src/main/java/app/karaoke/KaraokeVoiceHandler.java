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

import feedback.AudioFeedback;

/**
 * Keeps only the Context and a log tag between calls; each command builds and fires its own
 * Intent.
 */
public class KaraokeVoiceHandler extends BaseVoiceHandler {
    /**
     * Tag used by the openKaraoke log lines.
     */
    private String logTag = "QQKaraokTV";
    /**
     * Context used for package checks, speech output and every startActivity call made by this
     * handler.
     */
    private Context context;
    private String lastText = null;

    public KaraokeVoiceHandler(Context context) {
        this.context = context;
    }

    /**
     * If the karaoke package is present it only speaks that no install is needed. Otherwise it
     * plays a prompt audio file and forces the install service with the update URL and a download
     * title.
     */
    private void promptKaraokeDownload() {
        boolean isInstalled = KaraokeHelper.isPackageInstalled(context, "com.tencent.karaoketv");
        if (isInstalled) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装全民K歌，不需要再次下载安装！");
            return;
        }
        String downloadUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.karaoketv/update.xml";
        if (TextUtils.isEmpty(downloadUrl)) return;

        WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
        BaseUtils.startAppInstallServiceForce(context, downloadUrl, "下载全民K歌");
    }

    /**
     * Returns false for empty text or a null context, and true once a branch has acted. A "第…首" or
     * "第…个" phrase with no number found leaves the if chain without returning, so it reaches
     * handleMenuCommand.
     */
    private boolean handleVoiceCommand(Context context, String txt) {
        if (TextUtils.isEmpty(txt) || context == null) {
            return false;
        }
        // Lowercasing lets "vip" and "k歌" match whatever case the recognizer produced.
        txt = txt.toLowerCase();
        // Download or install requests are checked before anything else, so they never open the
        // app.
        if ((txt.contains("全民K歌") || txt.contains("全民k歌")) &&
                (txt.contains("下载") || txt.contains("安装"))) {
            promptKaraokeDownload();
            return true;
        }
        // Short home-page phrases also open the app; the under-6-character limit means "回到首页" (4
        // characters) matches while a longer sentence that mentions the home page does not.
        if (KaraokeHelper.isKaraokeRequest(txt)) {
            openKaraoke();
            return true;
        } else if ((txt.contains("首页") && txt.length() < 6) ||
                txt.contains("点歌界面") || txt.contains("点歌页面") ||
                txt.contains("点歌台")) {
            openKaraoke();
            return true;
        } else if ((txt.contains("退出") || txt.contains("结束") || txt.contains("关闭"))
                && (txt.contains("应用") || txt.contains("软件") ||
                txt.contains("k歌") || txt.contains("唱歌"))) {
            // Exit needs both a stop word and an app or singing word. A bare short "退出" instead
            // reaches the action 19 branch below.
            AudioFeedback.exitApp(context);
            return true;
        }
        //切歌
        Intent intent = new Intent();
        if (txt.contains("下一首") || txt.contains("切歌") || txt.contains("不要这首歌") ||
                txt.contains("换一首") || txt.contains("跳过这首歌") || txt.contains("不唱这首歌") ||
                txt.contains("下一曲") || txt.contains("下一个")) {
            intent.setData(Uri.parse("karaoketv://?action=21&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((txt.contains("暂停") || txt.contains("停止播放") ||
                txt.contains("停止k歌") || txt.contains("停止唱")) && txt.length() < 6) {
            intent.setData(Uri.parse("karaoketv://?action=18&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((txt.contains("停止") || txt.contains("返回") || txt.contains("结束") ||
                txt.contains("退出")) && txt.length() < 6) {
            intent.setData(Uri.parse("karaoketv://?action=19&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((txt.contains("k歌") || txt.contains("歌曲")) && txt.contains("列表")) {
            // Song-list requests press the MENU key instead of sending a deep link.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_MENU);
            return true;
        } else if (txt.contains("上一首") || txt.contains("上一曲") || txt.contains("上一个")) {
            intent.setData(Uri.parse("karaoketv://?action=20&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((txt.contains("重唱") || txt.contains("重听") || txt.contains("重新播放")
                || txt.contains("重新唱") || txt.contains("重新来") || txt.contains("重来一遍")
                || txt.contains("再唱一") || txt.contains("再来一") || txt.contains("重来一")
                || txt.contains("再听一"))
                && !txt.contains("我想唱") && !txt.contains("我要唱") && txt.length() < 8) {
            intent.setData(Uri.parse("karaoketv://?action=25&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((txt.contains("播放") || txt.contains("继续k歌") || txt.contains("继续唱"))
                && txt.length() < 6) {
            intent.setData(Uri.parse("karaoketv://?action=17&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if ((txt.contains("快进") || txt.contains("快退") || txt.contains("倒退") || txt.contains("后退") ||
                txt.contains("前进") || txt.contains("向前"))
                && (txt.contains("分") || txt.contains("秒") || txt.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if (txt.contains("第") && txt.contains("首")) {
            // The numeral found in the text is turned into an integer by BaseUtils and sent as m0
            // with action 22.
            String strChineseNum = BaseUtils.getChineseNumberString(txt);
            if (!TextUtils.isEmpty(strChineseNum)) {
                final int songIndex = BaseUtils.chineseToNumber(strChineseNum);
                intent.setData(Uri.parse("karaoketv://?action=22&pull_from=12121&m0=" + songIndex));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        } else if (txt.contains("第") && txt.contains("个")) {
            String strChineseNum = BaseUtils.getChineseNumberString(txt);
            if (!TextUtils.isEmpty(strChineseNum)) {
                final int songIndex = BaseUtils.chineseToNumber(strChineseNum);
                intent.setData(Uri.parse("karaoketv://?action=22&pull_from=12121&m0=" + songIndex));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        } else if (txt.contains("原唱") || txt.contains("原音") || txt.contains("原声")) {
            // Original-voice commands default m0 to 1. Because "开" is tested before "关", text
            // containing both stays at 1, while "关闭原唱" gives 0.
            int mode = 1;
            if (txt.contains("开") || txt.contains("启用") || txt.contains("开启")) {
                mode = 1;
            } else if (txt.contains("关") || txt.contains("消")) {
                mode = 0;
            }
            intent.setData(Uri.parse("karaoketv://?action=23&pull_from=12121&m0=" + mode));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (txt.contains("伴唱") || txt.contains("伴奏") || txt.contains("伴音")) {
            // The accompaniment branch inverts the original-voice mapping, so "关闭伴奏" sends m0=1,
            // the same value as turning the original voice on.
            int mode = 0;
            if (txt.contains("开") || txt.contains("启用") || txt.contains("开启")) {
                mode = 0;
            } else if (txt.contains("关") || txt.contains("消")) {
                mode = 1;
            }
            intent.setData(Uri.parse("karaoketv://?action=23&pull_from=12121&m0=" + mode));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (txt.contains("切换")) {
            // m0 stays -1 when neither "唱歌" nor "听歌" is named.
            int mode = -1;
            if (txt.contains("唱歌")) {
                mode = 1;
            } else if (txt.contains("听歌")) {
                mode = 0;
            }
            intent.setData(Uri.parse("karaoketv://?action=24&pull_from=12121&m0=" + mode));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (txt.contains("上一页") || txt.contains("前一页") || txt.contains("前面一页")) {
            intent.setData(Uri.parse("karaoketv://?action=26&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (txt.contains("下一页") || txt.contains("后一页") || txt.contains("后面一页")) {
            intent.setData(Uri.parse("karaoketv://?action=27&pull_from=12121"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else if (txt.contains("开") && txt.contains("vip")) {
            intent.setData(Uri.parse("karaoketv://?action=28&pull_from=12121&mb=false"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }
        // Nothing above matched, so menu navigation and search decide the result.
        return handleMenuCommand(context, txt);
    }

    /**
     * Picks a menu deep link, or a search link with the remaining text in m1. It returns false
     * when that text ends up empty or when launching throws.
     */
    private boolean handleMenuCommand(Context context, String txt) {
        String strUrl = "";
        Intent intent = new Intent();
        // Ranking requests that mention "新歌" are excluded here so that they reach the new-songs
        // link (action 3).
        if ((txt.contains("排行榜") || txt.contains("歌曲排行") || txt.contains("歌曲排名")) && !txt.contains("新歌")) {
            strUrl = "karaoketv://?action=1&pull_from=12121&mb=false";
        } else if (txt.contains("热门歌曲") || txt.contains("热门榜") || txt.contains("热门歌")
                || txt.contains("最热歌") || txt.contains("常唱歌") || txt.contains("常点歌")
                || txt.contains("常唱榜") || txt.contains("常点榜") || txt.contains("热门点唱")
                || txt.contains("热门点歌") || txt.contains("最热榜")) {
            strUrl = "karaoketv://?action=2&pull_from=12121&mb=false";
        } else if (txt.contains("新歌速递") || txt.contains("新歌榜") || txt.contains("最新发布")
                || txt.contains("最近新歌") || txt.contains("新歌排名") || txt.contains("新歌排行")
                || txt.contains("新歌飙升") || txt.contains("最新歌")) {
            strUrl = "karaoketv://?action=3&pull_from=12121&mb=false";
        } else if (txt.contains("拼音点歌")) {
            strUrl = "karaoketv://?action=4&pull_from=12121&m0=0&mb=false";
        } else if ((txt.contains("k歌") || txt.contains("K歌") || txt.contains("点歌") || txt.contains("唱歌"))
                && txt.contains("记录")) {
            // Karaoke records and already-sung songs both open action 7.
            strUrl = "karaoketv://?action=7&pull_from=12121&mb=false";
        } else if (txt.contains("已唱歌曲") || txt.contains("已经唱过") || txt.contains("唱过的歌")) {
            strUrl = "karaoketv://?action=7&pull_from=12121&mb=false";
        } else if (txt.contains("歌手点歌") || txt.contains("歌星点歌") || txt.contains("明星点歌")) {
            strUrl = "karaoketv://?action=5&pull_from=12121&mb=false";
        } else if (txt.contains("分类点歌")) {
            strUrl = "karaoketv://?action=6&pull_from=12121&mb=false";
        } else if ((txt.contains("已点") || txt.contains("点歌") || txt.contains("k歌") || txt.contains("一点"))
                && (txt.contains("歌曲") || txt.contains("歌单") || txt.contains("列表") || txt.contains("记录"))) {
            // This broad test comes after the pinyin, singer and category checks, so those more
            // specific phrases keep their own links.
            strUrl = "karaoketv://?action=8&pull_from=12121&mb=false";
        } else if (txt.contains("分类详情")) {
            // A category-detail request is reported as handled without launching anything.
            return true;
        } else if (txt.contains("个人中心") || txt.contains("会员中心")) {
            strUrl = "karaoketv://?action=9&pull_from=12121&mb=false";
        } else if (txt.contains("开") && txt.contains("好友动态")) {
            strUrl = "karaoketv://?action=46&pull_from=12121&mb=false";
        } else if (txt.contains("开") && txt.contains("我的作品")) {
            strUrl = "karaoketv://?action=34&pull_from=12121&mb=false";
        } else if (txt.contains("我的收藏") || txt.contains("收藏的歌曲")
                || txt.contains("我的歌单") || txt.contains("我的最爱")
                || txt.contains("收藏列表") || txt.contains("收藏歌单")) {
            strUrl = "karaoketv://?action=35&pull_from=12121&mb=false";
        } else if (txt.contains("收藏这首歌") || txt.contains("收藏本首歌")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            strUrl = "";
        } else if (txt.contains("搜索") || txt.contains("查找")) {
            // Both search verbs are stripped, and whatever remains becomes the m1 query.
            txt = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(txt, "搜索"), "查找");
            strUrl = "karaoketv://?action=4&pull_from=12121&m0=1&m1=" + txt + "&mb=false";
        } else {
            // Any other utterance is cleaned by KaraokeHelper and used as the search text.
            txt = KaraokeHelper.cleanSongQuery(txt);
            strUrl = "karaoketv://?action=4&pull_from=12121&m0=1&m1=" + txt + "&mb=false";
        }
        // An empty query, for example "搜索" alone once the verb is stripped, is reported as not
        // handled.
        if (TextUtils.isEmpty(txt)) {
            return false;
        }
        // A missing target activity returns false silently; any other failure is printed before
        // returning false.
        try {
            intent.setData(Uri.parse(strUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public long getPriority() {
        return 0L;
    }

    @Override
    public String getMusicPackageName() {
        return "com.tencent.qqmusictv";
    }

    @Override
    public boolean isKaraokeCommand(String text) {
        return KaraokeHelper.isPackageInstalled(context, "com.tencent.karaoketv");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean handleText(String text) {
        if (!KaraokeHelper.isPackageInstalled(context, "com.tencent.karaoketv")) {
            openKaraoke();
            return true;
        }

        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean isBlocked(String text) {
        return false;
    }

    @Override
    public void onStateChanged(boolean speaking) {

    }

    @Override
    public void openKaraoke() {
        MyLog.d(logTag, "open karaoke");
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.karaoketv");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            String downloadUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.karaoketv/update.xml";
            if (!TextUtils.isEmpty(downloadUrl)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到全民K歌，请根据提示更新安装！");
                BaseUtils.startAppInstallServiceForce(context, downloadUrl, "下载全民K歌");
            } else {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到全民K歌.");
            }
            MyLog.d(logTag, "open karaoke fail, no karaoke app installed!");
        }
    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void setLastText(String text) {
        lastText = text;
    }
}
