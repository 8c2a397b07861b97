package com.android.ktv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class QqKaraokeTvHandler extends KtvController {
  private String targetPackage = null;
  private String tag = "QQKaraokTV";
  private Context context;

  public QqKaraokeTvHandler(Context context) {
    this.context = context;
  }

  @Override
  public String getPackageName() {
    return "com.tencent.qqmusictv";
  }

  @Override
  public boolean needLaunchFirst() {
    return true;
  }

  @Override
  public boolean hasApp(String targetApp) {
    // The argument is ignored; only the package's presence matters.
    return KtvTextUtils.isPackageInstalled(context, "com.tencent.karaoketv");
  }

  @Override
  public boolean openHomePage(String wakeupWord) {
    return false;
  }

  @Override
  public void setCustomized(boolean enabled) {

  }

  @Override
  public boolean openByRawName(String wakeupWord) {
    // When the karaoke package is missing, openKaraokeApp's failure path speaks the apology or
    // install prompt. The command still counts as handled.
    if (!KtvTextUtils.isPackageInstalled(context, "com.tencent.karaoketv")) {
      open();

      return true;
    }

    return dispatchVoiceCommand(context, wakeupWord);
  }

  @Override
  public boolean openBySingerName(String text) {
    return dispatchVoiceCommand(context, text);
  }

  @Override
  public boolean openBySongName(String text) {
    return dispatchVoiceCommand(context, text);
  }

  @Override
  public void setPackageName(String text) {

  }

  @Override
  public void nextSong() {
    MyLog.i(tag, "nextSong");
  }

  @Override
  public void setTargetPackage(String targetPackage) {
    this.targetPackage = targetPackage;
  }

  /**
   * If the app is already present, it says so by voice. Otherwise the install is offered only when
   * the update URL answers within the 1000 timeout passed to isUrlReachable.
   */
  private void promptKaraokeInstall() {
    if (KtvTextUtils.isPackageInstalled(context, "com.tencent.karaoketv")) {
      WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装全民K歌，不需要再次下载安装！");
      return;
    }

    String updateUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.karaoketv/update.xml";

    if (!TextUtils.isEmpty(updateUrl) && KtvTextUtils.isUrlReachable(updateUrl, 1000)) {
      WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
      BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载全民K歌");
    }
  }

  @Override
  public void open() {
    MyLog.d(this.tag, "open karaoke");

    try {
      // getLaunchIntentForPackage returns null when the package is absent. The resulting
      // NullPointerException at addFlags is caught below and leads to the install path.
      Intent LaunchIntent =
              context.getPackageManager().getLaunchIntentForPackage("com.tencent.karaoketv");
      // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
      LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(LaunchIntent);
    } catch (Exception ex) {
      String updateUrl =
              "http://ad.data.vendor.example/apks/preinstall/com.tencent.karaoketv/update.xml";

      if (!TextUtils.isEmpty(updateUrl) && KtvTextUtils.isUrlReachable(updateUrl, 1000)) {
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到全民K歌，请根据提示更新安装！");
        BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载全民K歌");
      } else {
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到全民K歌.");
      }

      MyLog.d(this.tag, "open karaoke fail, no karaoke app installed!");
    }
  }

  @Override
  public void preSong() {
    MyLog.i(tag, "preSong");
  }

  @Override
  public long getLaunchDelay() {
    return 0L;
  }

  /**
   * Branch order decides the result: the first matching group wins. The text is lowercased first,
   * so the "k歌" tests also catch "K歌".
   */
  private boolean dispatchVoiceCommand(Context context, String command) {
    // Empty text or a null context returns false and does nothing.
    if (TextUtils.isEmpty(command) || context == null) {
      return false;
    }

    String string = command.toLowerCase();

    // Install requests are checked before isKtvRequest, so asking to download the app offers an
    // install instead of just opening it.
    if ((string.contains("全民K歌") || string.contains("全民k歌"))
            && (string.contains("下载") || string.contains("安装"))) {
      promptKaraokeInstall();
      return true;
    }

    if (KtvTextUtils.isKtvRequest(string)) {
      open();
      return true;
    }

    // The length limit keeps only short phrases such as "回首页" (3 chars). Longer sentences that
    // merely contain 首页 fall through.
    if (((string.contains("首页") && string.length() < 6) || string.contains("点歌界面")
            || string.contains("点歌页面") || string.contains("点歌台"))) {
      open();
      return true;
    }

    // Exiting needs both an exit verb and an app noun. It sends the user home instead of sending
    // an action URL.
    if ((string.contains("退出") || string.contains("结束") || string.contains("关闭"))
            && (string.contains("应用") || string.contains("软件") || string.contains("k歌")
                    || string.contains("唱歌"))) {
      LaunchUtils.goHome(this.context);
      return true;
    }

    // Every branch below that does not return sets url, which is launched at the shared code after
    // the chain.
    Intent intent = new Intent();
    String url;

    if (string.contains("下一首") || string.contains("切歌") || string.contains("不要这首歌")
        || string.contains("换一首") || string.contains("跳过这首歌") || string.contains("不唱这首歌")
        || string.contains("下一曲") || string.contains("下一个")
            ) {
      url = "karaoketv://?action=21&pull_from=12121";
    } else if ((string.contains("暂停") || string.contains("停止播放") || string.contains("停止k歌")
        || string.contains("停止唱")) && string.length() < 6) {
      url = "karaoketv://?action=18&pull_from=12121";
    } else if ((string.contains("停止") || string.contains("返回") || string.contains("结束") || string.contains("退出")) && string.length() < 6) {
      url = "karaoketv://?action=19&pull_from=12121";
    } else if ((string.contains("k歌") || string.contains("歌曲")) && string.contains("列表")) {
      WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MENU);
      return true;
    } else if (string.contains("上一首") || string.contains("上一曲") || string.contains("上一个")) {
      url = "karaoketv://?action=20&pull_from=12121";
    } else if ((string.contains("重唱") || string.contains("重听") || string.contains("重新播放")
        || string.contains("重新唱") || string.contains("重新来") || string.contains("重来一遍")
        || string.contains("再唱一") || string.contains("再来一") || string.contains("重来一")
        || string.contains("再听一")) && !string.contains("我想唱") && !string.contains("我要唱") && string.length() < 8) {
      url = "karaoketv://?action=25&pull_from=12121";
    } else if ((string.contains("播放") || string.contains("继续k歌") || string.contains("继续唱")) && string.length() < 6) {
      url = "karaoketv://?action=17&pull_from=12121";
    } else if ((string.contains("快进") || string.contains("快退") || string.contains("倒退")
        || string.contains("后退") || string.contains("前进") || string.contains("向前"))
        && (string.contains("分") || string.contains("秒") || string.contains("小时"))) {
      WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
      return true;
    } else {
      // For ordinals like "第三首", the numeral string goes through BaseUtils.chineseToNumber and
      // becomes m0. If no numeral is found, the text falls through to dispatchSongListCommand.
      if (string.contains("第") && (string.contains("首"))) {
        String number = BaseUtils.getChineseNumberString(string);
        if (!TextUtils.isEmpty(number)) {
          url = "karaoketv://?action=22&pull_from=12121&m0=" +
                  BaseUtils.chineseToNumber(number);
          intent.setData(Uri.parse(url));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
          this.context.startActivity(intent);
          return true;
        }
      } else if (string.contains("第") && (string.contains("个"))) {
        String number = BaseUtils.getChineseNumberString(string);
        if (!TextUtils.isEmpty(number)) {
          url = "karaoketv://?action=22&pull_from=12121&m0=" +
                  BaseUtils.chineseToNumber(number);
          intent.setData(Uri.parse(url));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
          this.context.startActivity(intent);
          return true;
        }
      } else if (string.contains("原唱") || string.contains("原音") || string.contains("原声")) {
        // Original vocals default to on (m0=1). Only "关" or "消" without "开" turns them off.
        url =  "karaoketv://?action=23&pull_from=12121&m0=";
        int m0 = 0;
        if (string.contains("开") || string.contains("启用") || string.contains("开启")) {
          m0 = 1;
        } else if (string.contains("关") || string.contains("消")) {
          m0 = 0;
        } else {
          m0 = 1;
        }
        url += m0;
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        return true;
      } else if (string.contains("伴唱") || string.contains("伴奏") || string.contains("伴音")) {
        // This uses the same action 23 with the mapping reversed: turning the accompaniment on
        // sends m0=0, the same as turning the original vocals off.
        url =  "karaoketv://?action=23&pull_from=12121&m0=";
        int m0 = 0;
        if (string.contains("开") || string.contains("启用") || string.contains("开启")) {
          m0 = 0;
        } else if (string.contains("关") || string.contains("消")) {
          m0 = 1;
        } else {
          m0 = 0;
        }
        url += m0;
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        return true;
      } else if (string.contains("切换")) {
        url = "karaoketv://?action=24&pull_from=12121&m0=";
        // m0 is 1 for singing and 0 for listening. It is -1 when neither mode is named.
        int m0 = -1;
        if (string.contains("唱歌")) {
          m0 = 1;
        } else if (string.contains("听歌")) {
          m0 = 0;
        } else {
          m0 = -1;
        }
        url += m0;
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        return true;
      } else if (string.contains("上一页") || string.contains("前一页") || string.contains("前面一页")) {
        url = "karaoketv://?action=26&pull_from=12121";
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        return true;
      } else if (string.contains("下一页") || string.contains("后一页") || string.contains("后面一页")) {
        url = "karaoketv://?action=27&pull_from=12121";
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        return true;
      } else if (string.contains("开") && string.contains("vip")) {
        url = "karaoketv://?action=28&pull_from=12121&mb=false";
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        return true;
      }
      // Any unmatched text goes to the list and search handling. There it may be treated as a song
      // name.
      return dispatchSongListCommand(context, string);
    }

    intent.setData(Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.context.startActivity(intent);
    return true;
  }

  /**
   * Maps list, chart and search phrases to actions. It returns true only when an activity was
   * started.
   */
  private boolean dispatchSongListCommand(Context context, String command) {
    String url = "";
    Intent intent = new Intent();

    boolean shouldStartActivity;

    // The specific charts are checked before the generic 已点/列表 branch. For example, "热门歌曲列表" gets
    // action 2, not 8.
    if ((command.contains("排行榜") || command.contains("歌曲排行") || command.contains("歌曲排名")) && !command.contains("新歌")) {
      url = "karaoketv://?action=1&pull_from=12121&mb=false";
    } else if (command.contains("热门歌曲") || command.contains("热门榜") || command.contains("热门歌")
        || command.contains("最热歌") || command.contains("常唱歌") || command.contains("常点歌")
        || command.contains("常唱榜") || command.contains("常点榜") || command.contains("热门点唱")
        || command.contains("热门点歌") || command.contains("最热榜")) {
      url = "karaoketv://?action=2&pull_from=12121&mb=false";
    } else if (command.contains("新歌速递") || command.contains("新歌榜") || command.contains("最新发布")
        || command.contains("最近新歌") || command.contains("新歌排名") || command.contains("新歌排行")
        || command.contains("新歌飙升") || command.contains("最新歌")) {
      url = "karaoketv://?action=3&pull_from=12121&mb=false";
    } else if (command.contains("拼音点歌")) {
      url = "karaoketv://?action=4&pull_from=12121&m0=0&mb=false";
    } else if (((command.contains("k歌") || command.contains("K歌") || command.contains("点歌") || command.contains("唱歌"))
        && command.contains("记录")) || command.contains("已唱歌曲") || command.contains("已经唱过")
        || command.contains("唱过的歌")) {
      url = "karaoketv://?action=7&pull_from=12121&mb=false";
    } else if (command.contains("歌手点歌") || command.contains("歌星点歌") || command.contains("明星点歌")) {
      url = "karaoketv://?action=5&pull_from=12121&mb=false";
    } else if (command.contains("分类点歌")) {
      url = "karaoketv://?action=6&pull_from=12121&mb=false";
    }  else if ((command.contains("已点") || command.contains("点歌") || command.contains("k歌") || command.contains("一点"))

        && (command.contains("歌曲") || command.contains("歌单") || command.contains("列表")
            || command.contains("记录"))) {
      url = "karaoketv://?action=8&pull_from=12121&mb=false";
    } else if (command.contains("分类详情")) {
      // This is accepted as handled without launching anything.
      return true;
    } else if (command.contains("个人中心") || command.contains("会员中心")) {
      url = "karaoketv://?action=9&pull_from=12121&mb=false";
    } else if (command.contains("开") && command.contains("好友动态")) {
      url = "karaoketv://?action=46&pull_from=12121&mb=false";
    } else if (command.contains("开") && command.contains("我的作品")) {
      url = "karaoketv://?action=34&pull_from=12121&mb=false";
    } else if (command.contains("我的收藏") ||
        command.contains("收藏的歌曲") || command.contains("我的歌单") ||
        command.contains("我的最爱") || command.contains("收藏列表") || command.contains("收藏歌单")
        ) {
       url = "karaoketv://?action=35&pull_from=12121&mb=false";
    } else if (command.contains("收藏这首歌") || command.contains("收藏本首歌")) {
      WordsUtils.sendAudioTextToSynthesizerService(this.context,"抱歉, 暂不支持该指令");
      url = "";
    } else if (command.contains("搜索") || command.contains("查找")) {
      // Both search verbs are stripped and the rest becomes m1. If nothing remains, no activity
      // starts and false is returned.
      command = WordsUtils.deleteSpecialWord(command,"搜索");
      command = WordsUtils.deleteSpecialWord(command,"查找");
      url = "karaoketv://?action=4&pull_from=12121&m0=1&m1=" + command + "&mb=false";
    } else {
      // As the last resort, the song name extracted from the whole utterance is searched.
      command = KtvTextUtils.stripCommandWords(command);
      url = "karaoketv://?action=4&pull_from=12121&m0=1&m1=" + command + "&mb=false";
    }
    // only the (possibly stripped) command text is checked, not the resulting url
    shouldStartActivity = !TextUtils.isEmpty(command);
    if (shouldStartActivity) {
      try {
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException ifServiceNotRegistered) {
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }
}
