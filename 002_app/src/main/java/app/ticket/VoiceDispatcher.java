/*
 * Routes recognized speech text to one handler by keyword: encyclopedia lookup, a stock query
 * service, opening a fixed start page, train or flight ticket search, and otherwise a web search.
 * dispatch tests the keyword groups in a fixed order and the first match wins, so text matching
 * several groups goes to the earliest. Page-opening actions launch ACTION_VIEW intents and then
 * report web behavior through SpeechUtils.
 */
package app.ticket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.baike.BaikeController;
import com.sellator.quavador.analyze.stock.StockService;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

public class VoiceDispatcher {
	private Context context;
	private static VoiceDispatcher instance = null;
	private static String tag = "WebService";

	/**
	 * Not locked: the first call creates the instance, and only its Context is kept.
	 */
	public static VoiceDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new VoiceDispatcher(context);
		}
		return instance;
	}

	private VoiceDispatcher(Context context) {
		this.context = context;
	}

	/**
	 * Removes command words such as 上网, 百度, 搜索 and 查询, then lowercases the text so the phrase web
	 * search matches regardless of case. The result passes through deleteSpecialWordAndBefore and
	 * is appended unchanged to the search URL. A failure to start the activity is swallowed, so
	 * callers still report success.
	 */
	private void searchBaidu(Context context, String text) {
		text = WordsUtils.deleteSpecialWord(text, "上网");
		text = WordsUtils.deleteSpecialWord(text, "网上");
		text = WordsUtils.deleteSpecialWord(text, "百度");
		text = WordsUtils.deleteSpecialWord(text, "搜索");
		text = WordsUtils.deleteSpecialWord(text, "查询");
		text = WordsUtils.deleteSpecialWord(text, "查找");
		text = text.toLowerCase();
		text = WordsUtils.deleteSpecialWordAndBefore(text, "web search");
		try {
			String urlStr = "https://www.baidu.com.cn/s?wd=" + text + "&cl=3";
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Uri url = Uri.parse(urlStr);
			intent.setData(url);
			context.startActivity(intent);
			SpeechUtils.sendWebBehavior(this.context);
		} catch (Exception e) {
		}
	}

	/**
	 * Static: starts StockService with the raw text under the extra key asr.stock.query, without
	 * going through the singleton.
	 */
	public static void queryStock(Context context, String text) {
		Intent intent = new Intent(context, StockService.class);
		Bundle bundle = new Bundle();
		bundle.putString("asr.stock.query", text);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intent);
	}

	/**
	 * Returns false only when starting the activity throws; the web-behavior report uses the
	 * stored context rather than the argument.
	 */
	public boolean openBaidu(Context context) {
		try {
			String baidu = "https://www.baidu.com/";
			Uri uri = Uri.parse(baidu);
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.setData(uri);
			context.startActivity(it);
			SpeechUtils.sendWebBehavior(this.context);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns false only for empty text. Every other path returns true, even when openBaidu or a
	 * ticket handler fails, because their results are ignored.
	 */
	public boolean dispatch(String parseAsrText) {
		MyLog.d(tag, "parseAsrText:" + parseAsrText);
		if (TextUtils.isEmpty(parseAsrText)) {
			return false;
		}

		// 百科 (encyclopedia) is tested first, so a stock question containing it still goes to
		// BaikeController.
		if (parseAsrText.contains("百科")) {
			BaikeController.getInstance(context).search(parseAsrText);
			return true;
		} else if (parseAsrText.contains("股票") || parseAsrText.contains("股价")
				|| parseAsrText.contains("上证指数")
				|| parseAsrText.contains("深证成指")
				|| parseAsrText.contains("深证指数")
				|| parseAsrText.contains("创业板指数")) {
			VoiceDispatcher.queryStock(context, parseAsrText);
			return true;
		} else if (parseAsrText.contains("打开浏览器")
				|| parseAsrText.contains("我要上网")
				|| parseAsrText.contains("我想上网")
				|| (parseAsrText.contains("open") && parseAsrText
						.contains("browser"))
				|| (parseAsrText.contains("开") && parseAsrText
						.contains("浏览器"))
				|| parseAsrText.contains("web browser")
				|| parseAsrText.contains("打开百度")
				|| parseAsrText.contains("浏览百度")) {
			openBaidu(context);
		} else if ((parseAsrText.contains("上网")
				|| parseAsrText.contains("网上")
				|| parseAsrText.contains("网络")
				|| parseAsrText.contains("百度")
				|| parseAsrText.contains("google") 
				|| parseAsrText.contains("谷歌"))
				&& (parseAsrText.contains("搜索")
						|| parseAsrText.contains("查询") 
						|| parseAsrText
						.contains("查找"))) {
			// Example: 百度搜索天气 holds 百度 and 搜索, so it lands here before the startsWith test below,
			// while 百度天气 has no search verb and falls to that test instead. Both end in
			// searchBaidu.
			return searchWeb(parseAsrText);
		} else if (parseAsrText.startsWith("百度")) {
			searchBaidu(context, parseAsrText);
			return true;
		} else if (parseAsrText.contains("火车票")
				|| parseAsrText.contains("高铁") 
				|| parseAsrText.contains("动车") 
				|| parseAsrText.contains("的车票") 
				|| parseAsrText.contains("的火车")) {
			// The train test comes before the flight test and uses narrower phrases than
			// handleTrainQuery's own, so text whose only train word is a bare 火车 ends in a web
			// search instead.
			TrainTicketController.getInstance(context)
					.handleTrainQuery(parseAsrText);
		} else if (parseAsrText.contains("飞机票") 
				|| parseAsrText.contains("航班") 
				|| parseAsrText.contains("的飞机")) {
			AirTicketController.getInstance(context).handleFlightQuery(
					parseAsrText);
		} else {
			// Anything unmatched becomes a plain web search.
			return searchWeb(parseAsrText);
		}
		return true;
	}

	/**
	 * Always returns true, even if the browser could not be started.
	 */
	public boolean searchWeb(String text) {
		searchBaidu(context, text);
		return true;
	}
}
