package example.tts.gw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the cloud TTS server (gw.tts.example, POST /tts/tv/1.0/short/) on 127.0.0.1 with an
 * ephemeral port. It checks the "authorization" header as the client signs it (MD5 over the
 * parameters in the client's order plus the salt), then speaks the posted text with ToneVoice:
 * audio/wav, or raw audio/pcm when audio_format=pcm_16k_16bit.
 */
public class TtsServer {
    public static final String PATH = "/tts/tv/1.0/short/";
    private static final String SALT = "YOUR_TTS_SIGN_SALT";
    private static final String[] SIGNED = {"audio_format", "channel_id", "language", "role", "tag", "timestamp", "uuid"};

    private final HttpServer server;
    public final List<String> texts = Collections.synchronizedList(new ArrayList<String>());

    public TtsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder sign = new StringBuilder();
        for (String key : SIGNED) {
            String value = ex.getRequestHeaders().getFirst(key);
            if (value != null) sign.append(key).append(value);
        }
        sign.append(SALT);
        String auth = ex.getRequestHeaders().getFirst("authorization");
        if (auth == null || !auth.equalsIgnoreCase(md5(sign.toString())) || text.isEmpty()) {
            reply(ex, 403, "application/json", "{\"result\":\"fail\",\"msg\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        texts.add(text);
        byte[] pcm = ToneVoice.speak(text);
        if ("pcm_16k_16bit".equals(ex.getRequestHeaders().getFirst("audio_format"))) {
            reply(ex, 200, "audio/pcm", pcm);
        } else {
            reply(ex, 200, "audio/wav", ToneVoice.wav(pcm));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            return "";
        }
    }
}
