package example.baidu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import example.tts.gw.ToneVoice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Baidu's speech REST servers: the OAuth token (openapi.baidu.com/oauth/2.0/token,
 * client_credentials), recognition (vop.baidu.com/server_api and pro_api: raw 16 kHz PCM heard with
 * ToneVoice) and synthesis (tsn.baidu.com/text2audio: the text spoken with ToneVoice as WAV). A
 * request with a token it did not issue is refused. Runs on 127.0.0.1 with an ephemeral port; the
 * app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 */
public class BaiduSpeechServer {
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/2.0/token", this::token);
        server.createContext("/server_api", this::recognize);
        server.createContext("/pro_api", this::recognize);
        server.createContext("/text2audio", this::synthesize);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void token(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        JSONObject json = new JSONObject();
        try {
            if ("client_credentials".equals(param(query, "grant_type")) && param(query, "client_id") != null) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                json.put("access_token", token);
                json.put("expires_in", 2592000);
                json.put("scope", "audio_voice_assistant_get audio_tts_post brain_enhanced_asr");
            } else {
                json.put("error", "invalid_client");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        reply(ex, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void recognize(HttpExchange ex) throws IOException {
        byte[] pcm = ex.getRequestBody().readAllBytes();
        JSONObject json = new JSONObject();
        try {
            if (!tokens.contains(param(ex.getRequestURI().getRawQuery(), "token"))) {
                json.put("err_no", 3302);
            } else {
                String text = ToneVoice.hear(pcm, pcm.length);
                json.put("err_no", text.isEmpty() ? 3301 : 0);
                json.put("result", new JSONArray().put(text));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        reply(ex, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void synthesize(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String text = param(form, "tex");
        if (!tokens.contains(param(form, "tok")) || text == null) {
            reply(ex, "application/json", "{\"err_no\":502,\"err_msg\":\"token invalid\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // the client encodes the text twice
        text = URLDecoder.decode(text, StandardCharsets.UTF_8);
        reply(ex, "audio/wav", ToneVoice.wav(ToneVoice.speak(text)));
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
