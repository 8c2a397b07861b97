package example.speech.asr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import example.tts.gw.ToneVoice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the cloud ASR server (asr.speech.example, POST /voice/1.0/service/asr) on 127.0.0.1
 * with an ephemeral port. It takes the raw 16 kHz 16-bit PCM body and recognizes the sentence
 * spoken in it with ToneVoice; it answers {result:"success", msg:text}, or result "fail" when it
 * hears nothing.
 */
public class AsrServer {
    public static final String PATH = "/voice/1.0/service/asr";
    private final HttpServer server;
    public final List<String> languages = Collections.synchronizedList(new ArrayList<String>());

    public AsrServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL the client appends PATH to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] pcm = ex.getRequestBody().readAllBytes();
        languages.add(ex.getRequestHeaders().getFirst("language"));
        String text = ToneVoice.hear(pcm, pcm.length);
        JSONObject json = new JSONObject();
        try {
            json.put("result", text.isEmpty() ? "fail" : "success");
            json.put("msg", text);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
