/*
 * Turns recognised Chinese voice-command text into events for a TV video app's voice SDK, through
 * a lazily created singleton. A caller first uses checkConnect to create or reconnect the
 * VoiceClient. The connection listener sets the volatile connected flag, and goIqiyi acts only
 * while that flag is true, running handleMainCommand on a fresh thread. handleMainCommand tests
 * the text against an ordered chain of keyword checks and hands off to small helpers. Each helper
 * builds a VoiceEvent with VoiceEventFactory and dispatches it on the shared voiceClient; dispatch
 * exceptions are caught and printed, and some failed requests are answered with spoken text
 * through WordsUtils.
 */
package com.sellator.iqiyilibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.gala.tv.voice.VoiceClient;
import com.gala.tv.voice.VoiceEvent;
import com.gala.tv.voice.VoiceEventFactory;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class IqiyiInterface {
  private static Context appContext;
  private static IqiyiInterface instance = null;
  /**
   * Category names that playCategory checks in array order. The first entry contained in the text
   * wins, so an earlier name takes priority over any later name it overlaps with.
   */
  String[] categories = {
      "电视剧",
      "电影",
      "动漫",
      "综艺",
      "少儿",
      "娱乐",
      "音乐",
      "旅游",
      "纪录片",
      "搞笑",
      "教育",
      "资讯",
      "财经",
      "体育",
      "军事",
      "片花",
      "汽车",
      "时尚",
      "母婴",
      "脱口秀",
      "科技",
      "最近更新",
  };
  /**
   * Volatile because it is written by the listener callbacks and by release(), and read by goIqiyi
   * before a worker thread is started.
   */
  private volatile boolean connected = false;
  /**
   * The only place where connected becomes true. It is installed in initVoiceClient before
   * connect() is called.
   */
  VoiceClient.ConnectionListener connectionListener = new VoiceClient.ConnectionListener() {
    public void onConnected() {
      MyLog.d("IqiyiInterface", "onConnected");
      IqiyiInterface.this.connected = true;
    }

    public void onDisconnected(int paramInt) {
      MyLog.d("IqiyiInterface", "onDisconnected " + paramInt);
      IqiyiInterface.this.connected = false;
    }
  };
  private String packageName;
  private VoiceClient voiceClient = null;

  private IqiyiInterface() {
    this.connected = false;
    this.voiceClient = null;
    this.packageName = null;
  }

  /**
   * Does nothing unless the target package is installed. Calling release() before setListener and
   * connect drops any earlier connection and clears the flag, so connected turns true again only
   * through onConnected.
   */
  private void initVoiceClient(Context context, String pkgName) {
    this.appContext = context;
    if (BaseUtils.checkPackageInstalled(context, pkgName)) {
      VoiceClient.initialize(context, pkgName);
      this.packageName = pkgName;
      this.voiceClient = VoiceClient.instance();
      if (this.voiceClient != null) {
        release();
        this.voiceClient.setListener(this.connectionListener);
        this.voiceClient.connect();
      }
    }
  }

  // 取消收藏
  private void cancelFavorite() {
    sendKeywordsEvent("取消收藏");
  }

  private void openPlayHistory() {
    sendKeywordsEvent("播放记录");
  }

  private void pausePlayback() {
    sendKeywordsEvent("暂停");
  }

  /**
   * Most commands go through here: the keyword is dispatched unchanged and the receiving app
   * interprets it. Any exception, including a NullPointerException when voiceClient is null, is
   * caught and printed, and the dispatch result is only logged.
   */
  private void sendKeywordsEvent(String keyword) {
    try {
      VoiceEvent event = VoiceEventFactory.createKeywordsEvent(keyword);
      MyLog.d("IqiyiInterface", "KeywordsEvent event = " + event);
      boolean result = this.voiceClient.dispatchVoiceEvent(event);
      MyLog.d("IqiyiInterface", "KeywordsEvent result =  " + result);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true once it has sent either a seek event or a plain 快进/快退 keyword. It returns false
   * when it finds none of its four direction words.
   */
  private boolean handleSeekCommand(String text) {
    int unitSeconds = 0;
    // 分 is tested before 秒, so text containing both, such as 一分三十秒, uses the minute unit only.
    if (text.contains("分")) {
      unitSeconds = 60;
    } else if (text.contains("秒")) {
      unitSeconds = 1;
    }
    int isForward = 0;
    if (text.contains("快进") || text.contains("前进")) {
      isForward = 1;
    } else if (text.contains("快退") || text.contains("后退")) {
      isForward = 2;
    }
    // A spoken 两 is rewritten as 二 before the number helpers see it, so 两分钟 becomes 二分钟.
    text = WordsUtils.replaceSpecialWord(text, "两", "二");
    // Example: for 快退二分钟, unitSeconds is 60 and isForward is 2. If the helpers yield 2, seconds is
    // 120 and seekOffset(-120000) is sent in milliseconds.
    if (unitSeconds > 0 && isForward > 0) {
      int seconds = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text)) * unitSeconds;
      // Caps any jump at 3600 seconds, which is one hour.
      if (seconds > 3600) {
        seconds = 3600;
      }
      // The word 到 turns the request into an absolute seekTo, even when 快退 is present. Without 到,
      // the direction decides the sign of the offset.
      if (text.contains("到")) {
        seekTo(seconds * 1000);
      } else if (isForward == 2) {
        seekOffset(-seconds * 1000);
      } else {
        seekOffset(seconds * 1000);
      }
      return true;
    }
    // A direction with no minute or second unit, for example one that gives only 小时, falls back to
    // a plain 快进 or 快退 keyword.
    if (isForward > 0) {
      if (isForward == 2) {
        sendKeywordsEvent("快退");
      } else {
        sendKeywordsEvent("快进");
      }
      return true;
    }
    return false;
  }

  // 播放最后一集
  private void playLastEpisode() {
    sendKeywordsEvent("最后一集");
  }

  /**
   * Double-checked creation under the class lock, so concurrent first calls build a single
   * instance.
   */
  public static IqiyiInterface getInstance() {
    if (instance == null) {
      synchronized (IqiyiInterface.class) {
        if (instance == null) {
          instance = new IqiyiInterface();
        }
      }
    }
    return instance;
  }

  private void handleSingleLoop(String text) {
    if (text.contains("关闭") || text.contains("取消")) {
      sendKeywordsEvent("关闭单片循环");
    } else {
      sendKeywordsEvent("开启单片循环");
    }
  }

  private void handleResolution(String text) {
    String key = null;
    // 超高清 also contains 高清, so it is excluded here and handled by the 1080P branch instead.
    if ((text.contains("高清") && !text.contains("超高清")) || text.contains("720")) {
      key = "高清";
    } else if (text.contains("流畅")) {
      key = "流畅";
    } else if (text.contains("超高清") || text.contains("超清") || text.contains("1080")) {
      key = "1080P";
    } else if (text.contains("4k") || text.contains("4K")) {
      key = "4K";
    }

    if (!TextUtils.isEmpty(key)) {
      sendKeywordsEvent(key);
    }
  }

  private void exitPlayer() {
    sendKeywordsEvent("退出");
  }

  /**
   * Does nothing while connected. Otherwise it reconnects the existing client, or builds one
   * through initVoiceClient when resetConnect has cleared it.
   */
  public void checkConnect(Context context, String pkg) {
    MyLog.d("IqiyiInterface", "check connect:" + pkg);
    if (!this.connected) {
      if (this.voiceClient != null) {
        MyLog.d("IqiyiInterface", "reconnect-----");
        release();
        this.voiceClient.connect();
      } else {
        MyLog.d("IqiyiInterface", "reinit-----");
        initVoiceClient(context, pkg);
      }
    }
  }

  /**
   * A command is dropped silently when not connected. Each accepted command runs on its own new
   * thread, and its boolean result is discarded.
   */
  public void goIqiyi(final String command, final String pkg) {
    if (isConnect()) {
      new Thread(new Runnable() {
        @Override public void run() {
          handleMainCommand(command);
        }
      }).start();
    }
  }

  public boolean isConnect() {
    return this.connected;
  }

  /**
   * Disconnects only when the flag says connected, but always clears the flag afterwards.
   */
  public void release() {
    if (this.connected) {
      try {
        if (this.voiceClient != null) {
          this.voiceClient.disconnect();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    this.connected = false;
  }

  /**
   * Unlike release(), this also releases the SDK singleton and nulls voiceClient, so the next
   * checkConnect takes the reinit path.
   */
  public void resetConnect() {
    MyLog.d("IqiyiInterface", "reset iqiyi connection");
    if (this.voiceClient != null) {
      try {
        synchronized (this.voiceClient) {
          this.voiceClient.disconnect();
          VoiceClient.release();
          this.voiceClient = null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private boolean seekTo(long position) {
    boolean result = false;
    try {
      VoiceEvent mEvent = VoiceEventFactory.createSeekToEvent(position);
      MyLog.d("IqiyiInterface", "seekTo() event = " + mEvent);
      result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "seekTo() result =  " + result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Attaches a Bundle with that boolean extra set to true before dispatching. It returns false
   * when dispatch fails or throws, and that false triggers the spoken fallback in
   * handleMainCommand.
   */
  private boolean openSearchPage(String keywords) {
    try {
      VoiceEvent mEvent = VoiceEventFactory.createSearchEvent(keywords);
      Bundle localBundle = new Bundle();
      localBundle.putBoolean("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE", true);
      mEvent.putExtras(localBundle);
      MyLog.d("IqiyiInterface", "openSearchPage() event = " + mEvent);
      boolean result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "openSearchPage() result =  " + result);
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sends only the first matching category name and sends nothing when no name matches.
   */
  private void playCategory(String text) {
    String name = null;
    for (int i = 0; i < categories.length; i++) {
      if (text.contains(categories[i])) {
        name = categories[i];
        break;
      }
    }
    if (!TextUtils.isEmpty(name)) {
      sendKeywordsEvent(name);
    }
  }

  private void handleSkipIntro(String text) {
    if (text.contains("关闭") || text.contains("取消")) {
      sendKeywordsEvent("关闭跳过片头片尾");
    } else {
      sendKeywordsEvent("开启跳过片头片尾");
    }
  }

  private void handleClarity(String text) {
    String key = null;
    if (text.contains("提高")) {
      key = "提高清晰度";
    } else if (text.contains("降低")) {
      key = "降低清晰度";
    }

    if (!TextUtils.isEmpty(key)) {
      sendKeywordsEvent(key);
    }
  }

  // 播放
  private void play() {
    sendKeywordsEvent("播放");
  }

  private boolean playNext() {
    try {
      VoiceEvent mEvent = VoiceEventFactory.createNextEpisodeEvent();
      MyLog.d("IqiyiInterface", "playNext() event = " + mEvent);
      boolean result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "playNext() result =  " + result);
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Only the dispatch is inside the try, so an exception while building the event reaches the
   * caller.
   */
  private boolean playMovie(String keyword) {
    VoiceEventFactory.PlayVoiceEvent mEvent =
        VoiceEventFactory.createPlayEvent(keyword).setChannelName("电影");
    MyLog.d("IqiyiInterface", "testPlayEvent() event = " + mEvent);
    boolean result = false;
    try {
      result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "testPlayEvent() result =  " + result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Checks run in a fixed order, and the first match wins, so specific phrases must stay ahead of
   * the generic 播放 and search fallbacks. The result is true on every path except the seek path,
   * which returns handleSeekCommand's result.
   */
  private boolean handleMainCommand(String text) {
    // 检查我要看
    MyLog.d("IqiyiInterface", "iqiyiMainTask");
    // Shortcut for opening a channel, such as 我要看电影.
    if (text.contains("我要看") || text.contains("我想看") || text.contains("打开")) {
      if (text.contains("动画片") || text.contains("电视剧") || text.contains("纪录片")
          || text.contains("电影")) {
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        // After the prefixes are removed, 我要看电影 leaves 电影, which is 2 characters long and opens
        // that category. Longer text continues below with its prefixes already stripped.
        if (text.length() < 4) {
          // 动画片 is mapped to 动漫, because only 动漫 appears in categories.
          playCategory(WordsUtils.replaceSpecialWord(text, "动画片", "动漫"));
          return true;
        }
      }
    }

    if (text.contains("全屏播放")) {
      playFullscreen(); // 全屏播放
      return true;
    }

    // Exact equality, so 播放 followed by a title is not caught here and reaches the play branch
    // further down.
    if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
      play(); // 播放
      return true;
    }
    if (text.equals("暂停") || text.equals("暂停播放")) {
      pausePlayback(); // 暂停
      return true;
    }

    if (text.contains("下一集")) {
      playNext(); // 下一集
      return true;
    }
    if (text.contains("上一集")) {
      playPrevious(); // 上一集
      return true;
    }

    if (text.equals("退出") || text.equals("退出播放")) { // 退出播放
      exitPlayer();
      return true;
    }

    // Consumed with no event sent, so these phrases never reach the search fallback.
    if (text.equals("重播") || text.equals("重新播放")) { // 重播
      return true;
    }

    // Grid selection such as 第二行第三个. The row comes from the text cut at 行 and stays 0 when 行 is
    // absent; the column is parsed from what remains.
    if (text.contains("第") && text.contains("个")) {
      int delimiterPosition = 0;
      if (text.contains("行")) {
        String rowString = BaseUtils.getChineseNumberString(
            WordsUtils.deleteSpecialWordAndAfter(text, "行"));
        if (!TextUtils.isEmpty(rowString)) {
          delimiterPosition = BaseUtils.chineseToNumber(rowString);
        }
        text = WordsUtils.deleteSpecialWordAndBefore(text, "行");
      }

      String columnString = BaseUtils.getChineseNumberString(text);
      if (!TextUtils.isEmpty(columnString)){
        if (selectPosition(delimiterPosition, BaseUtils.chineseToNumber(columnString))) {
          return true;
        }
      }
      // Reached when no column number is found or dispatch fails. The user hears a "not supported
      // on this page" message, and the command still counts as handled.
      Context localContext = this.appContext;
      WordsUtils.sendAudioTextToSynthesizerService(localContext, "抱歉,当前页面不支持");
      return true;
    }

    // Seek words must appear together with a time unit. Otherwise a phrase like 快进 falls through
    // to the later checks.
    if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退")
        || text.contains("前进") || text.contains("向前"))
        && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
      return handleSeekCommand(text);
    }

    if (text.contains("收藏")) {
      if (text.contains("取消")) { // 取消收藏
        cancelFavorite();
      } else {
        favorite(); // 收藏
      }
      return true;
    }

    // Switching is handled only when a resolution word is also present.
    if (text.contains("切换")) {
      if (text.contains("高清") || text.contains("流畅") || text.contains("超高清") || text.contains("超清")
          || text.contains("720") || text.contains("1080") || text.contains("4k")
          || text.contains("4K")) {
        handleResolution(text);
        return true;
      }
    }

    if (text.contains("清晰度") && (text.contains("降低") || text.contains("提高"))) {
      handleClarity(text);
      return true;
    }

    if (text.contains("片头片尾")) {
      handleSkipIntro(text);
      return true;
    }

    if (text.contains("单片循环")) {
      handleSingleLoop(text);
      return true;
    }

    if (text.contains("播放记录")) {
      openPlayHistory();
      return true;
    }

    // 搜索
    text = WordsUtils.deleteSpecialWord(text, "我要看");
    text = WordsUtils.deleteSpecialWord(text, "我想看");
    boolean result = true;
    // Removes the verbs and channel words so that only the title is searched.
    if (text.contains("搜索") || text.contains("查找") || text.contains("查询")) {
      text = WordsUtils.deleteSpecialWord(text, "电影");
      text = WordsUtils.deleteSpecialWord(text, "电视剧");
      text = WordsUtils.deleteSpecialWord(text, "查找");
      text = WordsUtils.deleteSpecialWord(text, "查询");
      text = WordsUtils.deleteSpecialWord(text, "搜索");
      text = WordsUtils.deleteSpecialWord(text, "播放");
      result = openSearchPage(text);
    } else if (text.contains("第") && text.contains("集")) {
      // The episode number is parsed before any words are removed. Example: 电视剧X第三集 gives the
      // title X and the number the helpers return for 三.
      int number = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text));
      if (text.contains("电视剧")) {
        text = WordsUtils.deleteSpecialWord(text, "电视剧");
        // Keeps the part before 第 as the title.
        text = WordsUtils.deleteSpecialWordAndAfter(text, "第");
        playSeriesEpisode(text, number);
      } else {
        playEpisode(number);
      }
      return true;
    } else if (text.contains("播放最后一集")) {
      playLastEpisode();
      return true;
    } else if (text.contains("播放")) {
      text = WordsUtils.deleteSpecialWord(text, "播放");
      if (text.contains("电视剧")) {
        text = WordsUtils.deleteSpecialWord(text, "电视剧");
        playSeriesEpisode(text, BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text)));
      } else {
        text = WordsUtils.deleteSpecialWord(text, "电影");
        playMovie(text);
      }
      return true;
    } else {
      result = openSearchPage(WordsUtils.deleteSpecialWord(text, "播放"));
    }
    // Speaks a retry prompt, or a "this version does not support voice" message when packageName
    // equals that one package.
    if (!result) {
      if (TextUtils.isEmpty(this.packageName) || !this.packageName.equals("com.gitvdemo.video")) {
        Context localContext = this.appContext;
        WordsUtils.sendAudioTextToSynthesizerService(localContext, "正在打开视频软件,请您再说一次");
      } else {
        Context localContext = this.appContext;
        WordsUtils.sendAudioTextToSynthesizerService(localContext, "抱歉，该爱奇艺版本不支持语音功能！");
      }
    }

    return true;
  }

  private boolean playPrevious() {
    try {
      VoiceEvent mEvent = VoiceEventFactory.createPreviousEpisodeEvent();
      MyLog.d("IqiyiInterface", "playPre() event = " + mEvent);
      boolean result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "playPre() result =  " + result);
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private void playFullscreen() {
    sendKeywordsEvent("全屏播放");
  }

  /**
   * The keyword uses Arabic digits, for example 5 gives 第5集.
   */
  private void playEpisode(int episode) {
    sendKeywordsEvent("第" + episode + "集");
  }

  private void favorite() {
    sendKeywordsEvent("收藏");
  }

  private boolean seekOffset(long offset) {
    boolean result = false;
    try {
      VoiceEvent mEvent = VoiceEventFactory.createSeekOffsetEvent(offset);
      MyLog.d("IqiyiInterface", "seekOffset() event = " + mEvent);
      result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "seekOffset() result =  " + result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * A row of 0 is passed when the spoken text named no row.
   */
  private boolean selectPosition(int delimiterPosition, int columnPosition) {
    boolean result = false;
    try {
      VoiceEvent mEvent = VoiceEventFactory.createPositionEvent(delimiterPosition, columnPosition);
      MyLog.d("IqiyiInterface", "selectPosition() event = " + mEvent);
      result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "selectPosition() result =  " + result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * A zero or negative episode number, for example when no number was found, is raised to 1.
   */
  private boolean playSeriesEpisode(String keyword, int episode) {
    if (episode < 1) {
      episode = 1;
    }
    VoiceEventFactory.PlayVoiceEvent mEvent =
        VoiceEventFactory.createPlayEvent(keyword).setChannelName("电视剧").setEpisodeIndex(episode);
    MyLog.d("IqiyiInterface", "testPlayEvent() event = " + mEvent);
    boolean result = false;
    try {
      result = this.voiceClient.dispatchVoiceEvent(mEvent);
      MyLog.d("IqiyiInterface", "testPlayEvent() result =  " + result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

}
