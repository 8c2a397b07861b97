package translation;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends a sentence to the translation server: language index 0 takes Chinese to English, 1 takes
 * English to Chinese.
 */
public class TranslationRepository {
    private static String TAG = "TranslationRepository";
    private static TranslationRepository instance;
    private static final String TRANSLATE_URL = "https://translate.example/translate/1.0/query";
    private Context context;

    private TranslationRepository(Context context) {
        this.context = context;
    }

    public static synchronized TranslationRepository getInstance(Context context) {
        if (instance == null) {
            instance = new TranslationRepository(context);
        }
        return instance;
    }

    /** Returns null when the text is empty or the server gives no translation. */
    public TranslationResult translate(String text, int langIndex) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            JSONObject request = new JSONObject();
            request.put("text", text);
            request.put("from", langIndex == 1 ? "en" : "zh");
            request.put("to", langIndex == 1 ? "zh" : "en");
            conn = (HttpURLConnection) new URL(TRANSLATE_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(request.toString().getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            String translated = new JSONObject(sb.toString()).optString("translated");
            if (TextUtils.isEmpty(translated)) {
                return null;
            }
            TranslationResult result = new TranslationResult();
            result.original = text;
            result.translated = translated;
            return result;
        } catch (Exception e) {
            MyLog.e(TAG, "translate failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
