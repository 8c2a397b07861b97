package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

/**
 * Voice handler wired in through the VoiceAppHandler overrides at the end; handleText is the only
 * way into the command tables, and most handled branches return true so the caller treats the
 * utterance as consumed.
 */
public class ChangbaVoiceSkill extends VoiceAppHandler {

  private String tag = "ChangbaKtv";
  /**
   * Set once in the constructor and used by helpers that take no Context argument (the three
   * category tables, findSingerName, announceKaraokeInstalled, openApp); handleText also passes
   * this same object down as the explicit context parameter.
   */
  private Context context;
  /**
   * Checked by isAvailable, announceKaraokeInstalled and isChannelVerified, launched by openApp
   * and reported by getPackageName; setSource replaces it, but the four deep-link helpers keep
   * using their own fixed package literal.
   */
  private String packageName = "com.changba.sd";

  /**
   * Delegates to KaraokeUtils with the stored context; the fallback search uses a non-empty result
   * as the artist and then cuts it out of the song text.
   */
  private String findSingerName(String name) {
    return KaraokeUtils.findLongestSingerName(context, name);
  }

  /**
   * Answer for requests to download or install karaoke: nothing is downloaded, the user only hears
   * one of two spoken messages depending on whether packageName is installed.
   */
  private void announceKaraokeInstalled() {
    if (KaraokeUtils.isPackageInstalled(context, packageName)) {
      WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
    } else {
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
    }
  }

