package speech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Reads the reply of a speech server (ASR, TTS) from its connection. A reply other than HTTP 200
 * throws ResponseReadException with the code.
 */
public class HttpUtils {

    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readResponse(HttpURLConnection conn) throws IOException, ResponseReadException {
        return readString(conn);
    }

    public static String readString(HttpURLConnection conn) throws IOException, ResponseReadException {
        return new String(readBytes(conn), "UTF-8");
    }

    public static byte[] readBytes(HttpURLConnection conn) throws IOException, ResponseReadException {
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new ResponseReadException("http response code is " + code);
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
