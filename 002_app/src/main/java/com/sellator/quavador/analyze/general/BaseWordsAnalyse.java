/*
 * Sends text to a remote word-analysis service on a background thread and gathers the returned
 * name/type pairs into a static map keyed by type, which callers read later. doAnalyse checks
 * lastRawText and isTaskRunning under the class lock, then starts a thread that runs analyzeText.
 * analyzeText clears the map, posts the text through queryRemote and requestAnalyse, and fills the
 * map from the reply. getWords and getWordsMap wait on isTaskRunning through waitWhileRunning
 * before reading, so they belong after doAnalyse, and reset clears the map and flags a running
 * task to drop its result. All of this state is static, so every instance shares it.
 */
package com.sellator.quavador.analyze.general;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ClipboardUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWordsAnalyse {
    private static String logTag = "WordsAnalyseUtil";
    public static final String MOVIE = "mv";
    public static final String PERSON = "person";

    /**
     * Maps a type to its names joined by "|". getWordsMap returns this same object to callers.
     */
    private static volatile HashMap wordsMap;
    /**
     * The last text accepted for analysis; any new text that is a substring of it is skipped.
     */
    private static volatile String lastRawText;
    /**
     * Set when doAnalyse accepts a text and cleared only when its worker thread finishes the
     * analysis.
     */
    private static volatile boolean isTaskRunning;
    /**
     * Set by reset and cleared when a new task is accepted; the worker checks it after analysing.
     */
    private static volatile boolean isReset;
    private static volatile boolean isAnalyseFinished;

    private String softUuid;
    private Context context;

    public String mChannelId;

    /**
     * Each construction replaces the shared map and clears the shared flags, which affects every
     * existing instance.
     */
    public BaseWordsAnalyse(Context context) {
        this.context = context;
        this.softUuid = BaseUtils.getSoftUUID(context);
        this.mChannelId = BaseUtils.getChannelID(this.context);
        wordsMap = new HashMap<>();
        this.lastRawText = null;
        this.isTaskRunning = false;
        this.isReset = false;
        this.isAnalyseFinished = false;
    }

    /**
     * Returns the response body, or null after a timeout, an HTTP error surfacing as
     * FileNotFoundException, or any other failure; it never throws.
     */
    private String queryRemote(String text) {
        try {
            String strAnalyseUrlAddress = "http://unit.words-analyse.example/words/analyse/query/1.0";
            String result = requestAnalyse(strAnalyseUrlAddress, text);
            MyLog.d(logTag, "analyse Result:" + result);
            return result;
        } catch (SocketTimeoutException e) {
            MyLog.e(logTag, "timeout");
        } catch (FileNotFoundException e) {
            MyLog.e(logTag, "remote server error!");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts a UTF-8 JSON body with query, uuid, type "tv" and channelId, with 5 s connect and read
     * timeouts, and returns the whole reply.
     */
    private String requestAnalyse(String strUrl, String text) throws IOException, JSONException {
        URL url = new URL(strUrl);
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
        httpCon.setRequestMethod("POST");
        httpCon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        httpCon.setRequestProperty("Connection", "Keep-Alive");
        httpCon.setConnectTimeout(5000);
        httpCon.setReadTimeout(5000);
        httpCon.setUseCaches(false);
        httpCon.setDoOutput(true);
        httpCon.setDoInput(true);

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("query", text);
        jsonBody.put("uuid", softUuid);
        jsonBody.put("type", "tv");
        jsonBody.put("channelId", mChannelId);

        DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());
        out.write(jsonBody.toString().getBytes("UTF-8"));
        out.flush();
        out.close();
        httpCon.connect();

        // For an error status getInputStream throws (FileNotFoundException for 404), which
        // queryRemote catches.
        BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
        String line;
        String result = "";
        // Lines are joined with no separator, so a multi-line JSON reply still parses as one
        // string.
        while ((line = in.readLine()) != null) {
            result += line;
        }
        in.close();

        return result;
    }

    /**
     * Polls every 50 ms while a task runs and returns false once the budget is used up; with
     * millis 120 it sleeps at 70 and 20 left, then returns false at -30, after about 100 ms.
     * Callers here ignore the result, so they read the map either way.
     */
    private boolean waitWhileRunning(long millis) {
        try {
            while (isTaskRunning) {
                int interval = 50;
                millis -= interval;
                if (millis > 0) {
                    Thread.sleep(interval);
                } else {
                    return false;
                }
            }
            // Even when no task was running, the method still pauses 50 ms before returning true.
            Thread.sleep(50);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void analyzeText(final String text) {
        MyLog.d(logTag, "doAnalyse++");
        synchronized (BaseWordsAnalyse.class) {
            // Clearing first means an empty text, a failed request or a nonzero code leaves an
            // empty map rather than the previous results.
            wordsMap.clear();
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        String result = queryRemote(text);
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                // A missing "code" throws JSONException, which the outer catch swallows.
                int code = json.getInt("code");
                if (code != 0) {
                    return;
                }

                try {
                    if (json.has("result")) {
                        JSONArray jsonResult = json.getJSONArray("result");
                        if (jsonResult != null) {
                            for (int i = 0; i < jsonResult.length(); i++) {
                                JSONObject jsonItem = jsonResult.getJSONObject(i);
                                if (jsonItem.has("name") && jsonItem.has("type")) {
                                    String type = jsonItem.getString("type");
                                    String name = jsonItem.getString("name");
                                    synchronized (BaseWordsAnalyse.class) {
                                        // Repeated types are appended: items (mv, A) then (mv, B)
                                        // leave "mv" mapped to "A|B".
                                        if (wordsMap.containsKey(type)) {
                                            String otherNames = (String)wordsMap.get(type);
                                            name = otherNames + "|" +name;
                                        }
                                        wordsMap.put(type, name);
                                    }
                                }
                            }

                            // The raw result array is copied to the clipboard only when the reply
                            // carries a "result" array.
                            ClipboardUtils.putTextIntoClip(context, "WordsAnalyse", jsonResult.toString());
                        }
                    }
                } catch (JSONException e) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores empty text, text contained in the last accepted text (after "abc", "b" is skipped)
     * and any call while a task runs.
     */
    public void doAnalyse(final String rawText) {
        if (TextUtils.isEmpty(rawText)) {
            return;
        }

        synchronized (BaseWordsAnalyse.class) {
            if (!TextUtils.isEmpty(lastRawText)
                    && lastRawText.contains(rawText)) {
                MyLog.d(logTag, "this raw text has been analyzed, " + rawText);
                return;
            }

            if (isTaskRunning) {
                MyLog.e(logTag, "last task no finish!");
                return;
            }

            // Set inside the lock, so a concurrent caller sees isTaskRunning before the thread
            // starts.
            lastRawText = rawText;
            isTaskRunning = true;
            isReset = false;
        }
        try {
            new Thread (new Runnable() {
                @Override
                public void run() {
                    // Gives the worker thread a message queue; Looper.loop at the end then blocks
                    // this thread processing it.
                    Looper.prepare();

                    MyLog.d(logTag, "doAnalyseTask++");
                    try {
                        analyzeText(rawText);
                        isAnalyseFinished = true;
                        synchronized (BaseWordsAnalyse.class) {
                            // A reset during the request discards the results that have just been
                            // stored.
                            if (isReset)
                                wordsMap.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared after the reset check, so waiters in waitWhileRunning read the map
                    // in its final state.
                    isTaskRunning = false;
                    MyLog.d(logTag, "doAnalyseTask--");

                    Looper.loop();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getWords(String type) {
        // Waits up to 5000 ms for a running task.
        return getWords(type, 5000);
    }

    public HashMap<String, String> getWordsMap(long timeout) {
        MyLog.d(logTag, "getWordsMap++, wait timeout " + timeout);
        waitWhileRunning(timeout);
        return wordsMap;
    }

    public boolean isFinished() {
        return !isTaskRunning;
    }

    public void reset() {
        synchronized (BaseWordsAnalyse.class) {
            this.isReset = true;
            // An empty lastRawText passes the isEmpty check in doAnalyse, so the next text is
            // never skipped as already analysed.
            this.lastRawText = "";
            wordsMap.clear();
        }
    }

    /**
     * Waits up to timeout, then returns the "|"-joined names for type, or null if none. After a
     * timeout, the map may still be empty from the new task's clear.
     */
    public String getWords(String type, long timeout) {
        MyLog.d(logTag, "getWords, type:" + type + ", wait " + timeout);
        waitWhileRunning(timeout);

        String value = null;
        synchronized (BaseWordsAnalyse.class) {
            if (wordsMap.containsKey(type)) {
                value = (String)wordsMap.get(type);
            }
        }

        return value;
    }
}
