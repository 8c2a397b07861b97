package app.baike;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Looks a spoken term up in Baidu Baike, in the browser.
 */
public class BaikeController {
	private static String tag = "BaikeController";
	private static BaikeController instance = null;
	private Context context;

	private BaikeController(Context context) {
		this.context = context;
	}

	public static BaikeController getInstance(Context context) {
		if (instance == null) {
			instance = new BaikeController(context);
		}
		return instance;
	}

	public boolean search(String text) {
		text = WordsUtils.deleteSpecialWord(text, "百度百科");
		text = WordsUtils.deleteSpecialWord(text, "百科");
		text = WordsUtils.deleteSpecialWord(text, "搜索");
		text = WordsUtils.deleteSpecialWord(text, "查询");
		text = WordsUtils.deleteSpecialWord(text, "查一下");
		MyLog.d(tag, "baike:" + text);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://baike.baidu.com/item/" + Uri.encode(text.trim())));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			SpeechUtils.sendWebBehavior(context);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
