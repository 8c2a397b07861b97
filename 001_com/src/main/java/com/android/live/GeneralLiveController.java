package com.android.live;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralLiveController extends LiveSource {
   private String tag = "GeneralLive";
   private String dataFileName = "";
   private Context context;
   private String packageName = null;
   private LiveDataInfo dataInfo = null;
   private boolean dataLoaded = false;

   public GeneralLiveController(Context context) {
      this.context = context;

      init();
   }

   private void init() {
      loadConfig(false);
   }

   @Override
   public boolean isAppInstalled() {
      if (BaseUtils.checkPackageInstalled(context, packageName))
         return true;
      else
         return false;
   }

   @Override
   public void openApp() {
      MyLog.i(tag, "openLive Default");
      try {
         if (!TextUtils.isEmpty(packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
         }
      } catch (Exception ex) {
      }
   }

   @Override
   public boolean handleCommand(String top, String queryWords) {
      MyLog.d(tag, "top:" + top + ", " + queryWords);
      if (TextUtils.isEmpty(queryWords))
         return false;

      if (queryWords.contains("\u4e0b\u8f7d") || queryWords.contains("\u5b89\u88c5")) {
         return true;
      }

      if (LiveUtils.isLiveCommand(queryWords)) {
         openApp();
         return true;
      }

      if (queryWords.contains("\u4e0b\u4e00\u4e2a") ||
            queryWords.contains("\u4e0b\u4e00\u53f0") ||
            queryWords.contains("\u540e\u4e00\u4e2a") ||
            queryWords.contains("\u540e\u4e00\u53f0")) {
         nextChannel();
         WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
         return true;
      }

      if (queryWords.contains("\u4e0a\u4e00\u4e2a") ||
            queryWords.contains("\u4e0a\u4e00\u53f0") ||
            queryWords.contains("\u524d\u4e00\u4e2a") ||
            queryWords.contains("\u524d\u4e00\u53f0")) {
         previousChannel();
         WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
         return true;
      }

      String chnum = resolveChannelNumber(queryWords);
      MyLog.d(tag, "got :" + chnum);
      if (TextUtils.isEmpty(chnum)) {
         String chineseNumStr = BaseUtils.getChineseNumberString(queryWords);
         if (!TextUtils.isEmpty(chineseNumStr)) {
            if (LiveUtils.isLiveQuery(queryWords))
               return false;

            openChannel(String.valueOf(BaseUtils.chineseToNumber(chineseNumStr)));
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
         }

         return false;
      } else {
         openChannel(chnum);
         WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
         return true;
      }
   }

   @Override
   public void nextChannel() {
      MyLog.i(tag, "nextChannel Default");
      WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
   }

   @Override
   public void previousChannel() {
      MyLog.i(tag, "preChannel Default");
      WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
   }

   @Override
   public boolean openChannel(String channelNumber) {
      MyLog.i(tag, "openByChannelNumber Default " + channelNumber);
      LiveUtils.checkDefaultInputMethod(context, channelNumber);
      return true;
   }

   private String findChannelNumber(String filePath, String value) {
      if (TextUtils.isEmpty(value) || TextUtils.isEmpty(filePath))
         return null;
      MyLog.d(tag, "get channnel num, raw: " + value);

      boolean valueIsChinese = false;
      String chineseNumStr = BaseUtils.getChineseNumberString(value);
      if (!TextUtils.isEmpty(chineseNumStr)) {
         valueIsChinese = true;
         if (chineseNumStr.length() != value.length())
            value = BaseUtils.formatToArabicNumber(value);
         else
            return null;
      }

      try {
         String fileContent = readFileText(filePath);
         JSONObject liveChannels = new JSONObject(fileContent);
         JSONArray liveChannelDatas = liveChannels.getJSONArray("channels");
         for (int i = 0; i < liveChannelDatas.length(); i++) {
            JSONObject channelData = liveChannelDatas.getJSONObject(i);
            String channelName = channelData.getString("name");
            channelName = WordsUtils.deleteSpecialWord(channelName, "-");
            if (TextUtils.isEmpty(channelName))
               continue;
            if (valueIsChinese)
               channelName = BaseUtils.formatToArabicNumber(channelName);
            if (channelName.toLowerCase().contains(value)) {
               return channelData.getString("num");
            }
         }

      } catch (Exception e) {
      }

      return null;
   }

   private String resolveChannelNumber(String queryWords) {
      if (TextUtils.isEmpty(queryWords)) {
         return null;
      }

      String dataFile = dataFileName;
      String dataFilePath = context.getCacheDir().getAbsolutePath()
            + File.separator + dataFile;
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u6211\u60f3\u770b");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u6211\u8981\u770b");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u9891\u9053");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u8df3\u8f6c\u5230");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u6253\u5f00");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u5207\u6362\u5230");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u7535\u89c6\u53f0");

      // keep the station character when it is part of a place name
      if (queryWords.contains("\u70df\u53f0")
            || queryWords.contains("\u53f0\u5dde")
            || queryWords.contains("\u53f0\u5c71")
            || queryWords.contains("\u53f0\u5317")
            || queryWords.contains("\u6e2f\u53f0")
            || queryWords.contains("\u4e1c\u53f0")) {
         if (queryWords.contains("\u5e7f\u4e1c")) {
            queryWords = WordsUtils.deleteSpecialWord(queryWords,
                  "\u53f0");
         }
      } else {
         queryWords = WordsUtils.deleteSpecialWord(queryWords,
               "\u53f0");
      }
      queryWords = WordsUtils.replaceSpecialWord(queryWords,
            "\u592e\u89c6",
            "\u4e2d\u592e");
      queryWords = WordsUtils.deleteSpecialWord(queryWords,
            "\u5957");

      if (queryWords.contains("\u4e2d\u592e")) {
         String chineseNumStr = BaseUtils.getChineseNumberString(queryWords);
         if (!TextUtils.isEmpty(chineseNumStr)) {
            queryWords = WordsUtils.replaceSpecialWord(queryWords,
                  "\u4e2d\u592e", "CCTV");
            queryWords = WordsUtils.replaceSpecialWord(queryWords,
                  chineseNumStr, String.valueOf(BaseUtils.chineseToNumber(chineseNumStr)));
         } else
            queryWords = WordsUtils.deleteSpecialWord(queryWords,
                  "\u4e2d\u592e");
      }

      try {
         return findChannelNumber(dataFilePath, queryWords.toLowerCase());
      } catch (Exception ex) {
      }

      return null;
   }

   @Override
   public void setDataInfo(LiveDataInfo dataInfo) {
      this.dataInfo = dataInfo;
      if (this.dataInfo != null)
         this.dataFileName = this.dataInfo.dataFile;
   }

   @Override
   public boolean isSupported() {
      return true;
   }

   @Override
   public void setPackageName(String target) {
      packageName = target;
   }

   private String readFileText(String filePath) {
      String fileContent = "";
      BufferedReader reader = null;
      try {
         FileInputStream fileInputStream = new FileInputStream(filePath);
         InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
         reader = new BufferedReader(inputStreamReader);
         String line = null;
         while ((line = reader.readLine()) != null) {
            fileContent += line;
         }
         reader.close();
         fileInputStream.close();
         inputStreamReader.close();
      } catch (IOException e) {
         MyLog.d(tag, "read live data file error!");
         dataLoaded = false;
         loadConfig(true);
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return fileContent;
   }

   @Override
   public void loadConfig(boolean forceQuery) {
      if (dataLoaded && !forceQuery)
         return;
      try {
         new Thread(new Runnable() {
            public void run() {
               try {
                  Thread.sleep(BaseUtils.getRamValue(5) * 1000);
                  fetchRemoteConfig();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }).start();

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void fetchRemoteConfig() {
      if (!BaseUtils.checkPackageInstalled(context, packageName) || dataInfo == null)
         return;

      long local_conf_version = 0;
      String dataFilePath = context.getCacheDir().getAbsolutePath()
            + File.separator;
      try {
         String dataFile = dataFilePath + dataFileName;
         if (BaseUtils.checkFileIsExist(dataFile)) {
            dataLoaded = true;
            String fileContent = readFileText(dataFile);
            JSONObject liveChannels = new JSONObject(fileContent);
            local_conf_version = liveChannels.getLong("version");
         }

         MyLog.d(tag, "got remote configure version:" + local_conf_version);
      } catch (Exception e1) {
         e1.printStackTrace();
      }

      if (local_conf_version >= dataInfo.dataVersion) {
         MyLog.d(tag, "live data is up to date");
         return;
      }

      try {
         String str = dataInfo.dataUrl;
         URL url = new URL(str);
         URLConnection liveurlConnection = url.openConnection();
         liveurlConnection.setConnectTimeout(10000);
         InputStream in = liveurlConnection.getInputStream();
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
         StringBuilder builder = new StringBuilder();
         String line;
         while ((line = reader.readLine()) != null) {
            builder.append(line + "\n");
         }

         String ret = builder.toString();
         reader.close();
         in.close();
         JSONObject liveChannels = new JSONObject(ret);
         long conf_version = liveChannels.getLong("version");
         String appid = liveChannels.getString("appid");
         if (!appid.equals(packageName)) {
            MyLog.d(tag, "appid not match, ignore update");
            return;
         }

         MyLog.d(tag, "got remote configure version:" + conf_version);
         if (conf_version > local_conf_version) {
            BaseUtils.deleteFile(dataFilePath + dataFileName);
            Thread.sleep(100);
            BaseUtils.writefile(dataFilePath + dataFileName, ret);
            dataLoaded = true;
         }
      } catch (Exception e) {
         MyLog.d(tag, "getRemoteConfUrl error!");
      }
   }

   @Override
   public long getRetryDelay() {
      return 3000;
   }

   @Override
   public void onTopChanged(String top) {
   }
}
