/*
 * Turns a spoken train-ticket request into a train-search web page opened in the browser.
 * handleTrainQuery looks for train keywords, strips them and filler words, and splits the rest
 * into departure and arrival stations around a direction word. openTrainSearch then escapes them,
 * builds the URL and starts an ACTION_VIEW intent. The singleton keeps the first Context it is
 * given and the latest stripped text.
 */
package app.ticket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class TrainTicketController {
    private static String tag = "TrainTicketController";
    private static TrainTicketController instance = null;

    private String recognizedText;
    private Context context;

    /**
     * Not locked: the first call creates the instance and fixes its Context.
     */
    public static TrainTicketController getInstance(Context context) {
        if (instance == null) {
            instance = new TrainTicketController(context);
        }
        return instance;
    }

    private TrainTicketController(Context context) {
        this.context = context;
    }

    /**
     * src fills the departure-station parameter and dest the arrival one, each escaped by
     * Uri.encode before going into the query. NO_HISTORY keeps the opened page from staying in the
     * history stack once the user leaves it. Returns false only when an exception is thrown, such
     * as no activity handling the URL.
     */
    public boolean openTrainSearch(Context context, String src, String dest) {
        try {
            src = Uri.encode(src, "UTF-8");
            dest = Uri.encode(dest, "UTF-8");
            String url = "http://m.ctrip.com/webapp/train/v2/index?page=list&" +
                    "dstationname=" + src + "&astationname=" + dest;
            Uri uri = Uri.parse(url);
            MyLog.d(tag, "url:" + url);
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            it.setData(uri);
            context.startActivity(it);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false for empty input or when no train keyword appears; otherwise returns whatever
     * openTrainSearch returns.
     */
    public boolean handleTrainQuery(String text) {
        MyLog.d(tag, "raw text:" + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (text.contains("火车票") || text.contains("高铁") || text.contains("动车")
                || text.contains("车票") || text.contains("火车")) {
            recognizedText = text;
            // Removes 的火车票, 火车票, 高铁 (high-speed rail), 动车 (bullet train), 火车, 车票 and 票, along with
            // filler such as 我 and 查询/查找/查看, so that stations and direction words are meant to
            // remain.
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "的火车票");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "火车票");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "高铁");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "动车");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "火车");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "车票");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "票");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "我");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "查询");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "查找");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "查看");
            recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "的");

            try {
                int startIndex;
                String src = "", dest = "";
                // 到 wins over 去, and 从 is used only when neither is present. Example: if the text
                // is now 广州去深圳, 去 is at index 2, so src is 广州 and dest is 深圳.
                if (recognizedText.contains("到")) {
                    startIndex = recognizedText.indexOf("到");
                    // An index of 0 means no origin was spoken, so src stays empty.
                    if (startIndex > 0) {
                        src = recognizedText.substring(0, startIndex);
                        src = WordsUtils.deleteSpecialWord(src, "从");
                    }
                    dest = recognizedText.substring(startIndex + 1);
                } else if (recognizedText.contains("去")) {
                    startIndex = recognizedText.indexOf("去");
                    if (startIndex > 0) {
                        src = recognizedText.substring(0, startIndex);
                        src = WordsUtils.deleteSpecialWord(src, "从");
                    }
                    dest = recognizedText.substring(startIndex + 1);
                } else if (recognizedText.contains("从")) {
                    startIndex = recognizedText.indexOf("从");
                    src = recognizedText.substring(startIndex + 1);
                }
                // Empty stations still produce a URL with blank parameters.
                return openTrainSearch(context, src, dest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
