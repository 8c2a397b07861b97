package com.sellator.quavador.baidu;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import speech.HttpUtils;

/**
 * The OAuth access token of the Baidu speech REST services: a client_credentials request with the
 * application's key and secret. A token without the scope the service needs is refused.
 */
public class TokenFetcher {
    private static final String TOKEN_URL = "http://openapi.baidu.com/oauth/2.0/token";
    private final String apiKey;
    private final String secretKey;
    private final String scope;
    private String token;
    private long expiresAt;

    public TokenFetcher(String apiKey, String secretKey, String scope) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.scope = scope;
    }

    public void refresh() throws Exception {
        if (token != null && System.currentTimeMillis() < expiresAt) {
            return;
        }
        String url = TOKEN_URL + "?grant_type=client_credentials&client_id=" + HttpUtils.urlEncode(apiKey)
                + "&client_secret=" + HttpUtils.urlEncode(secretKey);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        JSONObject json = new JSONObject(HttpUtils.readResponse(conn));
        if (!json.has("access_token")) {
            throw new HttpException("token refused: " + json.optString("error_description", json.toString()));
        }
        if (!json.optString("scope").contains(scope)) {
            throw new HttpException("scope not granted: " + scope);
        }
        token = json.getString("access_token");
        expiresAt = System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000L;
    }

    public String getToken() {
        return token;
    }
}
