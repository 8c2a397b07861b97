/*
 * Turns recognized voice-command text into actions for the app in package com.chengchengtv.appsj
 * through the VideoController interface. handleCommand hands the text to dispatchCommand. That
 * method first looks for an open-the-app phrase, then for playback phrases, which all end in the
 * same "command not supported" toast. Whatever is left is sent as a search broadcast. The Context
 * given at construction and the packageName field are the shared state, and both the app launch
 * and the search broadcast read that package.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ChchVideoHandler extends VideoController {
  private String tag = "ChchVideo";
  /**
   * Target of both the launch intent and the search broadcast; setPackageName overwrites it, so a
   * change applies from the next command on.
   */
  private String packageName = "com.chengchengtv.appsj";
  boolean enabled = false;
  long delay = 1000;
  private Context context;

  public ChchVideoHandler(Context context) {
    this.context = context;
    init();
  }

  private void init() {
  }

  /**
   * getLaunchIntentForPackage returns null when the package is absent or has no launcher entry, so
   * addFlags then throws and the catch only logs. NEW_TASK is required because the Context may not
   * be an Activity.
   */
  private void launchVideoApp(String pkg, boolean download) {
    try {
      PackageManager pm = context.getPackageManager();
      Intent newIntent = pm.getLaunchIntentForPackage(pkg);
      newIntent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      context.startActivity(newIntent);
    } catch (Exception e) {
      e.printStackTrace();
      MyLog.d(tag, "open video app fail, no video app installed!");
    }
  }

  /**
   * Returns true when the text was consumed; checks run top to bottom and the first match wins, so
   * reordering branches changes which phrase claims a command.
   */
  private boolean dispatchCommand(Context context, String from, String command) {
    if (TextUtils.isEmpty(command)) {
      return false;
    }

    if (context == null) {
      return false;
    }

    // Opens the app only when the text has both a want-to-watch or open verb and a genre word
    // (cartoon, TV series, documentary, movie).
    if ((command.contains("我要看") || command.contains("我想看") || command.contains("我要观看") || command.contains("我想观看")
            || command.contains("打开"))
            && (command.contains("动画片") || command.contains("电视剧") || command.contains("纪录片") || command.contains("电影"))) {
      command = WordsUtils.deleteSpecialWord(command, "我要看");
      command = WordsUtils.deleteSpecialWord(command, "我想看");
      command = WordsUtils.deleteSpecialWord(command, "我要观看");
      command = WordsUtils.deleteSpecialWord(command, "我想观看");
      command = WordsUtils.deleteSpecialWord(command, "打开");
      command = WordsUtils.deleteSpecialWord(command, "的电影");
      command = WordsUtils.deleteSpecialWord(command, "电影");
      // A remainder under four characters means no title was named: if the deletions turn 我想看电视剧
      // into 电视剧, three characters, the app opens. A longer remainder falls through still
      // stripped, so the later checks and the search see the shortened text.
      if (command.length() < 4) {
        openVideo();
        return true;
      }
    }

    if (command.equals("播放") ||
            command.equals("开始播放") ||
            command.equals("继续播放") ) {
      showUnsupportedPlay();
      return true;
    }
    if (command.equals("暂停") || command.equals("暂停播放")) {
      showUnsupportedPause();
      return true;
    }
    if (command.contains("下一集") ) {
      showUnsupportedNext();
      return true;
    }
    if (command.contains("上一集")) {
      showUnsupportedPrevious();
      return true;
    }
    if (command.equals("退出") || command.equals("退出播放")) {
      showUnsupportedExit();
      return true;
    }
    if (command.equals("重播") || command.equals("重新播放")) {
      showUnsupportedReplay();
      return true;
    }
    // Needs both a direction word and a time unit; the branch returns true even when
    // handleSeekCommand finds no positive duration.
    if ((command.contains("快进") ||
            command.contains("快退") ||
            command.contains("倒退") ||
            command.contains("后退") ||
            command.contains("前进") ||
            command.contains("向前"))
            && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
      handleSeekCommand(command);
      return true;
    }
    if (command.contains("播放第")) {
      String chinese = BaseUtils.getChineseNumberString(command);
      int episode = BaseUtils.chineseToNumber(chinese);
      showUnsupportedEpisode(episode);
      return true;
    }

    // Everything unmatched becomes a search, and the result is true whenever the broadcast call
    // completes without throwing.
    command = VideoUtils.cleanVideoName(command);

    if (sendSearchBroadcast(this.context, command)) {
      return true;
    }
    return false;
  }

  /**
   * The intent is made explicit with setPackage and carries the query under the extra "name".
   * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the app even while that app is in the stopped
   * state. A true result means the broadcast was sent, not that a receiver handled it.
   */
  private boolean sendSearchBroadcast(Context context, String query) {
    try {
      Intent intent = new Intent();
      intent.setPackage(packageName);
      intent.setAction("chengchengtv");

      Bundle bundle = new Bundle();
      bundle.putString("name", query);
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

      context.sendBroadcast(intent);
      return true;

    } catch (ActivityNotFoundException e) {
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public long getDelay() {
    return 3000;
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
    MyLog.d(tag, "openVideo");
    launchVideoApp(packageName, true);
  }

  @Override
  public void openVideo(boolean download) {
    MyLog.d(tag, "openVideo");
    launchVideoApp(packageName, download);
  }

  @Override
  public boolean handleCommand(String from, String command) {
    return dispatchCommand(context, from, command);
  }

  @Override
  public void setSource(String from) {
  }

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

  public void showUnsupportedPause() {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedPlay() {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedNext() {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedPrevious() {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedExit() {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedReplay() {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedSeek(int subType, int offset) {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public boolean handleSeekCommand(String command) {
    // Any 退 or "backward" selects sub-type 2, otherwise 1; e.g. 快退30秒 gives 2, 快进30秒 gives 1.
    int subType = (command.contains("退") || command.contains("backward")) ? 2 : 1;
    int durationSec = (int) VideoUtils.parseDurationSeconds(command);
    if (durationSec > 0) {
      // 快进到/快退到
      if (command.contains("到") || command.contains("ward to")) {
        // 到 or "ward to" marks an absolute target time, otherwise the duration is a relative
        // offset; both paths only toast here.
        showUnsupportedSeekTo(durationSec);
      } else {
        showUnsupportedSeek(subType, durationSec);
      }
      return true;
    }
    return false;
  }

  public void showUnsupportedSeekTo(int seconds) {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }

  public void showUnsupportedEpisode(int num) {
    WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
  }
}
