/*
 * Turns recognised speech into commands for a separate live-TV app, and handleVoiceText picks the
 * first matching branch among install, open, next, previous and channel switch. Opening uses the
 * app's launcher intent, while next and previous start a service in that app by explicit package
 * and fixed action. A spoken channel name is reduced by resolveChannelId to a code, looked up by
 * findChannelIdByName in a JSON channel list in the cache directory, and the resulting number goes
 * to LiveUtils.checkDefaultInputMethod. The package name from setPackageName and the Context from
 * the constructor are shared by every intent this class builds.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirdChannelController extends BaseLiveAnalyse {
    private String logTag = "Shenniao";
    private final String cacheFileName = "mk_channel_info";
    /**
     * Default target package; setPackageName replaces it, and sendServiceIntent and
     * openDefaultLive both address whatever value is current.
     */
    private String packageName = "com.system.tcl.gold.bird.tv";
    private Context context;

    /**
     * Reads the file as UTF-8 and joins its lines with no separator, which is enough for the
     * single JSON document findChannelIdByName parses. On an IOException the text read so far is
     * returned, possibly empty or partial; any other Throwable is rethrown after the reader is
     * closed.
     */
    private String readFileText(String path) {
        String text = "";
        BufferedReader reader = null;
        try {
            FileInputStream stream = new FileInputStream(path);
            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
            reader = new BufferedReader(streamReader);
            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                text = text + line;
            }
            reader.close();
            stream.close();
            streamReader.close();
        } catch(IOException e) {
            e.printStackTrace();
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            return text;
        } catch(Throwable t) {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            throw t;
        }

        return text;
    }

    /**
     * From API 26 the service is started with startForegroundService, otherwise with startService.
     * Returns true only when the start call did not throw; it says nothing about whether the
     * service exists or acted.
     */
    private boolean sendServiceIntent(Context context, String action, Bundle bundle) {
        boolean success = false;
        try {
            Intent intent = new Intent();
            intent.setPackage(this.packageName);
            intent.setAction(action);
            intent.putExtras(bundle);
            if(Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
                success = true;
            } else {
                context.startService(intent);
                success = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The cached JSON is an array of groups, each with a channels array of objects holding
     * channelName and channelNum; the number of the first entry whose cleaned name contains the
     * lowercased query is returned as a string. Empty inputs give null.
     */
    private String findChannelIdByName(String cachePath, String channelName) {
        if(TextUtils.isEmpty(channelName) == true) {
        } else if(TextUtils.isEmpty(cachePath) == true) {
        } else {
            MyLog.d(this.logTag, "get channnel id, raw: " + channelName);
            String chineseNumber = BaseUtils.getChineseNumberString(channelName);
            boolean hasNumber = false;
            if(TextUtils.isEmpty(chineseNumber) != true) {
                // A name made only of Chinese numerals has no text to match, so null is returned
                // and handleVoiceText falls back to the numeral as a channel number.
                if(chineseNumber.length() == channelName.length()) {
                    return null;
                }

                // With numerals present, both the query and each candidate go through
                // formatToArabicNumber, so both sides use the same digit form.
                channelName = BaseUtils.formatToArabicNumber(channelName);
                hasNumber = true;
            }

            try {
                String json = this.readFileText(cachePath);
                JSONArray jsonArray = new JSONArray(json);
                for(int i = 0; i < jsonArray.length(); ++i) {
                    JSONArray channels = null;
                    try {
                        channels = jsonArray.getJSONObject(i).getJSONArray("channels");
                        for(int j = 0; j < channels.length(); ++j) {
                            JSONObject jsonItem = channels.getJSONObject(j);
                            String rawName = jsonItem.getString("channelName");
                            // Hyphens are removed and the candidate is lowercased before the
                            // contains test, so it compares against the already lowercased query.
                            String cleanChannelName = WordsUtils.deleteSpecialWord(rawName, "-");
                            if(TextUtils.isEmpty(cleanChannelName) != true) {
                                if(hasNumber) {
                                    cleanChannelName = BaseUtils.formatToArabicNumber(cleanChannelName);
                                }

                                // Entries are tried in file order, and a short query can match an
                                // earlier, longer name.
                                if(cleanChannelName.toLowerCase().contains(channelName)) {
                                    return String.valueOf(jsonItem.getInt("channelNum"));
                                }
                            }
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception e) {
            }
        }

        return null;
    }

    @Override public long getTimeout() {
        return 3000;
    }

    @Override public void setAutoSwitch(boolean active) {
    }

    @Override public boolean isAvailable() {
        return true;
    }

    /**
     * Branch order decides meaning: empty text, then the install phrase, the watch-live command,
     * next, previous, and only then a channel name or number. Each matched branch returns true;
     * false means no branch applied.
     */
    @Override public boolean handleVoiceText(String view, String speech) {
        boolean handled;
        MyLog.d(this.logTag, "top:" + view + ", " + speech);
        if(TextUtils.isEmpty(speech) == true) {
            handled = false;
        } else if(speech.contains("神鸟电视") && (speech.contains("下载") || speech.contains("安装"))) {
            this.logInstallOpenLive();
            handled = true;
        } else if(LiveUtils.isWatchLiveCommand(speech) == true) {
            this.openDefaultLive();
            handled = true;
        } else if(speech.contains("下一个") || speech.contains("下一台") || speech.contains("后一个") || speech.contains("后一台")) {
            this.nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
            handled = true;
        } else if(!speech.contains("上一个") && !speech.contains("上一台") && !speech.contains("前一个")) {
            if(speech.contains("前一台")) {
                this.preChannel();
                WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                handled = true;
            } else {
                String channelId = this.resolveChannelId(speech);
                MyLog.d(this.logTag, "got :" + channelId);
                // With no cached match, a Chinese numeral in the speech becomes the channel number
                // unless LiveUtils.isInfoQuery marks the phrase as a question.
                if(TextUtils.isEmpty(channelId)) {
                    String chineseNumber = BaseUtils.getChineseNumberString(speech);
                    if(TextUtils.isEmpty(chineseNumber) == true) {
                        handled = false;
                    } else if(LiveUtils.isInfoQuery(speech)) {
                        handled = false;
                    } else {
                        channelId = String.valueOf(BaseUtils.chineseToNumber(chineseNumber));
                        LiveUtils.checkDefaultInputMethod(this.context, channelId);
                        WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                        return true;
                    }
                } else {
                    LiveUtils.checkDefaultInputMethod(this.context, channelId);
                    WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                    return true;
                }
            }
        } else {
            this.preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
            handled = true;
        }

        return handled;
    }

    /**
     * If the package has no launchable activity, getLaunchIntentForPackage returns null, addFlags
     * throws, and the empty catch leaves the request unanswered.
     */
    @Override public void openDefaultLive() {
        MyLog.i(this.logTag, "openLive Default");
        try {
            if(TextUtils.isEmpty(this.packageName) == true) {
            } else {
                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.packageName);
                launchIntent.addFlags(0x14000000);
                this.context.startActivity(launchIntent);
            }
        } catch(Exception e) {
        }
    }

    @Override public void onChannelChanged(String payload) {
    }

    @Override public void updateLiveData(LiveDataInfo info) {
    }

    public BirdChannelController(Context context) {
        super();
        this.context = context;
    }

    @Override public void setPackageName(String name) {
        this.packageName = name;
    }

    /**
     * The action strings here are fixed and do not follow setPackageName, although the intent's
     * target package does.
     */
    public void nextChannel() {
        MyLog.i(this.logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVoice");
            this.sendServiceIntent(this.context, "com.qy.kktv.action.CALL_CHANNEL_NEXT", bundle);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(this.logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVoice");
            this.sendServiceIntent(this.context, "com.qy.kktv.action.CALL_CHANNEL_PRE", bundle);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void logInstallOpenLive() {
        MyLog.i(this.logTag, "install openLive");
    }

    /**
     * Strips request words, keeps 台 only inside listed place names, maps 央视 or 中央 plus a numeral
     * to CCTV with an Arabic number, then applies LiveUtils.toChannelCode before the cache lookup.
     * For 我想看中央一套 this gives 中央一套, then 中央一 after 套 is dropped, and CCTV1 if the extracted numeral
     * 一 converts to 1. The lookup's channel number replaces the code, so null means no match.
     */
    private String resolveChannelId(String input) {
        String result;
        if(TextUtils.isEmpty(input) == true) {
            result = null;
        } else {
            String cacheFileName = this.context.getCacheDir().getAbsolutePath() + File.separator + "mk_channel_info";
            String text = WordsUtils.deleteSpecialWord(input, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "频道");
            text = WordsUtils.deleteSpecialWord(text, "跳转到");
            text = WordsUtils.deleteSpecialWord(text, "打开");
            text = WordsUtils.deleteSpecialWord(text, "切换到");
            text = WordsUtils.deleteSpecialWord(text, "电视台");
            // Keep "台" when it is part of a place name
            if(!text.contains("烟台") && !text.contains("台州") && !text.contains("台山")
                    && !text.contains("台北") && !text.contains("港台") && !text.contains("东台")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            } else if(text.contains("广东")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            }

            // 央视 becomes 中央 and 套 is dropped, so 央视三套 and 中央三 reach the next step as the same
            // text.
            text = WordsUtils.deleteSpecialWord(WordsUtils.replaceSpecialWord(text, "央视", "中央"), "套");
            if(text.contains("中央")) {
                String chineseNumber = BaseUtils.getChineseNumberString(text);
                if(TextUtils.isEmpty(chineseNumber) == true) {
                    // 中央 with no numeral is dropped, so any remaining words are matched on their
                    // own.
                    text = WordsUtils.deleteSpecialWord(text, "中央");
                } else {
                    text = WordsUtils.replaceSpecialWord(WordsUtils.replaceSpecialWord(text, "中央", "CCTV"), chineseNumber, String.valueOf(BaseUtils.chineseToNumber(chineseNumber)));
                }
            }

            result = LiveUtils.toChannelCode(text);
            try {
                String channelId = this.findChannelIdByName(cacheFileName, result.toLowerCase());
                result = channelId;
            } catch(Exception e) {
                result = null;
            }
        }

        return result;
    }
}
