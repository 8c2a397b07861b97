/*
 * Turns recognized voice text into commands for a video app: opening it, playback, paging,
 * seeking, clarity, favorites, episode selection and, when nothing else matches, a content search.
 * The constructor probes installed packages to set packageName, and handleCommand passes text to
 * handleVoiceInput, which tries phrase rules in a fixed order where the first match returns. Most
 * commands are broadcasts limited to packageName that carry a JSON "params" extra. Opening uses an
 * explicit activity launch, and search starts a VIEW activity with the JSON inside a URI. Search
 * also reads word-analysis JSON from the clipboard and an artist list from the cache directory.
 */
package app.video2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

/**
 * State lives in packageName, which every broadcast targets, and in the setter-held fields; every
 * outgoing intent uses the Context given to the constructor.
 */
public class VideoVoiceController extends VideoController {
    private String TAG = "DbVideo";

    private Context context;
    /**
     * Target of all broadcasts and the fallback launch target; set by detectVideoPackage in the
     * constructor, replaceable through setPackageName, and detected again by getPackageName when
     * empty.
     */
    private String packageName = null;

    /**
     * Holds the value passed to setNeedsLaunch.
     */
    boolean enabled = false;

    @Override
    public void setSource(String source) {

    }

    @Override
    public void setDelay(long delay) {
        this.pollInterval = delay;
    }

    /**
     * Value stored by setDelay, 1000 until it is called.
     */
    long pollInterval = 1000;

    @Override
    public void setNeedsLaunch(boolean needsLaunch) {
        this.enabled = needsLaunch;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    /**
     * Detection runs here so packageName names one of the known launcher packages before any
     * command arrives; the Context is kept for preferences, package checks, broadcasts and
     * activity starts.
     */
    public VideoVoiceController(Context context){
        this.context = context;
        detectVideoPackage();
    }

    /**
     * Opens the stored default package if getVideoPackage accepts it, otherwise packageName, with
     * no vod id; a failed launch may speak the not-found message.
     */
    @Override
    public void openVideo() {
        MyLog.d(TAG, "openVideo");
        launchVideoActivity(getVideoPackage(), true, 0);
    }

    /**
     * Same as openVideo, except the caller decides whether a failed launch may speak the not-found
     * message.
     */
    @Override
    public void openVideoChecked(boolean showAlert) {
        MyLog.d(TAG, "openVideo");
        launchVideoActivity(getVideoPackage(), showAlert, 0);
    }

    /**
     * Returns false for empty text or a null context, for a seek phrase whose duration parses to
     * zero, and when the search activity cannot be started; otherwise true.
     */
    @Override
    public boolean handleCommand(String packageName, String text) {
        return handleVoiceInput(context,packageName,text);
    }

    /**
     * Broadcasts an item selection on the select action, with the spoken text and the parsed
     * index, sent as a string in the number field.
     */
    private void sendSelectEvent(String text, int index) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("event", "rocky_video_select");
        jsonParams.addProperty("input", text);
        jsonParams.addProperty("number", String.valueOf(index));
        String params = jsonParams.toString();

        Intent intent = new Intent();
        // Each broadcast is limited to the current packageName, so changing it with setPackageName
        // redirects every event.
        intent.setPackage(packageName);
        intent.setAction("com.dangbei.video.select");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playback command named by the event on the control action; seek and clarity
     * commands use the same action with extra fields.
     */
    private void sendControlEvent(String text, String name) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("event", name);
        jsonParams.addProperty("input", text);
        String params = jsonParams.toString();

        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.dangbei.video.control");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }

    /**
     * Favorites changes go on their own prefer action; the event name chooses add or remove.
     */
    private void sendPreferEvent(String text, String name) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("event", name);
        jsonParams.addProperty("input", text);
        String params = jsonParams.toString();

        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.dangbei.video.prefer");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }


    /**
     * Returns the stored default video package only when it equals the detected packageName and is
     * installed; every other case yields null, so callers fall back to packageName. Example: a
     * stored value equal to packageName but not installed gives null.
     */
    private String getVideoPackage() {
        String packageName;

        packageName = new SharedPrefsCtl("com.sellator.quavador.setting").
                load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(packageName)) return null;

        if (packageName.equals(this.packageName)) {
            if (BaseUtils.checkPackageInstalled(context, packageName)) return packageName;
            return null;
        }

        return null;
    }

