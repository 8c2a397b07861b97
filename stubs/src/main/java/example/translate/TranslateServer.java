package example.translate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import example.net.ConnectProxy;
import example.net.LocalTls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the translation server (https://translate.example/translate/1.0/query): POST
 * {"text","from","to"} (zh/en), answer {"translated"}. It translates with a small phrase table,
 * longest phrase first; words it doesn't know are kept as they are. An empty translation means
 * nothing was known. It serves HTTPS on 127.0.0.1 with a certificate for translate.example
 * (LocalTls; sslContext() trusts it), behind a CONNECT proxy (ConnectProxy) on another ephemeral
 * port that the app reaches as its HTTPS proxy (https.proxyHost / https.proxyPort).
 */
public class TranslateServer {
    private static final String[][] PHRASES = {
        {"早上好", "good morning"}, {"晚上好", "good evening"}, {"你好", "hello"}, {"谢谢", "thank you"},
        {"再见", "goodbye"}, {"我爱你", "I love you"}, {"我", "I"}, {"你", "you"}, {"喜欢", "like"},
        {"苹果", "apple"}, {"今天", "today"}, {"天气", "weather"}, {"很好", "is fine"}, {"电视", "television"},
        {"朋友", "friend"}, {"学习", "study"}, {"英语", "English"}, {"中文", "Chinese"},
    };
    public static final String HOST = "translate.example";
    private HttpsServer server;
    private ConnectProxy proxy;
    private SSLContext sslContext;

    /** Starts the server and its proxy; returns the proxy's port. */
    public int start() throws Exception {
        sslContext = LocalTls.context(HOST);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/translate/1.0/query", this::handle);
        server.start();
        proxy = new ConnectProxy(server.getAddress().getPort());
        return proxy.start();
    }

    /** A client context that trusts this server's certificate. */
    public SSLContext sslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
        proxy.stop();
    }

    static String translate(String text, boolean toEnglish) {
        Map<String, String> table = new LinkedHashMap<>();
        for (String[] p : PHRASES) {
            table.put(toEnglish ? p[0] : p[1].toLowerCase(), toEnglish ? p[1] : p[0]);
        }
        String src = toEnglish ? text : text.toLowerCase();
        StringBuilder out = new StringBuilder();
        boolean known = false;
        int i = 0;
        while (i < src.length()) {
            String best = null;
            for (String k : table.keySet()) {
                if (src.startsWith(k, i) && (best == null || k.length() > best.length())) {
                    best = k;
                }
            }
            if (best != null) {
                if (toEnglish && out.length() > 0) {
                    out.append(' ');
                }
                out.append(table.get(best));
                known = true;
                i += best.length();
            } else {
                char c = src.charAt(i++);
                if (!toEnglish && c == ' ') {
                    continue;
                }
                if (Character.isLetterOrDigit(c)) {
                    out.append(c);
                }
            }
        }
        return known ? out.toString() : "";
    }

    private static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\"");
        if (i < 0) {
            return "";
        }
        int s = json.indexOf('"', json.indexOf(':', i) + 1);
        int e = json.indexOf('"', s + 1);
        return json.substring(s + 1, e);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        String translated = translate(field(body, "text"), "en".equals(field(body, "to")));
        byte[] answer = ("{\"translated\":\"" + translated.replace("\"", "\\\"") + "\"}").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, answer.length);
        OutputStream os = ex.getResponseBody();
        os.write(answer);
        os.close();
    }
}
