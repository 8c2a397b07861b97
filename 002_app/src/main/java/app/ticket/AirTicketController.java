/*
 * Turns a spoken flight request into a flight-list web page opened in the browser.
 * handleFlightQuery checks for flight keywords, strips filler words and splits what remains into
 * origin and destination around a direction word. It then passes both to openFlightSearch, which
 * builds the query URL and fires an ACTION_VIEW intent. The stripped text is kept in a field
 * between calls.
 */
package app.ticket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class AirTicketController {
	private static String tag = "AirTicketController";
	private static AirTicketController instance = null;
	
	private String recognizedText;
	private Context context;

	/**
	 * Not locked: the first call creates the instance and fixes its Context for good.
	 */
	public static AirTicketController getInstance(Context context) {
		if (instance == null) {
			instance = new AirTicketController(context);
		}
		return instance;
	}

	private AirTicketController(Context context) {
		this.context = context;
	}
	
    /**
     * The city names are concatenated into the query string as given, and the other parameters are
     * left empty. Returns false only when building or starting the intent throws, for example when
     * no activity can handle the URL.
     */
    public boolean openFlightSearch(Context context, String src, String dest) {
        try {
            String url = "http://touch.qunar.com/h5/flight/flightlist?startCity=" + src + "&startCode=" + "&destCity=" +
                    dest + "&destCode=" + "&startDate=" + "&backDate=" + "&flightType=";
            Uri uri = Uri.parse(url);
            MyLog.d(tag, "url:" + url);
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.setData(uri);
            context.startActivity(it);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns false for empty text or text without a flight keyword; otherwise returns the result
     * of openFlightSearch.
     */
    public boolean handleFlightQuery(String text) {
    	MyLog.d(tag, "raw text:" + text);
    	if (TextUtils.isEmpty(text)) {
    		return false;
    	}
    	
    	if (text.contains("飞机票") || text.contains("航班") || text.contains("飞机")) {
    		recognizedText = text;
    		// Strips the ticket words plus filler such as 我 (I), 查询/查找/查看 (query, find, look up)
    		// and 的, so that place names and direction words are meant to remain.
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "的飞机票");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "飞机票");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "飞机");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "航班");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "票");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "我");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "查询");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "查找");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "查看");
    		recognizedText = WordsUtils.deleteSpecialWord(recognizedText, "的");
    		
    		try {
        		int startIndex;
        		String src = "", dest = "";
        		// 到 (to) is checked before 去 (go to), and 从 (from) only when neither appears.
        		// Example: if the stripped text is 从北京到上海, 到 sits at index 3. src becomes 从北京,
        		// then 北京 once 从 is removed, and dest is 上海.
        		if (recognizedText.contains("到")) {
        			startIndex = recognizedText.indexOf("到");
        			// A direction word at index 0 leaves src empty, so only a destination is
        			// searched.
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
            	// Origin, destination or both may still be empty strings here, and the page is
            	// opened anyway.
            	return openFlightSearch(context, src, dest);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return false;
    }
}