    /**
     * Probes three launcher packages in a fixed priority order and keeps the first one installed.
     */
    private void detectVideoPackage(){
        if (BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.home")) {
            packageName = "com.dangbei.mimir.lightos.home";
            return;
        }
        if (BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.launcher")) {
            packageName = "com.dangbei.mimir.lightos.launcher";
            return;
        }
        if (BaseUtils.checkPackageInstalled(context, "com.dangbei.lightos.lpk.launcher")) {
            packageName = "com.dangbei.lightos.lpk.launcher";
            return;
        }
        // Falls back to the first candidate even when none is installed, so this method always
        // leaves packageName non-null.
        packageName = "com.dangbei.mimir.lightos.home";
    }


    /**
     * Speaks one of two fixed messages depending on whether packageName is installed; it starts no
     * download or install itself.
     */
    private void announceInstalled() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装当贝视频，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未找到语音版当贝视频软件");
        }
    }

    /**
     * Rules are tested top to bottom and the first match returns, so their order settles overlaps;
     * text may be trimmed along the way, and later rules see the trimmed form.
     */
    private boolean handleVoiceInput(Context context, String packageName, String text) {
        if (TextUtils.isEmpty(text) || context == null) return false;

        // Any mention of the app's name is handled here: with a download or install word it only
        // reports whether the app is present, otherwise it opens the app.
        if (text.contains("当贝视频")) {
            if (text.contains("下载") || text.contains("安装")) {
                announceInstalled();
            } else {
                openVideo();
            }
            return true;
        }

        // A want-to-watch or open verb together with a category word qualifies for the category
        // shortcut below.
        if ((text.contains("我要看") || text.contains("我想看") ||
                text.contains("我要观看") || text.contains("我想观看") ||
                text.contains("打开")) && (text.contains("动画片") || text.contains("电视剧") ||
                text.contains("动漫") || text.contains("纪录片") ||
                text.contains("少儿") || text.contains("儿童") ||
                text.contains("综艺") || text.contains("电影"))) {
            // The verbs are stripped from text itself, so if the shortcut is not taken, every
            // later rule and the search see the shortened text.
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "打开");

            // The shortcut needs a remainder under four characters, such as a bare two-character
            // category word, and the first launcher package, the only one that receives a vod id;
            // each category word maps to a fixed id, and an unlisted category such as the movie
            // word just opens the app.
            if (text.length() < 4 && !TextUtils.isEmpty(this.packageName) &&
                    this.packageName.equals("com.dangbei.mimir.lightos.home")) {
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

        // Exact matches only, so longer phrases containing the play word fall through to later
        // rules.
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            sendControlEvent(text, "rocky_media_play");

            return true;
        }

        if (text.equals("全屏播放")) {
            sendControlEvent(text, "rocky_media_full_screen");

            return true;
        }

        // A full-screen phrase with a cancel or exit word does not equal the plain full-screen
        // phrase, so it reaches this rule instead of the one above.
        if ((text.contains("取消") || text.contains("退出")) && text.contains("全屏播放")) {
            sendControlEvent(text, "rocky_media_cancel_full_screen");

            return true;
        }

        if (text.equals("暂停") || text.equals("暂停播放")) {
            sendControlEvent(text, "rocky_media_pause");

            return true;
        }

        // Checked before the page rules, so a phrase holding both a next-episode and a next-page
        // word is treated as the episode command.
        if (text.contains("下一集") || text.contains("下一个") || text.contains("换一集") || text.contains("换一个")) {
            sendControlEvent(text, "rocky_media_next");

            return true;
        }

        if (text.contains("上一集") || text.contains("上一个")) {
            sendControlEvent(text, "rocky_media_prev");

            return true;
        }

        // Page commands go through sendPageEvent, which posts on the select action rather than
        // control.
        if (text.contains("下一页")) {
            sendPageEvent(text, "rocky_page_next");

            return true;
        }

        if (text.contains("上一页")) {
            sendPageEvent(text, "rocky_page_prev");

            return true;
        }

        if (text.contains("第一页")) {
            sendPageEvent(text, "rocky_page_top");

            return true;
        }

        if (text.contains("最后一页")) {
            sendPageEvent(text, "rocky_page_bottom");

            return true;
        }

        // Exact matches; the bare exit word stops playback, while exit combined with full screen
        // was already taken by the cancel rule above.
        if (text.equals("退出") || text.equals("退出播放") || text.equals("结束播放") ||
                text.equals("停止") || text.equals("停止播放")) {
            sendControlEvent(text, "rocky_media_stop");

            return true;
        }

        if (text.equals("重播") || text.equals("重新播放")) {
            sendControlEvent(text, "rocky_media_replay");

            return true;
        }

        // A direction word plus a unit word means an explicit amount; the result of seekByVoice is
        // returned directly, so a duration parsing to zero returns false and no search runs.
        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") ||
                text.contains("前进") || text.contains("向前")) &&
                (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            return seekByVoice(text);
        }

        // A bare direction word seeks by a default amount, 30 seconds appended to the text before
        // parsing.
        if (text.equals("快进") || text.equals("快退") || text.equals("倒退") || text.equals("后退") ||
                text.equals("前进") || text.equals("向前")) {
            return seekByVoice(text + "30秒");
        }

        // A cancel word in a favorites phrase selects removal, otherwise addition.
        if (text.contains("收藏")) {
            if (text.contains("取消")) {
                sendPreferEvent(text, "rocky_media_remove_collection_list");
            } else {
                sendPreferEvent(text, "rocky_media_add_collection_list");
            }

            return true;
        }

        // Switch phrases naming a level, and clarity phrases asking to raise, lower or switch,
        // both go to switchClarity.
        if (text.contains("切换") && (text.contains("高清") || text.contains("流畅") || text.contains("超高清") ||
                text.contains("超清") || text.contains("720") || text.contains("1080") ||
                text.contains("4k") || text.contains("4K"))) {
            switchClarity(text);

            return true;
        }

        if (text.contains("清晰度") && (text.contains("降低") || text.contains("提高") || text.contains("切换"))) {
            switchClarity(text);

            return true;
        }

        // Ordinal phrases with an episode or item counter select by number; when no number string
        // is found the text falls through to the search.
        if (text.contains("第") && text.contains("集")) {
            String chineseNumberStringTemp = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumberStringTemp)) {
                sendSelectEvent(text, BaseUtils.chineseToNumber(chineseNumberStringTemp));

                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String chineseNumberStringTemp = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumberStringTemp)) {
                sendSelectEvent(text, BaseUtils.chineseToNumber(chineseNumberStringTemp));

                return true;
            }
        }

        // The search targets the stored default package when getVideoPackage accepts it, else
        // packageName.
        String textTemp = getVideoPackage();
        if (TextUtils.isEmpty(textTemp)) textTemp = this.packageName;

        // Request verbs and the play word are removed so the text left is mostly the content being
        // asked for.
        text = WordsUtils.deleteSpecialWord(text, "我要观看");
        text = WordsUtils.deleteSpecialWord(text, "我想观看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");
        text = WordsUtils.deleteSpecialWord(text, "播放");

        return launchSearch(this.context, textTemp, text);
    }

    /**
     * Builds a search request from the text and any word analysis, then starts an activity in the
     * given package; returns true once startActivity returns and false on any failure.
     */
    private boolean launchSearch(Context context, String packageName, String text) {
        HashMap<String, String> wordsAnalyse = new HashMap<>();
        try {
            // Wait up to one second for the word analysis result on the clipboard
            int waitTime = 1000;
            String wordsAnalyseText;
            // Each pass that finds nothing takes 50 from the budget and sleeps 50 ms while budget
            // remains: 20 passes and 19 sleeps, about 950 ms, before giving up.
            do {
                wordsAnalyseText = ClipboardUtils.getTextFromClip(this.context, "WordsAnalyse");
                if(!TextUtils.isEmpty(wordsAnalyseText)){
                    // A short extra pause once the text is present, before it is parsed.
                    Thread.sleep(50);
                    break;
                }

                waitTime -= 50;
                if (waitTime > 0) Thread.sleep(50);
                MyLog.d(TAG, "wait." + waitTime);
            } while (waitTime > 0);

            // Items with both name and type are grouped by type and repeats are joined with a
            // pipe, e.g. two person items A and B give person=A|B; a parse error keeps whatever
            // was added before it.
            if (!TextUtils.isEmpty(wordsAnalyseText)) {
                JSONArray jsonArray = new JSONArray(wordsAnalyseText);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                    if (itemJsonObject.has("name") && itemJsonObject.has("type")) {
                        String strTemp = itemJsonObject.getString("type");
                        String itemTemp = itemJsonObject.getString("name");
                        if (wordsAnalyse.containsKey(strTemp)) {
                            itemTemp = wordsAnalyse.get(strTemp) + "|" + itemTemp;
                        }
                        wordsAnalyse.put(strTemp, itemTemp);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        MyLog.d(TAG, "got words analyse:" + wordsAnalyse.toString());

        // Stays empty unless no title can be found, in which case the artist name is sent as the
        // participator.
        String participator = "";

        // A person from the analysis wins; the cached artist list is consulted only when it gave
        // none, and may return null.
        String artistName = wordsAnalyse.containsKey("person") ? wordsAnalyse.get("person") : "";
        if (TextUtils.isEmpty(artistName)) artistName = findArtistName(text);
        String director = "";
        if (!TextUtils.isEmpty(artistName)) {
            // With the directed-by marker the name becomes the director and the actor slot is
            // cleared; otherwise the name and its linking words are trimmed from the text, longest
            // form first.
            if (text.contains("导演的")) {
                director = artistName;
                artistName = "";
                text = WordsUtils.deleteSpecialWordAndBefore(text, director + "导演的");
            } else {
                text = WordsUtils.deleteSpecialWordAndBefore(text, artistName + "演的");
                text = WordsUtils.deleteSpecialWordAndBefore(text, artistName + "的");
                text = WordsUtils.deleteSpecialWordAndBefore(text, artistName);
            }
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(packageName);

            JsonObject jsonParams = new JsonObject();
            String category = "动画片";
            String releaseDate = "";
            // Recency words set a releaseDate year string and are removed before the category and
            // title are derived.
            if (text.contains("最新的")) {
                releaseDate = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                text = WordsUtils.deleteSpecialWord(text, "最新的");
            } else if (text.contains("去年的")) {
                releaseDate = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
                text = WordsUtils.deleteSpecialWord(text, "去年的");
            }
            // Checked in this order, so a text with both a series word and a movie word is a
            // series; without a series, variety, documentary or cartoon word, the movie word gives
            // the movie category and anything else an empty one.
            if (text.contains("电视剧")) category = "电视剧";
            else if (text.contains("综艺")) category = "综艺";
            else if (text.contains("纪录片")) category = "纪录片";
            else if (!text.contains("动画片")) {
                category = "电影";
                if (!text.contains("电影")) {
                    category = "";
                }
            }

            // An mv entry from the analysis is preferred as the title; otherwise the title is cut
            // from the text around the category word.
            String title = wordsAnalyse.containsKey("mv") ? wordsAnalyse.get("mv") : "";

            if (TextUtils.isEmpty(title)) title = WordsUtils.deleteSpecialWordAndBefore(text, category);
            if (TextUtils.isEmpty(title)) title = WordsUtils.deleteSpecialWord(text, category);
            // Only an empty title lets the artist name become the participator, so a named actor
            // still reaches the search when no title remains.
            if (TextUtils.isEmpty(title)) participator = artistName;

            jsonParams.addProperty("category", category);
            jsonParams.addProperty("title", title);
            jsonParams.addProperty("participator", participator);
            jsonParams.addProperty("director", director);
            jsonParams.addProperty("releaseDate", releaseDate);
            // The params object is nested as originalData.dm.command.param, with dm.input holding
            // the title.
            JsonObject jsonCommand = new JsonObject();
            jsonCommand.add("param", jsonParams);
            JsonObject jsonDm = new JsonObject();
            jsonDm.addProperty("input", title);
            jsonDm.add("command", jsonCommand);
            JsonObject jsonOriginalData = new JsonObject();
            jsonOriginalData.add("dm", jsonDm);
            MyLog.d(TAG, "jsOriginalData: " + jsonOriginalData.toString());

            // The outer object carries the event name, a fixed operator, the cleaned text, and
            // originalData as a JSON string rather than a nested object.
            JsonObject jsonParamsTemp = new JsonObject();
            jsonParamsTemp.addProperty("event", "rocky_video_search");
            jsonParamsTemp.addProperty("operator", "QuavaDor");
            jsonParamsTemp.addProperty("input", text);
            jsonParamsTemp.addProperty("originalData", jsonOriginalData.toString());
            String params = jsonParamsTemp.toString();

            // The whole JSON string is appended after params= in a custom-scheme URI, which the
            // VIEW intent delivers to the given package.
            Uri uri = Uri.parse("db_voice://db_launcher/control?params=" + params);
            intent.setData(uri);
            MyLog.d(TAG, "params: " + params);

            // NEW_TASK lets startActivity work when the Context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an activity-not-found error, which is ignored without logging, or any
        // other exception, which is printed.
        return false;
    }

    /**
     * Starts the video app: for the first launcher package an explicit secondary activity with an
     * optional vodid, otherwise the package's launch intent. Any exception, including a missing
     * launch intent, lands in the catch; the not-found speech then plays only if showAlert is set
     * and the package is not installed.
     */
    private void launchVideoActivity(String packageName, boolean showAlert, int vodId) {
            // A null or empty package from getVideoPackage falls back to packageName.
            if (TextUtils.isEmpty(packageName)) packageName = this.packageName;

            try {
                Intent intent;
                if (packageName.equals("com.dangbei.mimir.lightos.home")) {
                    intent = new Intent();
                    intent.setClassName(packageName, "com.dangbei.res.secondary.video.VideoSecondaryActivity");
                    // vodid is attached only when positive; openVideo passes 0, so it sends none.
                    if (vodId > 0) intent.putExtra("vodid", vodId);
                } else intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

                // If the activity already runs in the task, CLEAR_TOP removes the activities above
                // it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        if(showAlert) {
            if (!BaseUtils.checkPackageInstalled(context, packageName))
                WordsUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,该设备未找到语音版当贝视频软件");
        }
    }

    /**
     * Opens the app at a given vod id through the same package choice as openVideo, with the alert
     * enabled.
     */
    private void openVideoById(int vodId) {
        MyLog.d(TAG, "openVideo2");

        launchVideoActivity(getVideoPackage(), true, vodId);
    }


    /**
     * Paging broadcast; unlike the playback commands it posts on the select action, with the page
     * event name in params.
     */
    private void sendPageEvent(String text, String action) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("event", action);
        jsonParams.addProperty("input", text);
        String params = jsonParams.toString();

        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.dangbei.video.select");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the longest line of the cached artistname file that occurs in text, or null when the
     * file is missing or unreadable or nothing matches. Example: lines AB and ABC with text
     * containing ABC give ABC; among equal-length matches the earlier line wins.
     */
    private String findArtistName(String text) {
        String artistName = null;

        String globalCacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String artistNamesFileName = globalCacheDir + "artistname";
        int maxNameLength = 0;
        try {
            List<String> lines = FileUtils.readLines(new File(artistNamesFileName), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String name = lines.get(i);
                if (TextUtils.isEmpty(name)) continue;

                if (text.contains(name) && name.length() > maxNameLength) {
                    maxNameLength = name.length();
                    artistName = name;
                }
            }
        } catch (Exception ignored) {
        }

        return artistName;
    }

    /**
     * Formats totalSeconds as hours:minutes:seconds with no zero padding, except that a zero part
     * is written 00, then broadcasts it on the control action. Example: 3725 gives 1:2:5, and 90
     * gives 00:1:30.
     */
    private void sendSeekEvent(String text, String name, int totalSeconds, boolean absolute) {
        String timeStr = "";
        int hours = totalSeconds / 3600;
        if (hours > 0) timeStr = String.valueOf(hours);
        else timeStr = "00";
        timeStr += ":";
        int minutes = (totalSeconds % 3600) / 60;
        if (minutes > 0) timeStr += String.valueOf(minutes);
        else timeStr += "00";
        timeStr += ":";
        int seconds = totalSeconds % 60;
        if (seconds > 0) timeStr += String.valueOf(seconds);
        else timeStr += "00";

        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("event", name);
        jsonParams.addProperty("input", text);
        // absolute is a target position and relative an offset; only one of the two keys is set.
        if (absolute) {
            jsonParams.addProperty("absolute", timeStr);
        } else {
            jsonParams.addProperty("relative", timeStr);
        }
        String params = jsonParams.toString();

        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.dangbei.video.control");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }


    /**
     * The backward character in the text picks the direction, so the back-style direction words
     * seek backward and the others forward; returns false and sends nothing when the parsed
     * duration is not positive.
     */
    private boolean seekByVoice(String text) {
        String action;
        if (text.contains("退") || text.contains("backward")) {
            action = "rocky_media_backward";
        } else {
            action = "rocky_media_forward";
        }

        // The long result from VideoUtils is cast to int before the sign check.
        int totalSeconds = (int) VideoUtils.parseDurationSeconds(text);
        if (totalSeconds > 0) {
            // A to/until word makes the time an absolute position instead of an offset.
            if (text.contains("到")) {
                sendSeekEvent(text, action, totalSeconds, true);
            } else {
                sendSeekEvent(text, action, totalSeconds, false);
            }

            return true;
        }

        return false;
    }

    /**
     * The first matching condition picks the clarity label, so the ultra word, which contains the
     * HD word, skips the first branch and reaches the ultra branch. A text naming no level maps to
     * up when it asks to raise and to down otherwise.
     */
    private void switchClarity(String text) {
        String clarity = "";
        if ((text.contains("高清") && !text.contains("超高清")) || text.contains("720")) {
            clarity = "高清";
        } else if (text.contains("流畅")) {
            clarity = "流畅";
        } else if (text.contains("1080")) {
            clarity = "1080P";
        } else if (text.contains("超高清") || text.contains("超清")) {
            clarity = "超清";
        } else if (text.contains("4k") || text.contains("4K")) {
            clarity = "4K";
        } else if (text.contains("提高")) {
            clarity = "up";
        } else {
            clarity = "down";
        }

        if (TextUtils.isEmpty(clarity)) return;

        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("event", "rocky_media_switch_clarity");
        jsonParams.addProperty("input", text);
        jsonParams.addProperty("clarity", clarity);
        String params = jsonParams.toString();

        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.dangbei.video.control");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        MyLog.d(TAG, "params: " + params);
        context.sendBroadcast(intent);
    }


    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public String getPackageName() {
        // An empty package set through setPackageName is replaced by running detection again.
        if(TextUtils.isEmpty(packageName)) detectVideoPackage();
        // After detection the result is non-null, since detectVideoPackage always assigns a
        // candidate.
        return packageName;
    }
}
