/*
 * Turns recognized voice text into actions on one target video app. handleCommand sends each
 * phrase to handleVoiceCommand, which tries these routes in order: requests that name the app
 * (open or install), phrases VideoUtils says the package can handle, watch-history requests, short
 * tab requests, and finally a keyword search. History, tab and search requests go out as intents
 * whose action starts with targetPackage and whose package is packageName, with a JSON string
 * under the playInfo extra. setPackageName keeps those two fields in step, and launchVideoApp ends
 * in an install prompt when it cannot start anything.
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

public class GalaVideoHandler extends VideoController {
  private String logTag = "IqiyiVideo2";
  private Context context;
  private String packageName = null;
  /**
   * Prefix for the intent action strings. It equals packageName, except when packageName is the
   * launcher package: setPackageName then points it back at the default app package.
   */
  private String targetPackage;
  private int versionCode;
  boolean promptEnabled = false;
  long delay = 1000L;

  /**
   * Maps a spoken tab name to the tab id sent with ACTION_HOME_TAB. Several names share one id,
   * such as the two spellings of the documentary tab, so any of them opens the same tab.
   * initialize fills it once, and after that it is only read.
   */
  HashMap tabIds;

  public GalaVideoHandler(Context context) {
    this.context = context;
    initialize();
  }

  /**
   * Returns the first key, in HashMap iteration order, that the input ends with, so only a
   * trailing tab name counts. For example, 电影推荐 ends with 推荐 and so picks the recommendation tab,
   * not the film tab. Null or empty input, or no match, returns null.
   */
  private String matchTabKeyword(String voiceInput) {
    if (TextUtils.isEmpty(voiceInput)) {
      return null;
    }
    for (Map.Entry entry : (Set<Map.Entry>) tabIds.entrySet()) {
      try {
        if (voiceInput.endsWith((String) entry.getKey())) {
          return (String) entry.getKey();
        }
      } catch (Exception e) {
      }
    }
    return null;
  }

  /**
   * Returns the preferred name as is when it equals packageName, without checking that it is
   * installed. Otherwise gotPackage starts null, so the result is packageName when VideoUtils
   * reports it installed, and null when it does not.
   */
  private String resolveInstalledPackage(String preferredPackage) {
    if (!TextUtils.isEmpty(preferredPackage) && preferredPackage.equals(packageName)) {
      return preferredPackage;
    }
    String onlineApp = null;
    String gotPackage = onlineApp;

    if (TextUtils.isEmpty(gotPackage)) {
      gotPackage = (VideoUtils.isPackageInstalled(context, packageName) ? packageName : null);
    }
    MyLog.d(logTag, "got installed:" + gotPackage);
    return gotPackage;
  }

  /**
   * Must finish before any other call, because matchTabKeyword and openTab read tabIds and every
   * intent builder reads both package fields. The version code read here is this app's own, not
   * the video app's.
   */
  private void initialize() {
    packageName = "com.gitvdemo.video";
    targetPackage = "com.gitvdemo.video";
    versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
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
    launchVideoApp(packageName, true);
  }

  @Override
  public void openVideo(boolean prompt) {
    MyLog.d(logTag, "openVideo");
    launchVideoApp(packageName, prompt);
  }

  @Override
  public boolean handleCommand(String pkgName, String voiceInput) {
    return handleVoiceCommand(context, pkgName, voiceInput);
  }

  @Override
  public void setSource(String keyword) {

  }

  @Override
  public void setDelay(long delay) {
    this.delay = delay;
  }

  @Override
  public void setActive(boolean prompt) {
    this.promptEnabled = prompt;
  }

  /**
   * Empty names are logged and ignored, leaving both package fields unchanged. For the launcher
   * package, packageName stays the launcher, so launches and intents are delivered there.
   * targetPackage keeps the default app prefix for the action strings.
   */
  @Override
  public void setPackageName(String packageName) {
    if (TextUtils.isEmpty(packageName)) {
      MyLog.d(logTag, "setPackageName error, null");
      return;
    }
    this.packageName = packageName;
    targetPackage = this.packageName;
    if (this.packageName.equals("com.tvxm.launcher")) {
      targetPackage = "com.gitvdemo.video";
    }
  }

  /**
   * If packageName is already installed, speaks a notice and stops. Otherwise it plays the
   * download prompt audio and starts the install service with the update descriptor URL. Builds of
   * this app with a version code above 14026 use the overload that also passes a title string.
   */
  private void installVideoApp() {
    String targetPackage = packageName;
    Context context = this.context;
    if (VideoUtils.isPackageInstalled(context, targetPackage)) {
      WordsUtils.sendAudioTextToSynthesizerService(this.context,
        "亲，该设备已安装爱奇艺，不需要再次下载安装！");
      return;
    }
    String versionCheckUrl = "http://update.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
    if (!TextUtils.isEmpty(versionCheckUrl)) {
      WordsUtils.sendAudioFileToSynthesizerService(this.context, "vf_download_update_prompt_cn.mp3");
      context = this.context;
      if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
        BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl, "下载爱奇艺");
      } else {
        BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl);
      }
    }
  }

  // local functions
  private boolean openTab(String voiceInput) {
    String tabKey = matchTabKeyword(voiceInput);
    if (TextUtils.isEmpty(tabKey)) {
      return false;
    }
    String tabId = (String)tabIds.get(tabKey);

    try {
      Intent intent = new Intent(targetPackage + ".action.ACTION_HOME_TAB");
      intent.setPackage(packageName);
      Bundle bundle = new Bundle();
      try {
        JSONObject playInfo = new JSONObject();
        playInfo.put("tabId", tabId);
        playInfo.put("customer", "examplecustomer");
        bundle.putString("playInfo", playInfo.toString());
        MyLog.d(logTag, "play "+ playInfo.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      // NEW_TASK is needed because the stored context may not be an Activity, and starting an
      // activity from a non-Activity context requires it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * An empty name is replaced by resolveInstalledPackage(null), which gives packageName if it is
   * installed, else null. A null there skips the launch block and goes straight to the prompt
   * logic.
   */
  private void launchVideoApp(String launchPackageName, boolean promptEnabled) {
    if (TextUtils.isEmpty(launchPackageName)) {
      launchPackageName = resolveInstalledPackage(null);
    }

    try {
      if (!TextUtils.isEmpty(launchPackageName)) {

        // The launcher package is opened at a named home activity rather than through its launch
        // intent.
        if (launchPackageName.equals("com.tvxm.launcher")) {
          Intent intent = new Intent();
          intent.setClassName("com.tvxm.launcher", "com.gala.video.app.epg.HomeActivity");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          context.startActivity(intent);
        } else {
          // getLaunchIntentForPackage returns null for a package with no launcher entry. addFlags
          // then throws, the catch swallows it, and flow continues to the prompt below, just as
          // for an empty name.
          Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(launchPackageName);

          launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          context.startActivity(launchIntent);
        }

        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Reached only when nothing was started. Without prompting, it returns quietly. With
    // prompting, it speaks a not-found message and starts the same install service as
    // installVideoApp.
    if (!promptEnabled) {
      return;
    }
    String versionCheckUrl = "http://update.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
    if (!TextUtils.isEmpty(versionCheckUrl)) {
      WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
      Context context = this.context;

      if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
        BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl, "下载爱奇艺");

      } else {
        BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl);
      }
    } else {
      WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到爱奇艺视频.");
    }

    MyLog.d(logTag, "open video app fail, no video app installed!");
  }

  /**
   * Routes are tried in a fixed order and the first match wins. Returns true when a route was
   * taken. Returns false for empty input, a null context, or a history or search launch that
   * throws.
   */
  private boolean handleVoiceCommand(Context context, String defVideoPackage, String voiceInput) {
    MyLog.d(logTag, "openVideoSearch--");
    if (TextUtils.isEmpty(voiceInput) || context == null) {
      return false;
    }
    // A phrase naming the app that also contains a download or install word starts installation;
    // any other phrase naming the app opens it.
    if (voiceInput.contains("爱奇艺") || voiceInput.contains("银河奇异果")) {
      if (voiceInput.contains("下载") || voiceInput.contains("安装")) {
        installVideoApp();
      } else {
        openVideo();
      }
      return true;
    }
    else if (VideoUtils.canHandleVideoInPackage(this.context, voiceInput, packageName)) {
      openVideo();
      return true;
    }
    else if (voiceInput.contains("历史记录") || ((voiceInput.contains("观看")
        || voiceInput.contains("播放")) && (voiceInput.contains("记录") || voiceInput.contains("历史")))) {

      // History is asked for through the album-list action with listType history, not through a
      // tab id.
      Intent intent = new Intent(targetPackage + ".action.ACTION_ALBUMLIST");
      intent.setPackage(packageName);
      Bundle bundle = new Bundle();
      try {
        JSONObject playInfo = new JSONObject();
        playInfo.put("listType", "history");
        playInfo.put("customer", "examplecustomer");
        bundle.putString("playInfo", playInfo.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      try {
        context.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }

      return true;
    }
    // tab category
    else if (!TextUtils.isEmpty(matchTabKeyword(voiceInput))) {

      String searchCommand1 = voiceInput;
      searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我要看");
      searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我想看");
      searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我要观看");
      searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我想观看");
      searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "打开");
      // voiceInput is replaced here, so a longer phrase reaches the search below already stripped.
      voiceInput = searchCommand1;
      if (searchCommand1.length() <= 4) {
        if (!openTab(searchCommand1)) {
          openVideo();
        }
        return true;
      }
    }

    // Search fallback: after the watch and learn lead-ins pass through deleteSpecialWord, the rest
    // is sent as the keyword of ACTION_SEARCHRESULT. Any exception while building or sending the
    // intent returns false.
    String searchCommand = voiceInput;
    searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我要观看");
    searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我想观看");
    searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我要看");
    searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我想看");
    searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我要学");
    searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我想学");
    String keyword = searchCommand;
    try {
      Intent intent = new Intent(targetPackage + ".action.ACTION_SEARCHRESULT");
      intent.setPackage(packageName);
      Bundle bundle = new Bundle();

      JSONObject playInfo = new JSONObject();
      playInfo.put("keyword", keyword);
      playInfo.put("customer", "examplecustomer");
      bundle.putString("playInfo", playInfo.toString());
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
