/*
 * Sends a chat prompt as a JSON POST to a remote chat service and turns the reply into text. chat
 * checks the input, requestChat builds the JSON body and URL, and postJson does the HTTP exchange.
 * postJson either streams each response line to a Handler as message 100 or joins the lines into
 * one string, which chat then parses for a "say" or "result" field. One shared instance holds the
 * user, customer and channel ids read at construction, and reset sets a flag that postJson checks
 * between lines so a streaming reply can be stopped early.
 */
package app.chat.history;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class InteractChatClient {
	private Context context;
	private static String TAG = "InteractUtil";
	private static InteractChatClient instance;
	private String softUuid;
	private String customerId;
	private String channelId;
	private boolean cancelled = false;
	private HttpURLConnection connection = null;
	private static String accessToken = null;

	private InteractChatClient(Context context) {
		this.context = context;

		softUuid = CustomerController.getInstance(context).getSoftUUID();
		channelId = BaseUtils.getChannelID(this.context);
		customerId = CustomerController.getInstance(context).getCustomerId();
	}

	/**
	 * Creates the shared instance on first use; later calls ignore their context and return that
	 * first instance, so the ids are read only once.
	 */
	public static InteractChatClient getInstance(Context context) {
		if (instance == null) {
			instance = new InteractChatClient(context);
		}
		return instance;
	}

	private String generateRequestId() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return softUuid + format.format(new Date());
	}

	/**
	 * With a null handler it returns the whole body joined into one string without line breaks.
	 * With a handler each line goes out as its own message, and the return is "ok" if at least one
	 * line arrived, or "" otherwise. Errors while connecting or writing propagate to the caller.
	 */
	private String postJson(String url, String json, Handler handler) throws IOException {
		String result = "";

		URL url1 = new URL(url);
		connection = (HttpURLConnection) url1.openConnection();
		connection.setRequestMethod("POST");                     // 设置请求方式
		connection.setRequestProperty("Content-Type", "application/json");     // 设置发送数据的格式
		connection.setRequestProperty("Connection", "Keep-Alive");     // 设置一直保持连接
		// Connect and read each give up after 8 seconds; a read timeout is a
		// SocketTimeoutException, which is an InterruptedIOException, so it is caught below and
		// the lines read so far are kept.
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(8000);
		connection.setUseCaches(false);
		connection.setDoOutput(true);                       // 使用 URL 连接进行输出
		connection.setDoInput(true);                       // 使用 URL 连接进行输入

		DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
		// The body is sent as UTF-8 bytes, matching the UTF-8 reader used for the response.
		byte[] param = json.getBytes("UTF-8");
		dos.write(param);
		dos.flush();
		dos.close();

		connection.connect();

		Map<String, List<String>> map = connection.getHeaderFields();
		Set<String> keys = map.keySet();
		for (String key : keys) {
			System.err.println(key + "--->" + map.get(key));
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		// The flag is cleared here, so a reset() call takes effect only once reading has started.
		cancelled = false;
		String lines;
		try {
			while ((lines = br.readLine()) != null) {
				// Checked after each line is read and before it is handled, so a cancelled read
				// drops that line and returns what was gathered before it.
				if (cancelled) {
					break;
				}
				if (handler != null) {
					Message msg = new Message();
					// Receivers pick out streamed lines by what == 100 and read the text under the
					// key "result".
					msg.what = 100;
					Bundle data = new Bundle();
					data.putString("result", lines);
					msg.setData(data);
					handler.sendMessage(msg);
					result = "ok";
				} else {
					result += lines;
				}
			}
		} catch (InterruptedIOException e) {
			MyLog.e(TAG, "InterruptedIOException");
		}
		br.close();

		connection.disconnect();

		return result;
	}

	/**
	 * Returns the raw response text, or null if building the JSON or any network step throws.
	 */
	private String requestChat(String text, Handler handler) {
		String url;

		try {
			generateRequestId();

			JSONObject j = new JSONObject();
			j.put("model", "qwen3");
			j.put("prompt", text);
			j.put("time", BaseUtils.getTimeStamp2());
			j.put("version", "2.0");
			// The same user text is sent under both "prompt" and "request".
			j.put("request", text);
			j.put("user_id", softUuid);
			j.put("customer_id", customerId);
			j.put("channel_id", channelId);

			url = "https://unit.acmevoice.example/interact/2.0/service/chat?access_token=" + accessToken;

			String result = postJson(url, j.toString(), handler);

			MyLog.d(TAG, "Acmevoice Result:" + result);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns "" for empty input, a null or empty response, or a code other than 0. Returns
	 * "continue mode" when parsing fails. In streaming mode the body is "ok", which is not JSON,
	 * so that path always ends there, as does a code-0 reply with neither "say" nor "result".
	 */
	public String chat(String text, Handler handler) {
		if (!TextUtils.isEmpty(text)) {
			String resp = requestChat(text, handler);
			try {
				if (!TextUtils.isEmpty(resp)) {
					JSONObject json = new JSONObject(resp);
					int code = json.getInt("code");
					if (code == 0) {
						if (json.has("say")) {
							return json.getString("say");
						} else {
							return json.getString("result");
						}
					}
				}
			} catch (Exception e) {
				MyLog.e(TAG, "parse json result error!");
				return "continue mode";
			}
		}

		return "";
	}

	/**
	 * Only sets the flag; postJson sees it at its next line, then closes the reader and
	 * disconnects.
	 */
	public void reset() {
		MyLog.d(TAG, "reset");
		cancelled = true;
	}
}
