/*
 * Sends blocking HTTP requests with URLConnection and returns the body as one string, with lines
 * joined without separators. postRequest writes the body, reads the reply and wraps code, text and
 * error message in HttpResponseData. getRequest appends the given parameters after "?" and returns
 * only the body text. Both catch every exception, so callers must check the returned data, not
 * expect a throw.
 */
package com.android.live;

import com.wellemex.data.HttpResponseData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * @ClassName HttpUtils
 * @Description http请求
 */
public abstract class HttpUtils {
    /** 调试日志开关 */
    private static boolean debugEnabled = true;

    /**
     * 发送POST请求
     * @param url 完整URL
     * @param body 请求体
     * @param contentType 内容类型
     * @return 响应数据
     */
    public static HttpResponseData postRequest(String url, String body, String contentType) {
        HttpResponseData responseData = new HttpResponseData();
        // -1 stays as the code whenever an exception occurs before the response code is read.
        responseData.setRescode(-1);
        HttpURLConnection connection = null;
        String responseStr = null;
        String responseText = null;
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            URL obj = new URL(url);
            if (debugEnabled) {
                DebugLog.debugLog("ratelhttp", "send post, url:" + url);
            }

            connection = (HttpURLConnection) obj.openConnection();
            connection.setConnectTimeout(10000);
            // The read timeout here is 3 seconds, shorter than the 10 seconds used by getRequest.
            connection.setReadTimeout(3000);
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");

            if (contentType != null) {
                connection.setRequestProperty("Content-type", contentType);
            }

            // 设置输出输入流
            connection.setDoOutput(true);
            connection.setDoInput(true);
            writer = new PrintWriter(connection.getOutputStream());
            writer.print(body);
            writer.flush();

            // 读取响应
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            responseText = "";
            while ((line = reader.readLine()) != null) {
                responseText += line;
            }

            responseData.setRescode(connection.getResponseCode());
        } catch (Exception ex) {
            // responseStr is never assigned, so the stored response is null after any failure.
            responseText = responseStr;
            responseData.setErrmsg(ex.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (debugEnabled) {
            DebugLog.debugLog("ratelhttp", "response: " + responseText);
        }
        responseData.setResponse(responseText);

        return responseData;
    }

    /**
     * 发送GET请求
     * @param url 基础URL
     * @param params 请求参数
     * @return 响应内容
     */
    public static String getRequest(String url, String params) {
        URLConnection connection = null;
        String responseText = "";
        BufferedReader reader = null;

        try {
            // "?" is always added and params is used as given, so it must already be URL-encoded;
            // with empty params the URL simply ends in "?".
            String fullUrl = url + "?" + params;
            DebugLog.debugLog("ratelhttp", "send get, url:" + fullUrl);
            URL obj = new URL(fullUrl);

            connection = obj.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");

            // 建立实际连接
            connection.connect();

            // 读取响应
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                responseText += line;
            }
        } catch (Exception ex) {
            // On failure the text read so far is returned, which is an empty string if nothing
            // arrived.
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (debugEnabled) {
            DebugLog.debugLog("ratelhttp", "response: " + responseText);
        }

        return responseText;
    }
}
