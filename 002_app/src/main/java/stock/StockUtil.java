/*
 * Looks up a stock code by name in a cached text file and fetches a live quote over HTTP into one
 * shared StockInfo. fetchQuoteByName first calls lookupCachedCode, whose line parsing sets
 * marketPrefix as a side effect, and then calls fetchQuote, which builds the request from that
 * prefix plus the code. Calling fetchQuote directly uses whatever prefix the last lookup left.
 * Each successful fetch overwrites the same StockInfo instance and returns it, so all callers
 * share one object.
 */
package stock;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class StockUtil {

	private StockInfo stockInfo;
	private Context context;
	private static StockUtil instance = null;
	private static String TAG = "StockUtil";
	private StockUtil(Context context){
		this.context = context;
		stockInfo = new StockInfo();
	}

	/**
	 * The first call's context is kept, and later calls return the same instance whatever context
	 * they pass.
	 */
	public static StockUtil getInstance(Context context) {
		if (instance == null) {
			instance = new StockUtil(context);
		}
		return instance;
	}

	/**
	 * A cached line is split on single spaces and needs at least three fields. The second field is
	 * the name and the third the code, so "a Name 600000" gives the name "Name".
	 */
	private String extractStockName(String text) {
		if (TextUtils.isEmpty(text))
			return null;

		String stockName = null;
		try {
			String infos[] = text.split(" ");
			if (infos != null && infos.length >= 3) {
				stockName = infos[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
			stockName = null;
		}
		return stockName;
	}

	private String parseMarketAndCode(String text) {
		if (TextUtils.isEmpty(text))
			return null;

		String stockCode = null;
		stockInfo.marketPrefix = "";
		try {
			// The market prefix comes from keywords anywhere in the line: the Shanghai market name
			// gives "sh", the Shenzhen or growth-board names give "sz", and any other line leaves
			// it empty.
			if (text.contains("上证")) {
				stockInfo.marketPrefix = "sh";
			} else if (text.contains("深证") || text.contains("创业板")) {
				stockInfo.marketPrefix = "sz";
			}
			String infos[] = text.split(" ");
			if (infos != null && infos.length >= 3) {
				stockCode = infos[2];
			}
		} catch (Exception e) {
			e.printStackTrace();
			stockCode = null;
		}
		return stockCode;
	}

	private String formatPrice(String price) {

		if (TextUtils.isEmpty(price)) {
			return "0.00";
		}
		// "#.00" always prints two decimals but no leading zero, so 12.3 becomes "12.30" and 0.5
		// becomes ".50".
		DecimalFormat df = new DecimalFormat("#.00");
		float floatPrice = BaseUtils.parseString2Float(price);
		return df.format(floatPrice);

	}

	private String findStockCode(String path, String word) {
		String result = null;
		if (TextUtils.isEmpty(word) || TextUtils.isEmpty(path)) {
			return result;
		}

		try {
			List<String> lines = FileUtils.readLines(new File(path), "UTF-8");
			String stockCode;
			String stockName;
			String text;
			for (int i = 0; i < lines.size(); i++) {
				text = lines.get(i);
				if (!TextUtils.isEmpty(text)) {
					stockName = extractStockName(text);

					// The status markers are removed longest first, so "S*ST" is handled before
					// its shorter parts "*ST", "ST" and "S".
					stockName = WordsUtils.deleteSpecialWord(stockName, "S*ST");
					stockName = WordsUtils.deleteSpecialWord(stockName, "*ST");
					stockName = WordsUtils.deleteSpecialWord(stockName, "ST");
					stockName = WordsUtils.deleteSpecialWord(stockName, "S");

					word = word.toUpperCase();
					// The filler words for stock, query and view are stripped from the query,
					// leaving the bare keyword that the match below uses.
					String keyword = WordsUtils.deleteSpecialWord(word, "的股票");
					keyword = WordsUtils.deleteSpecialWord(keyword, "股票");
					keyword = WordsUtils.deleteSpecialWord(keyword, "查询");
					keyword = WordsUtils.deleteSpecialWord(keyword, "查看");
					if (TextUtils.isEmpty(keyword)) {
						break;
					}
					// A line matches when the uppercased query contains the cleaned name, or the
					// name contains the keyword. The first matching line that yields a code wins,
					// and no match or any read error returns null.
					if (!TextUtils.isEmpty(stockName)
							&& (word.contains(stockName) || stockName
									.contains(keyword))) {
						stockCode = parseMarketAndCode(text);
						if (!TextUtils.isEmpty(stockCode)) {
							MyLog.d(TAG, "stock:" + stockName + ","
									+ stockCode);
							return stockCode;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 查询本地缓存股票名和代号文件
	 */
	private String lookupCachedCode(String stockName) {
		String result = "";
		if (TextUtils.isEmpty(stockName)) {
			return result;
		}
		String path = context.getCacheDir().getAbsolutePath() + File.separator;
		result = findStockCode(path + "stockInfo", stockName);
		return result;

	}

	public StockInfo fetchQuote(String stockCode) {
		StockInfo result = null;
		if (TextUtils.isEmpty(stockCode)) {
			return result;
		}
		try {
			String url = "http://hq.sinajs.cn/list=" + stockInfo.marketPrefix
					+ stockCode;
			URL quoteUrl = new URL(url);
			HttpURLConnection urlConn = (HttpURLConnection) quoteUrl
					.openConnection();
			urlConn.setUseCaches(false);
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.setReadTimeout(5 * 1000);
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Referer", "http://finance.sina.com.cn/");
			urlConn.setRequestProperty(
					"user-agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");

			// 请求成功才解析返回的数据
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// create BufferReader
				InputStream inputStream = urlConn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, "GBK"));
				String inputLine = null;
				StringBuilder sb = new StringBuilder();
				// 获取html正文
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine + "\n");
				}
				String htmlStr = sb.toString();
				MyLog.d("StockUtil", htmlStr);
				in.close();
				inputStream.close();
				// The quote text is taken between the first and second double quotes and split on
				// commas. For "A,1,2,...,14" (15 fields), the name is index 0, the prices are
				// indexes 1 to 5, volume is 8, turnover is 9, and date, time and seconds are the
				// last three fields, 12 to 14.
				htmlStr = htmlStr.substring(htmlStr.indexOf("\"") + 1);
				htmlStr = htmlStr.substring(0, htmlStr.indexOf("\""));
				MyLog.d("StockUtil", htmlStr);
				String infos[] = htmlStr.split(",");
				int len = infos.length;
				// With fewer than 15 fields, for example an empty quote giving one field, the
				// method returns null and leaves the shared StockInfo as it was.
				if (len < 15) {
					return null;
				}
				MyLog.d(TAG, "get stock success--------------");
				stockInfo.stockCode = stockCode;
				stockInfo.stockName = infos[0];
				stockInfo.openPrice = formatPrice(infos[1]);
				stockInfo.prevClose = formatPrice(infos[2]);
				stockInfo.currentPrice = formatPrice(infos[3]);
				stockInfo.highPrice = formatPrice(infos[4]);
				stockInfo.lowPrice = formatPrice(infos[5]);
				stockInfo.volume = infos[8];
				stockInfo.turnover = infos[9];
				stockInfo.tradeDate = infos[len - 3];
				stockInfo.tradeTime = infos[len - 2];
				stockInfo.tradeSeconds = infos[len - 1];
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;

		} catch (IOException e) {
			e.printStackTrace();
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// A non-OK response skips parsing and returns the shared instance with its earlier values.
		// Any exception during the request returns null.
		return stockInfo;
	}

	public StockInfo fetchQuoteByName(String stockName) {
		StockInfo result = null;
		if (TextUtils.isEmpty(stockName)) {
			return result;
		}
		String stockCode = lookupCachedCode(stockName);
		// lookupCachedCode gives null or an empty string when nothing matches, and either case
		// skips the network call and yields null.
		if (!TextUtils.isEmpty(stockCode)) {
			result = fetchQuote(stockCode);
		}
		return result;
	}

}
