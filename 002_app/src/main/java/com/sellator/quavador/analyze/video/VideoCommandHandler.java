/*
 * Turns recognized voice text into actions on an external video launcher app. Playback, paging,
 * collection, clarity and episode commands go out as package-targeted broadcasts carrying a JSON
 * "params" extra. Category and bare app requests start one of the app's activities, and anything
 * else becomes a search sent as a view intent with a JSON payload in its URI. handleCommand feeds
 * text into parseVoiceCommand, which tries fixed phrases in order and falls back to searchVideo.
 * The target package is chosen once by detectVideoPackage and shared by every sender;
 * setPackageName replaces it, and loadDefaultPackage only yields a saved default equal to it.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ClipboardUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VideoCommandHandler extends VideoController {

    /**
     * Context used for broadcasts, activity starts, package checks, clipboard reads and the cache
     * directory; set once by the constructor.
     */
    private Context context;

    /**
     * Receiver of every broadcast and the fallback launch target; filled by detectVideoPackage and
     * replaceable through setPackageName.
     */
    private String videoPackage = null;

    private String TAG = "DbVideo";

    boolean autoPlay = false;

    long timeout = 1000L;

    /**
     * The package is detected here, before any command arrives, because every send helper targets
     * videoPackage through setPackage.
     */
    public VideoCommandHandler(Context activity) {
        this.context = activity;

        detectVideoPackage();
    }

    /**
     * Broadcasts an episode or item choice on the select action; the number travels as a string,
     * so a parsed 3 is sent as "3" next to the raw spoken input.
     */
    private void sendSelectEvent(String text, int number) {
        JsonObject jsVideoSelect = new JsonObject();
        jsVideoSelect.addProperty("event", "rocky_video_select");
        jsVideoSelect.addProperty("input", text);
        jsVideoSelect.addProperty("number", String.valueOf(number));
        String params = jsVideoSelect.toString();
        Intent intent = new Intent();
        intent.setPackage(videoPackage);
        intent.setAction("com.dangbei.video.select");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playback control event on the control action; the JSON holds only the event
     * name and the spoken text, and delivery is limited to videoPackage.
     */
    private void sendControlEvent(String text, String event) {
        JsonObject jsVideoControl = new JsonObject();
        jsVideoControl.addProperty("event", event);
        jsVideoControl.addProperty("input", text);
        String params = jsVideoControl.toString();
        Intent intent = new Intent();
        intent.setPackage(videoPackage);
        intent.setAction("com.dangbei.video.control");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }

    /**
     * Same shape as sendControlEvent but on the prefer action, used for adding to or removing from
     * the collection list.
     */
    private void sendPreferEvent(String text, String event) {
        JsonObject jsVideoPrefer = new JsonObject();
        jsVideoPrefer.addProperty("event", event);
        jsVideoPrefer.addProperty("input", text);
        String params = jsVideoPrefer.toString();
        Intent intent = new Intent();
        intent.setPackage(videoPackage);
        intent.setAction("com.dangbei.video.prefer");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }


    /**
     * Reads the saved default video package, falling back to AppTypeInfo.DEFAULT_PACKAGE_VIDEO
     * when none is stored, and returns it only when it equals videoPackage and is installed; every
     * other case returns null, which callers treat as "use videoPackage".
     */
    private String loadDefaultPackage() {
        String defaultPackage = new SharedPrefsCtl("com.sellator.quavador.setting").load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(defaultPackage)) {
            return null;
        }
        // A stored default that differs from the detected package is discarded, so the result is
        // either null or exactly videoPackage.
        if (defaultPackage.equals(videoPackage)) {
            if (!BaseUtils.checkPackageInstalled(context, defaultPackage)) {
                return null;
            }
        } else {
            return null;
        }
        return defaultPackage;
    }


    /**
     * Picks the first installed of three launcher packages, in this fixed order of preference.
     */
    private void detectVideoPackage() {
        if (BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.home")) {
            videoPackage = "com.dangbei.mimir.lightos.home";
        } else if (BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.launcher")) {
            videoPackage = "com.dangbei.mimir.lightos.launcher";
        } else if (BaseUtils.checkPackageInstalled(context, "com.dangbei.lightos.lpk.launcher")) {
            videoPackage = "com.dangbei.lightos.lpk.launcher";
        } else {
            // With none installed, the first package is still set, so videoPackage is never null
            // after detection and later equals calls and broadcast targets have a value.
            videoPackage = "com.dangbei.mimir.lightos.home";
        }
    }

    /**
     * Speaks one of two messages through the synthesizer service depending on whether videoPackage
     * is installed; reached when the user asks to download or install the app.
     */
    private void announceNotInstalled() {
        if (BaseUtils.checkPackageInstalled(context, videoPackage)) {
            String message = "亲，该设备已安装当贝视频，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, message);
        } else {
            String message = "抱歉,该设备未找到语音版当贝视频软件";
            WordsUtils.sendAudioTextToSynthesizerService(context, message);
        }
    }

    //解析播放控制、翻页、收藏、清晰度和选集指令，其余按搜索处理
    private boolean parseVoiceCommand(Context context, String question, String text) {
        // Returns false for empty text or a null context so the caller can try other handlers.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // Any mention of the app name is consumed here: download or install wording triggers the
        // spoken status, other wording opens the app. Running first keeps such text out of the
        // search.
        if (text.contains("当贝视频")) {
            if (text.contains("下载") || text.contains("安装")) {
                announceNotInstalled();
            } else {
                openVideo();
            }
            return true;
        }

        // A viewing verb plus a content category asks for a category page; the verbs are stripped
        // first so the length test below measures only what is left, and the stripped text is what
        // later checks see.
        if ((text.contains("我要看") || text.contains("我想看") || text.contains("我要观看") || text.contains("我想观看") || text.contains("打开")) &&
                (text.contains("动画片") || text.contains("电视剧") || text.contains("动漫") || text.contains("纪录片") ||
                        text.contains("少儿") || text.contains("儿童") || text.contains("综艺") || text.contains("电影"))) {
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "打开");

            // Only short remainders take the shortcut, e.g. a verb followed by just a
            // two-character category leaves two characters; longer text such as a title plus
            // category continues into the checks and search below.
            if (text.length() < 4) {
                // Category ids are used only for this package, because launchVideoActivity adds
                // the vodid extra only there; for other packages the text falls through to the
                // phrase checks and the search.
                if (!TextUtils.isEmpty(videoPackage) && videoPackage.equals("com.dangbei.mimir.lightos.home")) {
                    if (text.contains("电视剧")) {
                        openVideoById(2);
                    } else if (text.contains("动画片") || text.contains("动漫")) {
                        openVideoById(457);
                    } else if (text.contains("少儿") || text.contains("儿童")) {
                        openVideoById(5);
                    } else if (text.contains("综艺")) {
                        openVideoById(3);
                    } else {
                        openVideo();
                    }
                    return true;
                }
            }
        }

        // The first matching branch wins, so a phrase that fits several tests takes the earliest;
        // text with a cancel word and full-screen play is not an exact full-screen match and
        // reaches the cancel branch.
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            sendControlEvent(text, "rocky_media_play");
            return true;
        } else if (text.equals("全屏播放")) {
            sendControlEvent(text, "rocky_media_full_screen");
            return true;
        } else if ((text.contains("取消") || text.contains("退出")) && text.contains("全屏播放")) {
            sendControlEvent(text, "rocky_media_cancel_full_screen");
            return true;
        } else if (text.equals("暂停") || text.equals("暂停播放")) {
            sendControlEvent(text, "rocky_media_pause");
            return true;
        } else if (text.contains("下一集") || text.contains("下一个") || text.contains("换一集") || text.contains("换一个")) {
            sendControlEvent(text, "rocky_media_next");
            return true;
        } else if (text.contains("上一集") || text.contains("上一个")) {
            sendControlEvent(text, "rocky_media_prev");
            return true;
        } else if (text.contains("下一页")) {
            // Paging goes through sendPageEvent, which shares the select action with episode
            // choice but carries a page event name instead of a number.
            sendPageEvent(text, "rocky_page_next");
            return true;
        } else if (text.contains("上一页")) {
            sendPageEvent(text, "rocky_page_prev");
            return true;
        } else if (text.contains("第一页")) {
            sendPageEvent(text, "rocky_page_top");
            return true;
        } else if (text.contains("最后一页")) {
            sendPageEvent(text, "rocky_page_bottom");
            return true;
        } else if (text.equals("退出") || text.equals("退出播放") || text.equals("结束播放") || text.equals("停止") || text.equals("停止播放")) {
            sendControlEvent(text, "rocky_media_stop");
            return true;
        } else if (text.equals("重播") || text.equals("重新播放")) {
            sendControlEvent(text, "rocky_media_replay");
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // A direction word together with a time unit is a seek with an explicit amount;
            // seekByVoice's result is returned directly, so an amount that parses to zero ends
            // with false rather than a search.
            return seekByVoice(text);
        } else if (text.equals("快进") || text.equals("快退") || text.equals("倒退") || text.equals("后退") || text.equals("前进") || text.equals("向前")) {
            // A bare direction word gets a default of thirty seconds appended, so "快进" is handled
            // like "快进30秒".
            String property = text;
            property = property + "30秒";
            return seekByVoice(property);
        } else if (text.contains("收藏")) {
            if (text.contains("取消")) {
                sendPreferEvent(text, "rocky_media_remove_collection_list");
            } else {
                sendPreferEvent(text, "rocky_media_add_collection_list");
            }
            return true;
        } else if (text.contains("切换") &&
                (text.contains("高清") || text.contains("流畅") || text.contains("超高清") || text.contains("超清") ||
                        text.contains("720") || text.contains("1080") || text.contains("4k") || text.contains("4K"))) {
            // Clarity changes either by naming a level with a switch verb or by asking to raise,
            // lower or switch clarity; switchClarity derives the level from the same text.
            switchClarity(text);
            return true;
        } else if (text.contains("清晰度") &&
                ((text.contains("降低") || text.contains("提高") || text.contains("切换")))) {
            switchClarity(text);
            return true;
        } else if (text.contains("第") && text.contains("集")) {
            // Selection needs a Chinese number in the text; when none is found the branch returns
            // nothing and control drops to the search below instead of trying the next test.
            String pageString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(pageString)) {
                int number = BaseUtils.chineseToNumber(pageString);
                sendSelectEvent(text, number);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String pageString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(pageString)) {
                int number = BaseUtils.chineseToNumber(pageString);
                sendSelectEvent(text, number);
                return true;
            }
        }
        // Reached when no command phrase matched; the search goes to the saved default when
        // loadDefaultPackage returns one and to videoPackage otherwise, which under its matching
        // rule is the same package either way.
        String defaultPackage = loadDefaultPackage();
        if (TextUtils.isEmpty(defaultPackage)) {
            defaultPackage = this.videoPackage;
        }
        // Viewing, learning and play verbs are removed so the search receives only the subject,
        // e.g. a title spoken after the play verb arrives without the verb.
        String property = text;
        property = WordsUtils.deleteSpecialWord(property, "我要观看");
        property = WordsUtils.deleteSpecialWord(property, "我想观看");
        property = WordsUtils.deleteSpecialWord(property, "我要看");
        property = WordsUtils.deleteSpecialWord(property, "我想看");
        property = WordsUtils.deleteSpecialWord(property, "我要学");
        property = WordsUtils.deleteSpecialWord(property, "我想学");
        property = WordsUtils.deleteSpecialWord(property, "播放");
        return searchVideo(context, defaultPackage, property);
    }

    /**
     * Builds and sends a search request: it collects typed words from the clipboard, pulls a
     * person, year and category out of the question, and sends the rest as the title. Returns true
     * once the activity start succeeds and false when no activity handles it or building fails.
     */
    private boolean searchVideo(Context context, String videoPackageName, String question) {
        String text = "动画片";
        HashMap<String, String> wordsAnalyse = new HashMap<>();
        int waitTime = 1000;
        String strWordsAnalyse = null;
        //等待分词结果写入剪贴板，最多约1秒
        try {
            // Each empty read subtracts 50 from the 1000 budget and sleeps only while budget
            // remains, giving at most 20 reads and 19 sleeps, about 950 ms; a non-empty read
            // sleeps a further 50 ms and stops.
            while (true) {
                strWordsAnalyse = ClipboardUtils.getTextFromClip(this.context, "WordsAnalyse");
                if (!TextUtils.isEmpty(strWordsAnalyse)) {
                    Thread.sleep(50);
                    break;
                }
                waitTime -= 50;
                if (waitTime > 0) {
                    Thread.sleep(50);
                }
                MyLog.d(TAG, "wait." + waitTime);
                if (waitTime <= 0) {
                    break;
                }
            }

            // The clipboard text must be a JSON array of objects with name and type; entries
            // lacking either are skipped, and a parse failure keeps whatever was collected before
            // it.
            if (!TextUtils.isEmpty(strWordsAnalyse)) {
                JSONArray jsonArray = new JSONArray(strWordsAnalyse);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.has("name") || !jsonObject.has("type")) {
                        continue;
                    }
                    String keyType = jsonObject.getString("type");
                    String keyName = jsonObject.getString("name");
                    // Repeated types are joined with a bar, so two person entries A and B give
                    // person -> "A|B".
                    if (wordsAnalyse.containsKey(keyType)) {
                        keyName = wordsAnalyse.get(keyType) + "|" + keyName;
                    }
                    wordsAnalyse.put(keyType, keyName);
                }
            }
        } catch (Exception e) {
            //Ignore
        }


        MyLog.d(TAG, "got words analyse:" + wordsAnalyse.toString());

        String director = "";
        // A person from the word analysis wins; otherwise the longest cached artist name found in
        // the question is used, or null when none matches.
        String person = wordsAnalyse.containsKey("person") ? wordsAnalyse.get("person") : "";
        if (TextUtils.isEmpty(person)) {
            person = findArtistName(question);
        }
        // With a director phrase the person becomes the director and is dropped as an actor;
        // otherwise the acted-by, possessive and bare-name forms are removed in turn so the title
        // does not contain the person.
        if (!TextUtils.isEmpty(person)) {
            if (question.contains("导演的")) {
                director = person;
                text = person + "导演的";
                question = WordsUtils.deleteSpecialWordAndBefore(question, text);
                person = "";
            } else {
                text = person + "演的";
                question = WordsUtils.deleteSpecialWordAndBefore(question, text);
                text = person + "的";
                question = WordsUtils.deleteSpecialWordAndBefore(question, text);
                question = WordsUtils.deleteSpecialWordAndBefore(question, person);
            }
        }
        try {
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(videoPackageName);

            String prodYear = "";
            JsonObject jsonObject = new JsonObject();
            // releaseDate gets the current year for the latest phrase and the year before for the
            // last-year phrase; the phrase is removed so it does not end up in the title.
            if (question.contains("最新的")) {
                prodYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                question = WordsUtils.deleteSpecialWord(question, "最新的");
            } else if (question.contains("去年的")) {
                prodYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
                question = WordsUtils.deleteSpecialWord(question, "去年的");
            }

            // The first category found in this order wins, so a question naming both a series and
            // a movie is sent as a series; text is reused here as the category and stays empty
            // when none matches.
            if (question.contains("电视剧")) {
                text = "电视剧";
            } else if (question.contains("综艺")) {
                text = "综艺";
            } else if (question.contains("纪录片")) {
                text = "纪录片";
            } else if (question.contains("动画片")) {
                text = "动画片";
            } else {
                text = "";
                if (question.contains("电影")) {
                    text = "电影";
                }
            }

            // A title from the word analysis wins; otherwise the question is cut at the category
            // word, and if that leaves nothing the category word alone is deleted instead.
            String mv = wordsAnalyse.containsKey("mv") ? wordsAnalyse.get("mv") : "";
            if (TextUtils.isEmpty(mv)) {
                mv = WordsUtils.deleteSpecialWordAndBefore(question, text);
            }
            if (TextUtils.isEmpty(mv)) {
                mv = WordsUtils.deleteSpecialWord(question, text);
            }
            //没有片名时才按演员搜索
            String artist = TextUtils.isEmpty(mv) ? person : "";
            jsonObject.addProperty("category", text);
            jsonObject.addProperty("title", mv);
            jsonObject.addProperty("participator", artist);
            jsonObject.addProperty("director", director);
            jsonObject.addProperty("releaseDate", prodYear);

            // The search data is nested as dm -> command -> param and then embedded as a string
            // under originalData of the outer event, so the receiver has to decode JSON twice.
            JsonObject jsonParam = new JsonObject();
            jsonParam.add("param", jsonObject);

            JsonObject command = new JsonObject();
            command.addProperty("input", mv);
            command.add("command", jsonParam);

            JsonObject jsDm = new JsonObject();
            jsDm.add("dm", command);
            MyLog.d(TAG, "jsOriginalData: " + jsDm.toString());

            JsonObject jsVideoSearch = new JsonObject();
            jsVideoSearch.addProperty("event", "rocky_video_search");
            jsVideoSearch.addProperty("operator", "QuavaDor");
            jsVideoSearch.addProperty("input", question);
            jsVideoSearch.addProperty("originalData", jsDm.toString());
            String params = jsVideoSearch.toString();
            // The outer JSON goes into the URI query after "params=" as it is, without URL
            // encoding.
            Uri uri = Uri.parse("db_voice://db_launcher/control?" + "params=" + params);
            intent.setData(uri);

            MyLog.d(TAG, "params: " + params);
            // NEW_TASK lets the start work from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            //ignore
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no activity accepts the view intent or building the request throws;
        // parseVoiceCommand then returns false.
        return false;
    }

    /**
     * Starts the video app, falling back to videoPackage when no package is given. For the home
     * package it targets the secondary video activity directly, adding vodid only when positive;
     * other packages use their launcher intent. Any failure, including an unknown package or no
     * launch intent, lands in the catch.
     */
    private void launchVideoActivity(String videoPackageName, boolean announce, int vodid) {
        try {
            if (TextUtils.isEmpty(videoPackageName)) {
                videoPackageName = videoPackage;
            }

            Intent intent = null;
            if (videoPackageName.equals("com.dangbei.mimir.lightos.home")) {
                intent = new Intent();
                intent.setClassName(videoPackageName, "com.dangbei.res.secondary.video.VideoSecondaryActivity");
                if (vodid > 0) {
                    intent.putExtra("vodid", vodid);
                }
            } else {
                PackageManager manager = context.getPackageManager();
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; addFlags below then throws and the catch handles it.
                intent = manager.getLaunchIntentForPackage(videoPackageName);
            }


            // CLEAR_TOP closes activities stacked above an existing instance of the target so it
            // comes to the front; NEW_TASK allows the start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // The apology is spoken only when announce is set and the package is not installed;
            // other launch failures only print a stack trace.
            if (announce) {
                if (!BaseUtils.checkPackageInstalled(context, videoPackageName)) {
                    String message = "抱歉,该设备未找到语音版当贝视频软件";
                    WordsUtils.sendAudioTextToSynthesizerService(context, message);
                }
            }
        }
    }

    /**
     * Opens a category page by id; loadDefaultPackage returns null unless the saved default
     * matches, and launchVideoActivity then uses the detected package.
     */
    private void openVideoById(int vodid) {
        MyLog.d(TAG, "openVideo2");
        String videoPackageName = loadDefaultPackage();
        launchVideoActivity(videoPackageName, true, vodid);
    }

    /**
     * Page events go to the select action like episode choices, carrying the page event name and
     * spoken text but no number.
     */
    private void sendPageEvent(String text, String event) {
        JsonObject jsVideoSelect = new JsonObject();
        jsVideoSelect.addProperty("event", event);
        jsVideoSelect.addProperty("input", text);
        String params = jsVideoSelect.toString();
        Intent intent = new Intent();
        intent.setPackage(videoPackage);
        intent.setAction("com.dangbei.video.select");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);

    }


    /**
     * Returns the longest line of the cache file artistname that appears in text, or null when the
     * file is missing or nothing matches. Lines "AB" and "ABC" with text containing "ABC" give
     * "ABC"; equal lengths keep the earlier line since only strictly longer matches replace it.
     */
    private String findArtistName(String text) {
        String path = this.context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = path + "artistname";
        String result = null;
        int maximumWordLength = 0;
        try {
            List<String> list = FileUtils.readLines(new File(fileName), "UTF-8");
            for (int i = 0; i < list.size(); i++) {
                String word = list.get(i);
                if (!TextUtils.isEmpty(word) && text.contains(word)) {
                    int wordLength = word.length();
                    if (wordLength > maximumWordLength) {
                        maximumWordLength = wordLength;
                        result = word;
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return result;
    }

    /**
     * Converts seconds to hour:minute:second text and sends it as an absolute or relative
     * position. Each part is written as a plain number, with "00" only for a zero part: 3725
     * seconds gives "1:2:5" and 90 seconds gives "00:1:30".
     */
    private void sendSeekEvent(String question, String event, int seekPosition, boolean absolute) {
        int hour = seekPosition / (60 * 60);
        String text = "";
        if (hour > 0) {
            text = text + hour;
        } else {
            text = text + "00";
        }

        text = text + ":";

        hour = (seekPosition % 3600) / 60;
        if (hour > 0) {
            text = text + hour;
        } else {
            text = text + "00";
        }

        text = text + ":";

        hour = (seekPosition % 3600) % 60;
        if (hour > 0) {
            text = text + hour;
        } else {
            text = text + "00";
        }

        // The event name carries the direction; the key name, absolute or relative, tells the
        // receiver how to apply the time.
        JsonObject jsVideoControl = new JsonObject();
        jsVideoControl.addProperty("event", event);
        jsVideoControl.addProperty("input", question);
        if (absolute) {
            jsVideoControl.addProperty("absolute", text);
        } else {
            jsVideoControl.addProperty("relative", text);
        }
        String params = jsVideoControl.toString();
        Intent intent = new Intent();
        intent.setPackage(videoPackage);
        intent.setAction("com.dangbei.video.control");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        this.context.sendBroadcast(intent);
    }

    /**
     * Chooses backward when the text contains the retreat character or "backward", forward
     * otherwise, so words like "前进" stay forward. Sends nothing and returns false when the parsed
     * duration is zero or less.
     */
    private boolean seekByVoice(String text) {
        String event = "rocky_media_forward";
        if (text.contains("退") || text.contains("backward")) {
            event = "rocky_media_backward";
        }
        // The parsed value is cast to int before the zero check.
        int duration = (int) VideoAppUtils.parseDurationSeconds(text);
        if (duration > 0) {
            if (text.contains("到")) {  //含"到"时按绝对时间跳转
                sendSeekEvent(text, event, duration, true);
            } else {
                sendSeekEvent(text, event, duration, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Maps the spoken clarity to a level name and broadcasts it on the control action. Named
     * levels are checked before raise and lower, so text naming a level and asking to raise sends
     * the level; text with no level and no raise word becomes "down".
     */
    private void switchClarity(String text) {
        String level = "";
        // Plain high definition must exclude the super-high phrase, which contains it; without
        // that, a super-high request would be sent as "高清". 720 counts as high definition and 1080
        // is sent as "1080P".
        if ((text.contains("高清") && !text.contains("超高清")) || text.contains("720")) {
            level = "高清";
        } else if (text.contains("流畅")) {
            level = "流畅";
        } else if (text.contains("1080")) {
            level = "1080P";
        } else if (text.contains("超高清") || text.contains("超清")) {
            level = "超清";
        } else if (text.contains("4k") || text.contains("4K")) {
            level = "4K";
        } else if (text.contains("提高")) {
            level = "up";
        } else {
            level = "down";
        }
        if (TextUtils.isEmpty(level)) return;
        JsonObject jsVideoControl = new JsonObject();
        jsVideoControl.addProperty("event", "rocky_media_switch_clarity");
        jsVideoControl.addProperty("input", text);
        jsVideoControl.addProperty("clarity", level);
        String params = jsVideoControl.toString();
        Intent intent = new Intent();
        intent.setPackage(videoPackage);
        intent.setAction("com.dangbei.video.control");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        this.context.sendBroadcast(intent);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean handleCommand(String question, String text) {
        // Passes the stored context to parseVoiceCommand; false means the text was not handled
        // here.
        return parseVoiceCommand(this.context, question, text);
    }

    @Override
    public void setSource(String answer) {
        //ignore
    }

    @Override
    public void setDelay(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public void setActive(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void openVideo() {
        MyLog.d(TAG, "openVideo");
        // Opens the app with launch failures announced.
        launchVideoActivity(loadDefaultPackage(), true, 0);
    }

    @Override
    public void openVideo(boolean autoPlay) {
        MyLog.d(TAG, "openVideo");
        // The flag only decides whether a launch failure is spoken; nothing of it is sent to the
        // app.
        launchVideoActivity(loadDefaultPackage(), autoPlay, 0);
    }

    @Override
    public String getPackageName() {
        // Re-runs detection when the package was cleared, e.g. by setPackageName with null or
        // empty text, so callers always get a package name back.
        if (TextUtils.isEmpty(videoPackage)) {
            detectVideoPackage();
        }
        return videoPackage;
    }

    @Override
    public void setPackageName(String videoPackage) {
        // Replaces the target of every later broadcast and fallback launch, and changes which
        // saved default loadDefaultPackage accepts.
        this.videoPackage = videoPackage;
    }
}