  /**
   * Opens a page through an ACTION_VIEW deep link on the jump path with page=<type>. Callers put
   * extra query parameters inside type, so "main_page&id=4&subid=1" becomes
   * page=main_page&id=4&subid=1; nothing is URL-encoded. Returns true once startActivity returns;
   * any exception, such as no activity resolving the intent, gives false, which the tables return
   * as not handled.
   */
  private boolean openJumpPage(Context context, String type) {
    try {
      MyLog.d(tag, "p," + type);
      Uri uri = Uri.parse("cbtv://changba/jump?page=" + type);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      it.setPackage("com.changba.sd");
      // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an Activity;
      // CLEAR_TOP reuses an already running instance of the target activity instead of stacking
      // another on top.
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Same deep-link pattern as openJumpPage on the songlistdetail path; type carries the list kind
   * and an optional id, e.g. "8&id=10" becomes type=8&id=10.
   */
  private boolean openSongList(Context context, String type) {
    try {
      MyLog.d(tag, "songlist," + type);
      Uri uri = Uri.parse("cbtv://changba/songlistdetail?type=" + type);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      it.setPackage("com.changba.sd");
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Same pattern on the videolist path; the V2 table passes "0" for its concert branch and "2" for
   * its star-duet branch.
   */
  private boolean openVideoList(Context context, String type) {
    try {
      MyLog.d(tag, "songlist," + type);
      Uri uri = Uri.parse("cbtv://changba/videolist?type=" + type);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      it.setPackage("com.changba.sd");
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Same pattern on the listtab path; the V2 table passes "0" for its playlist branches and "1"
   * for its teaching branches.
   */
  private boolean openListTab(Context context, String type) {
    try {
      MyLog.d(tag, "songlist," + type);
      Uri uri = Uri.parse("cbtv://changba/listtab?type=" + type);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      it.setPackage("com.changba.sd");
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Seeded from packageName in the constructor and replaced by any non-empty package passed to
   * setTargetPackage.
   */
  private String targetPackage;

  /**
   * Seeds targetPackage from packageName, so broadcasts have a recipient even if setSource or
   * setTargetPackage is never called.
   */
  public ChangbaVoiceSkill(Context ctx) {
    context = ctx;
    targetPackage = packageName;
  }

  /**
   * Broadcasts the shared control action to targetPackage with a single Command extra, e.g. "Play
   * next", "Pause" or "Back". FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the package
   * even while it is in the stopped state. Returns true even when sending throws, so the caller
   * still reports the command as handled.
   */
  private boolean sendControlAction(Context context, String action) {
    try {
      MyLog.d(tag, "control action:" + action);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", action);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Maps a stripped query to a numbered main_page deep link; it is reached only from
   * matchVoiceCommands after matchRankingCommand has failed. The query first passes through
   * deleteEndWords with three song suffixes, then the endsWith tests run in order and the first
   * hit wins; false means no page matched.
   */
  private boolean matchMainPageCommand(String text) {
    String tmp = text;
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "的歌");
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "的歌曲");
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "歌曲");

    if (tmp.endsWith("推荐歌单") || tmp.endsWith("热门歌单")) {
      return openJumpPage(context, "main_page&id=1");
    } else if (tmp.endsWith("趣味玩法")) {
      return openJumpPage(context, "main_page&id=2");
    } else if (tmp.endsWith("点歌台") || tmp.endsWith("点歌界面") || tmp.endsWith("点歌页面")) {
      return openJumpPage(context, "main_page&id=3");
    } else if (tmp.endsWith("排行榜")) {
      return openJumpPage(context, "main_page&id=4");
    } else if (tmp.endsWith("儿童专区")) {
      return openJumpPage(context, "main_page&id=5");
    } else if (tmp.endsWith("长辈专区")) {
      return openJumpPage(context, "main_page&id=6");
    } else if (tmp.endsWith("与明星合唱")) {
      return openJumpPage(context, "main_page&id=7");
    } else if (tmp.endsWith("广场舞专区") || (tmp.endsWith("广场舞") && tmp.length() < 6)) {
      // matchRankingCommand runs first with the same suffix trimming and already claims every
      // query ending in 广场舞, so a bare 广场舞 (3 characters, under the < 6 limit) opens ranklist
      // id=31 there. This branch in practice receives queries ending in 广场舞专区.
      return openJumpPage(context, "main_page&id=8");
    } else if (tmp.endsWith("汽车生活")) {
      return openJumpPage(context, "main_page&id=9");
    } else if ((tmp.endsWith("vip") && tmp.length() < 6) || tmp.endsWith("会员尊享")
        || tmp.endsWith("会员专区")) {
      // The literal is lower case because the command was lowercased earlier, so a spoken VIP
      // matches too; vip alone (3 characters) passes the < 6 limit, while a longer phrase ending
      // in vip does not.
      return openJumpPage(context, "main_page&id=10");
    } else if (tmp.endsWith("演唱会专区") || (tmp.endsWith("演唱会") && tmp.length() < 6)) {
      return openJumpPage(context, "main_page&id=11");
    } else if (tmp.endsWith("教唱专区")) {
      return openJumpPage(context, "main_page&id=12");
    }
    return false;
  }

  /**
   * V2 fallback that maps the stripped query to songlistdetail lists of type 2 with an id. The
   * first matching suffix wins, and false lets matchVoiceCommandsV2 go on to the singer/song
   * search.
   */
  private boolean matchSongListCommand(String text) {
    String tmp = text;
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "的歌");
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "的歌曲");
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "歌曲");

    if (tmp.endsWith("普通话")) {
      return openSongList(context, "2&id=1");
    } else if (tmp.endsWith("广场舞")) {
      return openSongList(context, "2&id=31");
    } else if (tmp.endsWith("粤语")) {
      return openSongList(context, "2&id=36");
    } else if (tmp.endsWith("闽南语")) {
      return openSongList(context, "2&id=76");
    } else if (tmp.endsWith("抖音热门")) {
      return openSongList(context, "2&id=32");
    } else if ((tmp.endsWith("儿童") || tmp.endsWith("儿歌")) && tmp.length() < 6) {
      // 儿童 or 儿歌 counts only in queries under 6 characters; e.g. 儿歌 (2 characters) opens id=33,
      // while a six-character or longer query ending in 儿歌 falls through to the search.
      return openSongList(context, "2&id=33");
    } else if (tmp.endsWith("男女对唱")) {
      return openSongList(context, "2&id=14");
    } else if (tmp.endsWith("经典红歌")) {
      return openSongList(context, "2&id=64");
    } else if (tmp.endsWith("一九八零前") || tmp.endsWith("1980前")) {
      return openSongList(context, "2&id=822");
    } else if (tmp.endsWith("八零后") || tmp.endsWith("80后")) {
      return openSongList(context, "2&id=823");
    } else if (tmp.endsWith("九零后") || tmp.endsWith("90后")) {
      return openSongList(context, "2&id=823");
    } else if (tmp.endsWith("零零后") || tmp.endsWith("00后")) {
      return openSongList(context, "2&id=824");
    } else if (tmp.endsWith("二零一零后") || tmp.endsWith("2010后")) {
      // The 二零一零后 / 2010后 test must stay above the 一零后 / 10后 test, because both longer forms also
      // end with the shorter ones; in the other order, 2010后 would open id=824 instead of id=825.
      return openSongList(context, "2&id=825");
    } else if (tmp.endsWith("一零后") || tmp.endsWith("10后")) {
      return openSongList(context, "2&id=824");
    }

    return false;
  }

  /**
   * V1 fallback that maps the stripped query to ranklist_page deep links. Named-chart suffixes are
   * tested first; after them, contains() tests on genre or mood words apply only to queries under
   * 6 characters. For example, 流行榜 (3 characters) opens id=9, while a longer sentence mentioning
   * 流行 goes on to matchMainPageCommand and the search.
   */
  private boolean matchRankingCommand(String text) {
    String tmp = text;
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "的歌");
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "的歌曲");
    tmp = com.sellator.quavador.utils.WordsUtils.deleteEndWords(tmp, "歌曲");

    if (tmp.endsWith("民歌榜")) {
      return openJumpPage(context, "ranklist_page&id=83");
    } else if (tmp.endsWith("广场舞")) {
      return openJumpPage(context, "ranklist_page&id=31");
    } else if (tmp.endsWith("经典榜")) {
      return openJumpPage(context, "ranklist_page&id=56");
    } else if (tmp.endsWith("校园榜")) {
      return openJumpPage(context, "ranklist_page&id=29");
    } else if (tmp.endsWith("抖音榜")) {
      return openJumpPage(context, "ranklist_page&id=11");
    } else if (tmp.endsWith("影视榜")) {
      return openJumpPage(context, "ranklist_page&id=39");
    } else if (tmp.contains("流行") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=9");
    } else if (tmp.contains("嘻哈") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=713");
    } else if (tmp.contains("民谣") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=45");
    } else if (tmp.contains("摇滚") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=42");
    } else if (tmp.contains("古风") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=66");
    } else if (tmp.contains("思念") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=44");
    } else if (tmp.contains("幸福") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=511");
    } else if (tmp.contains("治愈") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=444");
    } else if (tmp.contains("孤独") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=71");
    } else if (tmp.contains("伤感") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=15");
    } else if (tmp.contains("激情") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=82");
    } else if (tmp.contains("综艺") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=87");
    } else if (tmp.contains("网络") && tmp.length() < 6) {
      return openJumpPage(context, "ranklist_page&id=32");
    }

    return false;
  }

  /**
   * Returns false for empty text or a null context. Otherwise a trailing 版 or 绑 goes through
   * replaceSpecialWord with 榜 as the replacement, so a phrase heard as 新歌版 can still hit the
   * branches that test for 新歌榜. Only then is the command table chosen.
   */
  private boolean handleVoiceText(Context context, String text) {
    if (TextUtils.isEmpty(text) || context == null) {
      return false;
    }
    String voiceText = text;
    if (voiceText.endsWith("版")) {
      voiceText = WordsUtils.replaceSpecialWord(voiceText, "版", "榜");
    }
    if (voiceText.endsWith("绑")) {
      voiceText = WordsUtils.replaceSpecialWord(voiceText, "绑", "榜");
    }

    // isChannelVerified reads the installed package's meta-data; a match selects
    // matchVoiceCommandsV2, while anything else, including a failed lookup, selects
    // matchVoiceCommands.
    if (isChannelVerified(context)) {
      return matchVoiceCommandsV2(context, voiceText);
    } else {
      return matchVoiceCommands(context, voiceText);
    }
  }

  /**
   * Ordered keyword table for the verified channel. Branches are tested top to bottom and the
   * first hit wins, so an earlier, looser test shadows later ones; the length limits (< 6, < 7, <
   * 8 characters) keep short keywords from firing inside longer sentences. Unsupported features
   * get a spoken apology and still return true. Unmatched text goes through matchSongListCommand
   * and finally a singer/song search.
   */
  private boolean matchVoiceCommandsV2(Context context, String text) {
    // Lowercased once so that Latin letters in spoken K歌, KTV or VIP match the lower-case literals
    // used throughout both tables.
    String command = text.toLowerCase();

    if ((command.contains("唱歌") || command.contains("k歌"))
        && (command.contains("下载") || command.contains("安装"))) {
      // guide "K歌"
      announceKaraokeInstalled();
      // Tested before isKaraokeRequest, so download or install phrasing that mentions singing only
      // triggers the spoken install answer and never launches the app.
      return true;
    } else if (KaraokeUtils.isKaraokeRequest(command)) {
      if (command.endsWith("我的k歌")) {
        // open my page
        return openJumpPage(context, "my_page");
      } else {
        // The launch result is not checked and this branch returns true either way; if launching
        // throws, openApp has already spoken its apology.
        openApp();
      }
      return true;
    } else if (command.endsWith("拼音点歌") && command.length() < 7) {
      // goto "拼音点歌"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      // Pinyin and singer song search are not opened in this table: the user hears the unsupported
      // message and the text counts as handled, whereas matchVoiceCommands deep-links to
      // pinyin_page and singer_page.
      return true;
    } else if (command.endsWith("歌手点歌") && command.length() < 7) {
      // goto "歌手点歌"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      return true;
    } else if ((command.endsWith("我的k歌") || command.endsWith("个人中心"))
        && command.length() < 7) {
      // goto "个人中心"
      return openJumpPage(context, "my_page");
    } else if (command.endsWith("分类点歌") && command.length() < 7) {
      // goto "分类点歌"
      return openSongList(context, "2&id=1");
    } else if (command.endsWith("全部歌单") && command.length() < 7) {
      // goto "全部歌单"
      return openListTab(context, "0");
    } else if ((command.endsWith("推荐歌单") || command.endsWith("热门歌单"))) {
      // goto "推荐歌单"
      return openListTab(context, "0");
    } else if (command.endsWith("首页") && command.length() < 7) {
      // open home page
      openApp();
      // 首页 under 7 characters launches the app instead of using a deep link, and, like the
      // isKaraokeRequest branch, reports true whatever the launch does.
      return true;
    } else if (command.endsWith("手机点歌") || command.endsWith("\u2f3f机扫码") || command.endsWith("微信点歌")
        || command.endsWith("扫码") || command.endsWith("扫码点歌")) {
      // go to "手机扫码"
      return openJumpPage(context, "page_QR");
    } else if (command.endsWith("我的作品") && command.length() < 7) {
      // go to "我的作品"
      return openJumpPage(context, "my_page_product");
    } else if ((command.endsWith("本地作品") || command.endsWith("本地录音") || command.endsWith("录音作品"))
        && command.length() < 7) {
      // go to "本地录音"
      return openSongList(context, "18");
    } else if (command.contains("会员购买") || command.contains("开通会员")
        || command.contains("会员页面")) {
      // open VIP page
      return openJumpPage(context, "subscribe_page");
    } else if (command.endsWith("演唱会") && command.length() < 6) {
      // go to "演唱会"
      return openVideoList(context, "0");
    } else if (command.endsWith("教唱视频") || command.contains("唱歌教学")) {
      // go to "教唱视频"
      return openListTab(context, "1");
    } else if (command.endsWith("教唱分栏") || command.endsWith("教唱专区")) {
      // go to "教唱专区"
      return openListTab(context, "1");
    } else if ((command.contains("退出") || command.contains("结束") || command.contains("关闭"))
        && (command.contains("应用") || command.contains("软件") || command.contains("k歌")
            || command.contains("唱歌"))) {
      // exit request
      MusicUtils.goHome(context);
      // Needs both a stop word (退出, 结束 or 关闭) and an app word. This branch comes before the short
      // Back branch, so 退出应用 goes to the home screen through MusicUtils.goHome, while a bare 退出
      // becomes a Back control broadcast.
      return true;
    } else if (command.endsWith("排行榜") || command.endsWith("歌曲排行") || command.endsWith("k歌榜")
        || command.endsWith("ktv榜")) {
      // go to "排行榜"
      return openSongList(context, "8&id=10");
    } else if (command.endsWith("热门歌曲") || command.endsWith("热门榜") || command.endsWith("热门歌")
        || command.endsWith("最热歌") || command.endsWith("热门点唱") || command.endsWith("热门点歌")
        || command.endsWith("最热榜")) {
      // go to "热门歌单"
      return openSongList(context, "8&id=0");
    } else if (command.endsWith("常唱歌") || command.endsWith("常唱歌曲") || command.endsWith("常点歌")
        || command.endsWith("常唱榜") || command.endsWith("常点榜")
        || (command.endsWith("常唱") && command.contains("打开"))) {
      // go to "常唱榜"
      return openSongList(context, "20");
    } else if (command.endsWith("新歌速递") || command.endsWith("新歌榜") || command.endsWith("最新发布")
        || command.endsWith("最近新歌") || command.endsWith("新歌排名") || command.endsWith("新歌排行")
        || command.endsWith("新歌飙升") || command.endsWith("最新歌")) {
      // go to "新歌榜"
      return openSongList(context, "8&id=1");
    } else if (command.endsWith("热搜榜")) {
      // go to "热搜榜"
      return openSongList(context, "8&id=6");
    } else if (command.endsWith("粤语榜")) {
      // go to "粤语榜"
      return openSongList(context, "8&id=9");
    } else if (command.contains("抖音") && command.contains("热唱")) {
      // go to "抖音热唱"
      return openSongList(context, "8&id=8");
    } else if (command.contains("下一首") || command.contains("切歌") || command.contains("不要这首歌")
        || command.contains("换一首") || command.contains("跳过这首歌") || command.contains("不唱这首歌")
        || command.contains("下一曲") || command.contains("下一个")) {
      // go to "下一首"
      return sendControlAction(context, "Play next");
    } else if (command.contains("暂停") && command.length() < 6) {
      // go to "暂停"
      return sendControlAction(context, "Pause");
    } else if (command.contains("停止播放") || command.contains("结束播放") || command.contains("停止k歌")
        || (command.contains("停止唱") && command.length() < 6)) {
      // go to "停止播放"
      return sendControlAction(context, "Stop");
    } else if ((command.contains("重唱") || command.contains("重听") || command.contains("重播")
        || command.contains("重新播放") || command.contains("重新唱") || command.contains("重新来")
        || command.contains("重来一遍") || command.contains("再唱一") || command.contains("再来一")
        || command.contains("重来一") || command.contains("再听一"))
        && !(command.contains("我想唱") || command.contains("我要唱")) && command.length() < 8) {
      // go to "重唱"
      return sendControlAction(context, "ReSing");
    } else if (command.contains("伴奏") && (command.contains("音量") || command.contains("声音")
        || command.contains("声"))) {
      // go to "伴奏音量"
      return adjustMusicVolumeByText(context, command);
    } else if (command.contains("原唱") || command.contains("原音") || command.contains("原声")) {
      // go to "原唱"
      if (command.contains("开") || command.contains("启用") || command.contains("开启")
          || !(command.contains("关") || command.contains("消"))) {
        // Original vocal turns on when the text has an on word, or has neither 关 nor 消. So 打开原唱
        // and plain 原唱 send Flag=true, while 关闭原唱 and 取消原唱 send false. A text holding both 开 and 关
        // counts as on, because the on words are tested first.
        return sendSwitchOriginal(context, true);
      } else {
        return sendSwitchOriginal(context, false);
      }
    } else if (command.contains("伴唱") || command.contains("伴奏") || command.contains("伴音")) {
      // go to "伴唱"
      if (command.contains("开") || command.contains("启用") || command.contains("开启")
          || !command.contains("关")) {
        // Inverted relative to the original-vocal branch: turning accompaniment on sends
        // SwitchOriginal with false. Only 关 selects the off case here, since 消 is not tested.
        // Phrases with 伴奏 plus a volume word were already taken by the volume branch above.
        return sendSwitchOriginal(context, false);
      } else {
        return sendSwitchOriginal(context, true);
      }
    } else if (command.contains("打分") || command.contains("评分")) {
      // go to "打分"
      if (command.contains("开") || command.contains("启用") || command.contains("开启")
          || !(command.contains("关") || command.contains("消"))) {
        // Same on/off rule as the original-vocal branch: 开, 启用 or 开启, or the absence of both 关 and
        // 消, switches scoring on.
        return sendSwitchScoring(context, true);
      } else {
        return sendSwitchScoring(context, false);
      }
    } else if (command.contains("音调") && (command.contains("高") || command.contains("升")
        || command.contains("加") || command.contains("大"))) {
      // go to "调高音调"
      return sendAdjustTone(context, 1);
    } else if (command.contains("音调") && (command.contains("低") || command.contains("降")
        || command.contains("减") || command.contains("小"))) {
      // go to "调低音调"
      return sendAdjustTone(context, -1);
    } else if (command.contains("恢复原调")) {
      // go to "恢复原调"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      // 恢复原调 does not contain 音调, so the two tone branches above never catch it and it reaches
      // this unsupported reply.
      return true;
    } else if (command.contains("全屏") && (command.contains("退出") || command.contains("关闭"))) {
      // go to "退出全屏"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      // Exit fullscreen is tested before plain fullscreen because every exit phrase also contains
      // 全屏; both branches only speak the unsupported message.
      return true;
    } else if (command.contains("全屏")) {
      // go to "全屏"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      return true;
    } else if ((command.startsWith("返回") || command.endsWith("退出")) && command.length() < 6) {
      // go to "返回"
      return sendControlAction(context, "Back");
    } else if (command.contains("上一页") || command.contains("上页") || command.contains("前一页")
        || command.contains("前面一页")) {
      // go to "上页"
      return sendControlAction(context, "PrePage");
    } else if (command.contains("下一页") || command.contains("下页") || command.contains("后一页")
        || command.contains("后面一页")) {
      // go to "下页"
      return sendControlAction(context, "NextPage");
    } else if (command.contains("开始录音")) {
      // go to "开始录音"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      // Recording, previous-song and seeking phrases are matched only to answer that the page does
      // not support them; returning true keeps the fallback below from searching these words as a
      // song title.
      return true;
    } else if (command.contains("停止录音")) {
      // go to "停止录音"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      return true;
    } else if ((command.contains("麦克风") || command.contains("话筒")) && (command.contains("音量")
        || command.contains("声音") || command.contains("声"))) {
      // go to "话筒音量"
      return adjustMicVolumeByText(context, command);
    } else if (command.contains("音效") && (command.contains("模式") || command.contains("换"))
        || command.contains("效果") && (command.contains("模式") || command.contains("换"))
        || (command.contains("效果") || command.contains("模式") || command.contains("音效"))
            && (command.contains("入门") || command.contains("专业") || command.contains("唱将")
                || command.contains("天王"))) {
      // go to "调整音效"
      return sendAdjustEffect(context, command);
    } else if (command.contains("上一首") || command.contains("上一曲") || command.contains("上一个")) {
      // go to "上一首"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      return true;
    } else if ((command.contains("快进") || command.contains("快退") || command.contains("倒退")
        || command.contains("后退") || command.contains("前进") || command.contains("向前"))
        && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
      // go to "快进/快退"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      // Seeking needs both a direction word and a time unit (分, 秒 or 小时), so 前进 alone is not
      // caught here and continues down the table.
      return true;
    } else if (command.contains("第") && (command.contains("首") || command.contains("个"))) {
      // go to "第几首"
      String tmpStr = BaseUtils.getChineseNumberString(command);
      if (!TextUtils.isEmpty(tmpStr)) {
        int num = BaseUtils.chineseToNumber(tmpStr);
        if (command.contains("删除")) {
          sendDeleteSong(context, num);
        } else if (command.contains("置顶")) {
          sendTopSong(context, num);
        } else {
          sendSelectSong(context, num);
        }
        // Returns only when a numeral was found. Otherwise control leaves the if-chain without
        // returning and the text continues into the fallback below, where it may end up searched
        // as a song title.
        return true;
      }
    } else if ((command.contains("播放") && command.length() < 6) || command.contains("继续k歌")
        || (command.contains("继续唱") && command.length() < 6)) {
      // go to "播放"
      return sendControlAction(context, "Play");
    } else if (command.contains("收藏这首歌") || command.contains("收藏本首歌")) {
      // go to "收藏该歌曲"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      return true;
    } else if (command.endsWith("与明星合唱")) {
      // go to "与明星合唱"
      return openVideoList(context, "2");
    }

    // Reached when no branch returned. KaraokeUtils.stripCommandWords reduces the command to a
    // query, and matchSongListCommand tries it first; only an unmatched, non-empty query goes on
    // to the search.
    String query = KaraokeUtils.stripCommandWords(command);
    if (matchSongListCommand(query)) {
      return true;
    }

    if (TextUtils.isEmpty(query)) {
      return false;
    }
    String song = query;
    String singer = "";
    try {
      // The <singer>的歌 form, e.g. 唱<name>的歌: the 的歌 ending and a leading 唱 or 听 are removed to get
      // the singer, the song is cleared, and the query is narrowed to the singer. Exceptions from
      // these helpers are printed and swallowed, keeping whatever singer value was already
      // assigned.
      if (query.endsWith("的歌")) {
        // "<singer>的歌": search by singer only
        singer = WordsUtils.deleteEndWords(query, "的歌");
        singer = WordsUtils.deleteStartWords(singer, "唱");
        singer = WordsUtils.deleteStartWords(singer, "听");
        song = "";
        query = singer;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // name is the query without a trailing 的歌; an empty result ends the attempt with false, e.g.
    // for a query that was only 的歌.
    String name = query;
    name = WordsUtils.deleteEndWords(name, "的歌");
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    if (TextUtils.isEmpty(singer)) {
      // With no singer from the 的歌 form, the singer comes from findSingerName, i.e. the longest
      // singer name KaraokeUtils finds in the text.
      singer = findSingerName(name);
    }
    if (!TextUtils.isEmpty(singer)) {
      // deleteSpecialWordAndBefore is called first with the singer followed by 的, then with the
      // bare singer, to cut the singer part off the title in texts shaped like <name>的<title> or
      // <name><title>.
      name = WordsUtils.deleteSpecialWordAndBefore(name, singer + "的");
      name = WordsUtils.deleteSpecialWordAndBefore(name, singer);
    } else {
      // Reached only when no singer was found, which means the 的歌 block did not complete. song
      // therefore still equals the whole query and is sent as the title.
      name = song;
    }
    // Returns sendSearch's result: false only when singer and title are both empty, otherwise
    // true.
    return sendSearch(context, singer, name);
  }

  /**
   * Ordered keyword table used when the channel check fails. It shares the playback-control
   * branches and on/off word rules of matchVoiceCommandsV2, but routes navigation to jump-page
   * deep links such as pinyin_page, singer_page, history_page, ranking sub-tabs, my_page_favorite
   * and shop_page. Its fallback tries matchRankingCommand and then matchMainPageCommand before the
   * search.
   */
  private boolean matchVoiceCommands(Context context, String text) {
    String command = text.toLowerCase();

    if ((command.contains("唱歌") || command.contains("k歌"))
        && (command.contains("下载") || command.contains("安装"))) {
      // guide "K歌"
      announceKaraokeInstalled();
      return true;
    } else if (KaraokeUtils.isKaraokeRequest(command)) {
      if (command.endsWith("我的k歌")) {
        // open my page
        return openJumpPage(context, "my_page");
      } else {
        openApp();
      }
      // Like the V2 table, this reports true even when openApp failed; only the 我的k歌 ending opens
      // a page instead of launching.
      return true;
    } else if (command.endsWith("拼音点歌") && command.length() < 7) {
      // goto "拼音点歌"
      return openJumpPage(context, "pinyin_page");
    } else if (command.endsWith("歌手点歌") && command.length() < 7) {
      // goto "歌手点歌"
      return openJumpPage(context, "singer_page");
    } else if (command.endsWith("分类点歌") && command.length() < 7) {
      // goto "分类点歌"
      return openJumpPage(context, "category_page&id=26");
    } else if (command.endsWith("热门排行") && command.length() < 7) {
      // goto "热门排行"
      return openJumpPage(context, "ranklist_page&id=83");
    } else if ((command.endsWith("我的k歌") || command.endsWith("个人中心"))
        && command.length() < 7) {
      // goto "个人中心"
      return openJumpPage(context, "my_page");
    } else if ((command.endsWith("已唱歌曲") || command.endsWith("唱过的歌")
        || command.contains("最近唱过")) && command.length() < 7) {
      // goto "已唱歌曲"
      return openJumpPage(context, "history_page");
    } else if (command.endsWith("歌单推荐") && command.length() < 7) {
      // goto "歌单推荐"
      return openJumpPage(context, "songsheet_page&id=19");
    } else if (command.endsWith("首页") && command.length() < 7) {
      // open home page
      openApp();
      // 首页 carries the < 7 limit like the neighbouring page branches, so only short phrases such
      // as 打开首页 (4 characters) launch the app here.
      return true;
    } else if (command.endsWith("歌\u2f3f点歌") && command.length() < 7) {
      // go to "歌手详情"
      return openJumpPage(context, "singer_detail_page&id=9880");
    } else if (command.endsWith("歌曲演唱") && command.length() < 7) {
      // go to "歌曲演唱"
      return openJumpPage(context, "record_page&id=1");
    } else if (command.endsWith("手机点歌") || command.endsWith("\u2f3f机扫码") || command.endsWith("微信点歌")
        || command.endsWith("扫码") || command.endsWith("扫码点歌")) {
      // go to "手机扫码"
      return openJumpPage(context, "page_QR");
    } else if (command.endsWith("我的作品") && command.length() < 7) {
      // go to "我的作品"
      return openJumpPage(context, "my_page_product");
    } else if ((command.endsWith("本地作品") || command.endsWith("本地录音") || command.endsWith("录音作品"))
        && command.length() < 7) {
      // go to "本地录音"
      return openJumpPage(context, "my_page_local_record");
    } else if ((command.endsWith("猜你喜欢") || command.endsWith("今日推荐")) && command.length() < 7) {
      // go to "猜你喜欢"
      return openJumpPage(context, "guess_page");
    } else if (command.endsWith("登录页面")) {
      // go to "登录页面"
      return openJumpPage(context, "login_page");
    } else if (command.contains("会员购买") || command.contains("开通会员")
        || command.contains("会员页面")) {
      // open VIP page
      return openJumpPage(context, "subscribe_page");
    } else if (command.endsWith("副歌专区")) {
      // go to "副歌专区"
      return openJumpPage(context, "chorus_page");
    } else if (command.endsWith("演唱会") && command.length() < 6) {
      // go to "演唱会"
      return openJumpPage(context, "concert_video_page&id=1");
    } else if (command.endsWith("教唱视频")) {
      // go to "教唱视频"
      return openJumpPage(context, "main_page&id=12");
    } else if (command.endsWith("教唱分栏") || command.endsWith("教唱专区")) {
      // go to "教唱专区"
      return openJumpPage(context, "main_page&id=12&subid=1");
    } else if (command.endsWith("麦克风指南")) {
      // go to "麦克风指南"
      return openJumpPage(context, "mic_connect_shop_page");
    } else if ((command.contains("退出") || command.contains("结束") || command.contains("关闭"))
        && (command.contains("应用") || command.contains("软件") || command.contains("k歌")
            || command.contains("唱歌"))) {
      // exit request
      MusicUtils.goHome(context);
      // The ranking branches that follow open main_page id=4 sub-tabs: 排行榜 and the new-song words
      // both open subid=1, while the hot and frequently-sung words share subid=2.
      return true;
    } else if (command.endsWith("排行榜") || command.endsWith("歌曲排行")) {
      // go to "排行榜"
      return openJumpPage(context, "main_page&id=4&subid=1");
    } else if (command.endsWith("热门歌曲") || command.endsWith("热门榜") || command.endsWith("热门歌")
        || command.endsWith("最热歌") || command.endsWith("常唱歌") || command.endsWith("常唱歌曲")
        || command.endsWith("常点歌") || command.endsWith("常唱榜") || command.endsWith("常点榜")
        || command.endsWith("热门点唱") || command.endsWith("热门点歌")
        || (command.endsWith("常唱") && command.contains("打开")) || command.endsWith("最热榜")) {
      // go to "热门榜"
      return openJumpPage(context, "main_page&id=4&subid=2");
    } else if (command.endsWith("成就榜")) {
      // go to "成就榜"
      return openJumpPage(context, "main_page&id=4&subid=4");
    } else if (command.endsWith("潜力榜")) {
      // go to "潜力榜"
      return openJumpPage(context, "main_page&id=4&subid=3");
    } else if (command.endsWith("热搜榜")) {
      // go to "热搜榜"
      return openJumpPage(context, "main_page&id=4&subid=6");
    } else if (command.endsWith("新歌速递") || command.endsWith("新歌榜") || command.endsWith("最新发布")
        || command.endsWith("最近新歌") || command.endsWith("新歌排名") || command.endsWith("新歌排行")
        || command.endsWith("新歌飙升") || command.endsWith("最新歌")) {
      // go to "新歌速递"
      return openJumpPage(context, "main_page&id=4&subid=1");
    } else if (command.contains("下一首") || command.contains("切歌") || command.contains("不要这首歌")
        || command.contains("换一首") || command.contains("跳过这首歌") || command.contains("不唱这首歌")
        || command.contains("下一曲") || command.contains("下一个")) {
      // go to "下一首"
      return sendControlAction(context, "Play next");
    } else if (command.contains("暂停") && command.length() < 6) {
      // go to "暂停"
      return sendControlAction(context, "Pause");
    } else if (command.contains("停止播放") || command.contains("结束播放") || command.contains("停止k歌")
        || (command.contains("停止唱") && command.length() < 6)) {
      // go to "停止播放"
      return sendControlAction(context, "Stop");
    } else if ((command.contains("重唱") || command.contains("重听") || command.contains("重播")
        || command.contains("重新播放") || command.contains("重新唱") || command.contains("重新来")
        || command.contains("重来一遍") || command.contains("再唱一") || command.contains("再来一")
        || command.contains("重来一") || command.contains("再听一"))
        && !(command.contains("我想唱") || command.contains("我要唱")) && command.length() < 8) {
      // go to "重唱"
      return sendControlAction(context, "ReSing");
    } else if (command.contains("伴奏") && (command.contains("音量") || command.contains("声音")
        || command.contains("声"))) {
      // go to "伴奏音量"
      return adjustMusicVolumeByText(context, command);
    } else if (command.contains("原唱") || command.contains("原音") || command.contains("原声")) {
      // go to "原唱"
      if (command.contains("开") || command.contains("启用") || command.contains("开启")
          || !(command.contains("关") || command.contains("消"))) {
        // Original vocal, accompaniment and scoring use the same on/off word rules as the V2
        // table, with the inverted flag for accompaniment.
        return sendSwitchOriginal(context, true);
      } else {
        return sendSwitchOriginal(context, false);
      }
    } else if (command.contains("伴唱") || command.contains("伴奏") || command.contains("伴音")) {
      // go to "伴唱"
      if (command.contains("开") || command.contains("启用") || command.contains("开启")
          || !command.contains("关")) {
        return sendSwitchOriginal(context, false);
      } else {
        return sendSwitchOriginal(context, true);
      }
    } else if (command.contains("打分") || command.contains("评分")) {
      // go to "打分"
      if (command.contains("开") || command.contains("启用") || command.contains("开启")
          || !(command.contains("关") || command.contains("消"))) {
        return sendSwitchScoring(context, true);
      } else {
        return sendSwitchScoring(context, false);
      }
    } else if (command.contains("音调") && (command.contains("高") || command.contains("升")
        || command.contains("加") || command.contains("大"))) {
      // go to "调高音调"
      return sendAdjustTone(context, 1);
    } else if (command.contains("音调") && (command.contains("低") || command.contains("降")
        || command.contains("减") || command.contains("小"))) {
      // go to "调低音调"
      return sendAdjustTone(context, -1);
    } else if (command.contains("恢复原调")) {
      // go to "恢复原调"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      return true;
    } else if (command.contains("全屏") && (command.contains("退出") || command.contains("关闭"))) {
      // go to "退出全屏"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      return true;
    } else if (command.contains("全屏")) {
      // go to "全屏"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      return true;
    } else if ((command.startsWith("返回") || command.endsWith("退出")) && command.length() < 6) {
      // go to "返回"
      return sendControlAction(context, "Back");
    } else if (command.contains("上一页") || command.contains("上页") || command.contains("前一页")
        || command.contains("前面一页")) {
      // go to "上页"
      return sendControlAction(context, "PrePage");
    } else if (command.contains("下一页") || command.contains("下页") || command.contains("后一页")
        || command.contains("后面一页")) {
      // go to "下页"
      return sendControlAction(context, "NextPage");
    } else if (command.contains("开始录音")) {
      // go to "开始录音"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      return true;
    } else if (command.contains("停止录音")) {
      // go to "停止录音"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      return true;
    } else if ((command.contains("麦克风") || command.contains("话筒")) && (command.contains("音量")
        || command.contains("声音") || command.contains("声"))) {
      // go to "话筒音量"
      return adjustMicVolumeByText(context, command);
    } else if (command.contains("音效") && (command.contains("模式") || command.contains("换"))
        || command.contains("效果") && (command.contains("模式") || command.contains("换"))
        || (command.contains("效果") || command.contains("模式") || command.contains("音效"))
            && (command.contains("入门") || command.contains("专业") || command.contains("唱将")
                || command.contains("天王"))) {
      // go to "调整音效"
      return sendAdjustEffect(context, command);
    } else if (command.contains("上一首") || command.contains("上一曲") || command.contains("上一个")) {
      // go to "上一首"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      return true;
    } else if ((command.contains("快进") || command.contains("快退") || command.contains("倒退")
        || command.contains("后退") || command.contains("前进") || command.contains("向前"))
        && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
      // go to "快进/快退"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
      return true;
    } else if (command.contains("第") && (command.contains("首") || command.contains("个"))) {
      // go to "第几首"
      String tmpStr = BaseUtils.getChineseNumberString(command);
      if (!TextUtils.isEmpty(tmpStr)) {
        int num = BaseUtils.chineseToNumber(tmpStr);
        if (command.contains("删除")) {
          sendDeleteSong(context, num);
        } else if (command.contains("置顶")) {
          sendTopSong(context, num);
        } else {
          sendSelectSong(context, num);
        }
        // As in the V2 table, this returns only when a numeral was found; ordinal text without one
        // falls through to the ranking, main-page and search fallback.
        return true;
      }
    } else if ((command.contains("播放") && command.length() < 6) || command.contains("继续k歌")
        || (command.contains("继续唱") && command.length() < 6)) {
      // go to "播放"
      return sendControlAction(context, "Play");
    } else if (command.endsWith("我的收藏") || command.endsWith("收藏的歌曲") || command.endsWith("我的歌单")
        || command.endsWith("我的最爱") || command.endsWith("收藏列表") || command.endsWith("打开收藏")
        || command.endsWith("收藏歌单")) {
      // go to "我的收藏"
      return openJumpPage(context, "my_page_favorite");
    } else if (command.contains("收藏这首歌") || command.contains("收藏本首歌")) {
      // go to "收藏该歌曲"
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
      // Unlike V2, this table matches favourites phrases such as 我的收藏 or 我的歌单 just before this
      // branch and opens my_page_favorite; collecting the current song is still unsupported.
      return true;
    } else if (command.endsWith("已点歌曲")) {
      // go to "已点歌曲"
      return openJumpPage(context, "page_selected_song_list");
    } else if (command.contains("商城") && command.length() < 6) {
      // go to "商城"
      return openJumpPage(context, "shop_page");
    }

    // The order of the two category tables matters where both know a keyword: a query ending in
    // 广场舞 opens ranklist id=31 here and never reaches the main-page id=8 branch.
    String query = KaraokeUtils.stripCommandWords(command);
    if (matchRankingCommand(query)) {
      return true;
    }
    if (matchMainPageCommand(query)) {
      return true;
    }

    if (TextUtils.isEmpty(query)) {
      return false;
    }
    // Same singer/song split as in matchVoiceCommandsV2, ending in a Search broadcast or false.
    String song = query;
    String singer = "";
    try {
      if (query.endsWith("的歌")) {
        // "<singer>的歌": search by singer only
        singer = WordsUtils.deleteEndWords(query, "的歌");
        singer = WordsUtils.deleteStartWords(singer, "唱");
        singer = WordsUtils.deleteStartWords(singer, "听");
        song = "";
        query = singer;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    String name = query;
    name = WordsUtils.deleteEndWords(name, "的歌");
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    if (TextUtils.isEmpty(singer)) {
      singer = findSingerName(name);
    }
    if (!TextUtils.isEmpty(singer)) {
      name = WordsUtils.deleteSpecialWordAndBefore(name, singer + "的");
      name = WordsUtils.deleteSpecialWordAndBefore(name, singer);
    } else {
      name = song;
    }
    return sendSearch(context, singer, name);
  }

  /**
   * Broadcasts Command=Search to targetPackage with Artist and/or Song, each put only when
   * non-empty; e.g. an empty singer with a title sends only Song. Returns false only when both are
   * empty, before anything is sent. A failure while sending is printed and still yields true.
   */
  private boolean sendSearch(Context context, String singer, String name) {
    try {
      MyLog.d(tag, "search singer:" + singer + ", song:" + name);
      if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(name)) {
        return false;
      }
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "Search");
      if (!TextUtils.isEmpty(singer)) {
        bundle.putString("Artist", singer);
      }
      if (!TextUtils.isEmpty(name)) {
        bundle.putString("Song", name);
      }
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Command=Play with an Index: the spoken ordinal is 1-based, so index - 1 is sent, and Math.max
   * turns 0 or negative input into 0.
   */
  private boolean sendSelectSong(Context context, int index) {
    try {
      MyLog.d(tag, "select song index:" + index);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "Play");
      bundle.putInt("Index", Math.max(0, index - 1));
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Sends AdjustTone with Value +1 or -1, as chosen by the tone branches; each command moves one
   * step.
   */
  private boolean sendAdjustTone(Context context, int up) {
    try {
      MyLog.d(tag, "AdjustTone:" + up);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "AdjustTone");
      bundle.putInt("Value", up);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Sends AdjustMusicVolume with the signed step computed by adjustMusicVolumeByText; the sign
   * gives the direction.
   */
  private boolean sendAdjustMusicVolume(Context context, int value) {
    try {
      MyLog.d(tag, "AdjustMusicVolume:" + value);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "AdjustMusicVolume");
      bundle.putInt("Value", value);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Sends AdjustMicVolume with the signed step computed by adjustMicVolumeByText.
   */
  private boolean sendAdjustMicVolume(Context context, int value) {
    try {
      MyLog.d(tag, "AdjustMicVolume:" + value);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "AdjustMicVolume");
      bundle.putInt("Value", value);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Maps the first level word found to Value, testing in this order: 入门 0, 专业 1, 唱将 2, 天王 3. A
   * text matched only through the 模式 or 换 wording, with no level word, also sends 0.
   */
  private boolean sendAdjustEffect(Context context, String text) {
    try {
      MyLog.d(tag, "AdjustEffect:" + text);
      int index = 0;
      if (text.contains("入门")) {
        index = 0;
      } else if (text.contains("专业")) {
        index = 1;
      } else if (text.contains("唱将")) {
        index = 2;
      } else if (text.contains("天王")) {
        index = 3;
      }
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "AdjustEffect");
      bundle.putInt("Value", index);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Command=SwitchScoring with a boolean Flag decided by the 打分/评分 branches.
   */
  private boolean sendSwitchScoring(Context context, boolean on) {
    try {
      MyLog.d(tag, "SwitchScoring:" + on);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "SwitchScoring");
      bundle.putBoolean("Flag", on);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Command=SwitchOriginal; the original-vocal branches send true to turn it on, and the
   * accompaniment branches send false to turn accompaniment on.
   */
  private boolean sendSwitchOriginal(Context context, boolean on) {
    try {
      MyLog.d(tag, "switchOriginal:" + on);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "SwitchOriginal");
      bundle.putBoolean("Flag", on);
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * The step defaults to 1 and is replaced by a Chinese numeral found in the text: if that numeral
   * converts to 3, a phrase with 小 sends -3. 大 and 加 are tested before 小 and 减, and text with none
   * of them sends a positive step. Empty text returns true without sending.
   */
  private boolean adjustMicVolumeByText(Context context, String text) {
    if (TextUtils.isEmpty(text)) {
      return true;
    }
    int volume = 1;
    String result = BaseUtils.getChineseNumberString(text);
    if (!TextUtils.isEmpty(result)) {
      volume = BaseUtils.chineseToNumber(result);
    }
    if (text.contains("大") || text.contains("加")) {
      sendAdjustMicVolume(context, volume);
    } else if (text.contains("小") || text.contains("减")) {
      sendAdjustMicVolume(context, -volume);
    } else {
      sendAdjustMicVolume(context, volume);
    }
    return true;
  }

  /**
   * Same step and direction rules as adjustMicVolumeByText, sent as AdjustMusicVolume.
   */
  private boolean adjustMusicVolumeByText(Context context, String text) {
    if (TextUtils.isEmpty(text)) {
      return true;
    }
    int volume = 1;
    String result = BaseUtils.getChineseNumberString(text);
    if (!TextUtils.isEmpty(result)) {
      volume = BaseUtils.chineseToNumber(result);
    }
    if (text.contains("大") || text.contains("加")) {
      sendAdjustMusicVolume(context, volume);
    } else if (text.contains("小") || text.contains("减")) {
      sendAdjustMusicVolume(context, -volume);
    } else {
      sendAdjustMusicVolume(context, volume);
    }
    return true;
  }

  /**
   * Command=DeleteSong with the same 1-based to 0-based conversion and clamp as sendSelectSong.
   */
  private boolean sendDeleteSong(Context context, int index) {
    try {
      MyLog.d(tag, "delete song index:" + index);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "DeleteSong");
      bundle.putInt("Index", Math.max(0, index - 1));
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Command=TopSong with the same 1-based to 0-based conversion and clamp as sendSelectSong.
   */
  private boolean sendTopSong(Context context, int index) {
    try {
      MyLog.d(tag, "top song index:" + index);
      Intent it = new Intent();
      it.setPackage(targetPackage);
      it.setAction("com.changba.tv.action.control");
      Bundle bundle = new Bundle();
      bundle.putString("Command", "TopSong");
      bundle.putInt("Index", Math.max(0, index - 1));
      it.putExtras(bundle);
      it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Reads the integer CHANNEL_ID from packageName's application meta-data and accepts only 263; a
   * missing key reads as 0 and fails. Any exception is ignored and returns false, such as the
   * package not being installed or metaData being null, so the text is routed to
   * matchVoiceCommands.
   */
  private boolean isChannelVerified(Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      int channelId = appInfo.metaData.getInt("CHANNEL_ID");
      MyLog.d(tag, "got meta channel, " + channelId);
      if (channelId == 263) {
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }

  @Override
  public long getDelay() {
    return 0l;
  }

  @Override
  public String getPackageName() {
    return packageName;
  }

  /**
   * false: handleText deep-links or broadcasts directly, and only the branches that ask for it
   * call openApp.
   */
  @Override
  public boolean needLaunchFirst() {
    return false;
  }

  /**
   * Ignores the text and reports only whether packageName is installed.
   */
  @Override
  public boolean isAvailable(String text) {
    return KaraokeUtils.isPackageInstalled(context, packageName);
  }

  /**
   * Always declines; the 首页 branches in the command tables call openApp instead.
   */
  @Override
  public boolean openHomePage(String text) {
    return false;
  }

  /**
   * The single entry into command handling, using the context stored by the constructor.
   */
  @Override
  public boolean handleText(String text) {
    return handleVoiceText(context, text);
  }

  @Override
  public void setCustomized(boolean enabled) {
  }

  @Override
  public void setSource(String packageName) {
    // This also changes which package isAvailable, isChannelVerified, announceKaraokeInstalled and
    // openApp look at; the deep-link helpers keep their fixed package.
    this.packageName = packageName;
    // Only filled while still empty. The constructor already seeds targetPackage, so after
    // construction it follows setTargetPackage rather than setSource.
    if (TextUtils.isEmpty(targetPackage)) {
      targetPackage = this.packageName;
    }
  }

  /**
   * Launches packageName through BaseUtils.openAppPure. If that throws, the user hears that voice
   * karaoke is not available and the failure is logged. Nothing is returned, so callers cannot
   * tell a failed launch from a successful one.
   */
  @Override
  public void openApp() {
    MyLog.d(tag, "open karaoke");
    try {
      BaseUtils.openAppPure(context, packageName, null);
    } catch (Exception e) {
      WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
      MyLog.d(tag, "open music fail, no music app installed!");
    }
  }

  /**
   * Redirects every control and search broadcast. Empty or null values are ignored, so
   * targetPackage, seeded from a non-empty literal, never becomes empty through this method.
   */
  @Override
  public void setTargetPackage(String pkg) {
    if (!TextUtils.isEmpty(pkg)) {
      targetPackage = pkg;
    }
  }
}
