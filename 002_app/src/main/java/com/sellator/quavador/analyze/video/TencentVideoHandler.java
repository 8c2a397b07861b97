/*
 * Routes spoken commands to one of three com.ktcp video packages: it opens or installs the app,
 * sends playback-control broadcasts, or falls back to an in-app keyword search. dispatchCommand is
 * the single entry point, reached through handleCommand. It checks command patterns in a fixed
 * order, so earlier, broader matches take priority over later ones. The package choice comes from
 * a stored setting when it names an installed package; otherwise a tvvideo, then svideo, then
 * video priority is used.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

public class TencentVideoHandler extends VideoController {
  private String tag = "TencentVideo";
  private String packageName = null;
  boolean enabled = true;
  long delay = 1000;
  private Context context;

  public TencentVideoHandler(Context context) {
    this.context = context;
  }

  /**
   * Reads the preferred package from the settings store. It returns it only if it is one of the
   * three com.ktcp packages and is installed; any other value, empty or uninstalled, gives null so
   * callers apply their own fallback.
   */
  private String loadVideoPackage() {
    SharedPrefsCtl config = new SharedPrefsCtl("com.sellator.quavador.setting");
    String type =
        config.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
    if (TextUtils.isEmpty(type)) {
      return null;
    }
    if ((type.equals("com.ktcp.video")
        || type.equals("com.ktcp.svideo")
        || type.equals("com.ktcp.tvvideo"))){
      if (VideoUtils.isPackageInstalled(context, type)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Does nothing but speak a notice if any of the three packages is already installed. Otherwise
   * it starts a forced install from the update URL.
   */
  private void downloadVideoApp() {
    if (VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")
            || VideoUtils.isPackageInstalled(context, "com.ktcp.video")
            || VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
        WordsUtils.sendAudioTextToSynthesizerService(
                context, "亲，该设备已安装云视听极光，不需要再次下载安装！");
        return;
    }

    String server1 = "https://ad.data.vendor.example/apks/preinstall/com.ktcp.video/update.xml";
    if (TextUtils.isEmpty(server1)) {
      return;
    }

    // An unreachable server ends the method silently, with no spoken message, unlike the failure
    // path in launchVideoApp.
    if (!VideoUtils.isUrlReachable(server1, 1000)) {
      return;
    }

    WordsUtils.sendAudioFileToSynthesizerService(
        context, "vf_download_update_prompt_cn.mp3");
    // Host apps with a version code above 14026 get the overload that also passes a display title;
    // older ones get the two-argument form.
    if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
      BaseUtils.startAppInstallServiceForce(context, server1, "下载云视听极光");
    } else {
      BaseUtils.startAppInstallServiceForce(context, server1);
    }
  }

  /**
   * Returns true when some branch consumed the command. A false result means the command was
   * empty, the context was null, a seek had no positive duration, or the search intent could not
   * be started.
   */
  private boolean dispatchCommand(Context context, String from, String command) {
    if (TextUtils.isEmpty(command)) {
      return false;
    }

    if (context == null) {
      return false;
    }

    // Naming the app is checked first, so a command like "安装云视听极光" triggers the install before any
    // playback or search rule can match it.
    if (command.contains("腾讯视频") || command.contains("云视听极光")) {
      if (command.contains("下载") || command.contains("安装")) {
        downloadVideoApp();
        return true;
      } else {
        openVideo();
        return true;
      }
    }

    if (VideoUtils.canHandleVideo(this.context, command)) {
      openVideo();
      return true;
    }

    // Play, pause, exit and replay use exact equality, so extra words make these fall through.
    // Next and previous episode use contains.
    if (command.equals("播放")
        || command.equals("开始播放")
        || command.equals("继续播放")
        || command.equals("全屏播放")) {
      sendPlayBroadcast();
      return true;
    }
    if (command.equals("暂停") || command.equals("暂停播放")) {
      sendPauseBroadcast();
      return true;
    }
    if (command.contains("下一集")) {
      sendNextEpisodeBroadcast();
      return true;
    }
    if (command.contains("上一集")) {
      sendPreviousEpisodeBroadcast();
      return true;
    }
    if (command.equals("退出") || command.equals("退出播放")) {
      // Exit is acknowledged without sending a control request
      return true;
    }
    if (command.equals("重播") || command.equals("重新播放")) {
      sendStopBroadcast();
      return true;
    }
    // A seek needs both a direction word and a time unit. "快进" alone matches neither here and
    // falls through to the later checks and the search.
    if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") || command.contains("后退")
        || command.contains("前进") || command.contains("向前"))
        && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
      // The seek result is returned directly, so an unparsable duration returns false instead of
      // reaching the search fallback.
      return handleSeekCommand(command);
    }
    // A "第…集" phrase with no Chinese numeral skips both branches and ends up as a search query.
    if (command.contains("第") && command.contains("集")) {
      String chinese = BaseUtils.getChineseNumberString(command);
      if (!TextUtils.isEmpty(chinese)) {
        int episode = BaseUtils.chineseToNumber(chinese);
        selectEpisode(episode);
        return true;
      }
    } else if (command.contains("第") && command.contains("个")) {
      String chinese = BaseUtils.getChineseNumberString(command);
      if (!TextUtils.isEmpty(chinese)) {
        int episode = BaseUtils.chineseToNumber(chinese);
        showUnsupportedToast(episode);
        return true;
      }
    }

    // Unlike launchVideoApp, the last fallback "com.ktcp.video" is used without an install check.
    // If it is absent, the search intent fails and the method returns false.
    String pkg = loadVideoPackage();
    if (TextUtils.isEmpty(pkg)) {
      pkg = "com.ktcp.tvvideo";
      if (!VideoUtils.isPackageInstalled(context, pkg)) {
        pkg = "com.ktcp.svideo";
        if (!VideoUtils.isPackageInstalled(context, pkg)) {
          pkg = "com.ktcp.video";
        }
      }
    }

    // Strips request phrases so that only the title reaches the search. For example, "我想看西游记"
    // becomes "西游记".
    command = WordsUtils.deleteSpecialWord(command, "我要观看");
    command = WordsUtils.deleteSpecialWord(command, "我想观看");
    command = WordsUtils.deleteSpecialWord(command, "我要看");
    command = WordsUtils.deleteSpecialWord(command, "我想看");
    command = WordsUtils.deleteSpecialWord(command, "我要学");
    command = WordsUtils.deleteSpecialWord(command, "我想学");

    // Packages at version code 1190000 or above get the V2 URI form; older ones get V1.
    if (BaseUtils.getPackageVersionCode(context, pkg) >= 1190000) {
      if (startSearchActivityV2(context, pkg, command)) {
        return true;
      }
    } else {
      if (startSearchActivityV1(context, pkg, command)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts the package's open action with a search deep link using action=59 and the
   * search_keyword parameter. Any exception, such as no matching activity, is logged and reported
   * as false.
   */
  private boolean startSearchActivityV1(Context context, String pkg, String query) {
    try {
      // Define the URI with the query
      Intent intent = new Intent();
      intent.setAction("com.tencent.qqlivetv.open");
      intent.setPackage(pkg);
      Uri uri = Uri.parse("tenvideo2://?action=59&search_keyword=" + query);
      intent.setData(uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same as V1 except that the URI uses action=9 and the search_key parameter.
   */
  private boolean startSearchActivityV2(Context context, String pkg, String query) {
    try {
      // Define the URI with the query
      Intent intent = new Intent();
      intent.setAction("com.tencent.qqlivetv.open");
      intent.setPackage(pkg);
      Uri uri = Uri.parse("tenvideo2://?action=9&search_key=" + query);
      intent.setData(uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Uses the given package if non-empty, otherwise the same installed-package priority as
   * getPackageName. When the download flag is set, a failed launch leads to a voiced prompt and a
   * forced install.
   */
  private void launchVideoApp(String pkg, boolean download) {
    try {
      if (TextUtils.isEmpty(pkg)) {
        pkg = "com.ktcp.video";
        if (VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")) {
          pkg = "com.ktcp.tvvideo";
        } else if (VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
          pkg = "com.ktcp.svideo";
        }
      }

      PackageManager pm = context.getPackageManager();
      // PackageManager returns null when the package has no launch intent. The addFlags call then
      // throws, which routes control into the catch block.
      Intent newIntent = pm.getLaunchIntentForPackage(pkg);
      newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(newIntent);
    } catch (Exception e) {
      // With download false, a failed launch is dropped without speech or logging.
      if (!download) {
        return;
      }

      String server1 = "https://ad.data.vendor.example/apks/preinstall/com.ktcp.video/update.xml";
      // If the server is reachable, an install prompt is spoken and the install starts. Otherwise
      // only a not-found message is spoken.
      if (!TextUtils.isEmpty(server1) && VideoUtils.isUrlReachable(server1, 1000)) {
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版腾讯视频，请根据提示更新安装！");

        if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
          BaseUtils.startAppInstallServiceForce(context, server1, "下载云视听极光");
        } else {
          BaseUtils.startAppInstallServiceForce(context, server1);
        }
      } else {
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到腾讯视频.");
      }
      MyLog.d(tag, "open video app fail, no video app installed!");
    }
  }

  /**
   * Always returns 1000, independent of setDelay.
   */
  @Override
  public long getDelay() {
    return 1000;
  }

  /**
   * Picks the first installed package in the order tvvideo, then svideo; video is returned without
   * checking that it is installed.
   */
  @Override
  public String getPackageName() {
    if (VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")) {
      return "com.ktcp.tvvideo";
    }
    if (VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
      return "com.ktcp.svideo";
    }
    return "com.ktcp.video";
  }

  @Override
  public boolean isActive() {
    return true;
  }

  /**
   * Same as openVideo(true): a failed launch falls through to the install flow.
   */
  @Override
  public void openVideo() {
    MyLog.d(tag, "openVideo");
    String pkg = loadVideoPackage();
    launchVideoApp(pkg, true);
  }

  @Override
  public void openVideo(boolean download) {
    MyLog.d(tag, "openVideo");
    String pkg = loadVideoPackage();
    launchVideoApp(pkg, download);
  }

  @Override
  public boolean handleCommand(String from, String command) {
    return dispatchCommand(context, from, command);
  }

  @Override
  public void setSource(String from) {}

  @Override
  public void setDelay(long delay) {
    this.delay = delay;
  }

  @Override
  public void setActive(boolean active) {
    this.enabled = active;
  }

  @Override
  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  /**
   * All control broadcasts use the same play_control_req action, with no target package set. They
   * differ only in their type and sub_type extras plus optional payload extras.
   */
  public void sendPauseBroadcast() {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 1);
    intent.putExtra("sub_type", 2);
    context.sendBroadcast(intent);
  }

  public void sendPlayBroadcast() {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 1);
    intent.putExtra("sub_type", 1);
    context.sendBroadcast(intent);
  }

  public void sendNextEpisodeBroadcast() {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 5);
    intent.putExtra("sub_type", 2);
    context.sendBroadcast(intent);
  }

  public void sendPreviousEpisodeBroadcast() {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 5);
    intent.putExtra("sub_type", 1);
    context.sendBroadcast(intent);
  }

  public void sendStopBroadcast() {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 1);
    intent.putExtra("sub_type", 3);
    context.sendBroadcast(intent);
  }

  /**
   * subType comes from handleSeekCommand (2 when the command contains "退", else 1), and offset is
   * the parsed duration in seconds.
   */
  public void seekBy(int subType, int offset) {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 2);
    intent.putExtra("sub_type", subType);
    intent.putExtra("offset", offset);
    context.sendBroadcast(intent);
  }

  /**
   * If parseDurationSeconds returns 30 for "快退30秒", subType is 2 and seekBy(2, 30) is sent. For
   * "快进到30秒", the "到" selects an absolute seekToTime(30) instead, and direction is ignored. A
   * duration of 0 or less sends nothing and returns false.
   */
  public boolean handleSeekCommand(String command) {
    int subType = (command.contains("退") || command.contains("backward")) ? 2 : 1;
    int durationSec = (int) VideoUtils.parseDurationSeconds(command);
    if (durationSec > 0) {
      // 快进到/快退到
      if (command.contains("到") || command.contains("ward to")) {
        seekToTime(durationSec);
      } else {
        seekBy(subType, durationSec);
      }
      return true;
    }
    return false;
  }

  /**
   * Absolute seek: type 3 with a "time" extra in seconds and no sub_type.
   */
  public void seekToTime(int seconds) {
    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 3);
    intent.putExtra("time", seconds);
    context.sendBroadcast(intent);
  }

  /**
   * Converts the spoken 1-based episode number to a 0-based index, clamped at 0. For example,
   * episode 3 sends index 2, and 0 or a negative number sends index 0.
   */
  public void selectEpisode(int num) {
    int index = num - 1;
    if (index < 0) index = 0;

    Intent intent = new Intent();
    intent.setAction("com.tencent.qqlivetv.play_control_req");
    intent.putExtra("type", 5);
    intent.putExtra("sub_type", 3);
    intent.putExtra("index", index);
    context.sendBroadcast(intent);
  }

  /**
   * Shows a fixed toast; num is not used in the message.
   */
  private void showUnsupportedToast(int num) {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }
}
