package example.wordsanalyse.unit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the word-analysis server (http://unit.words-analyse.example/words/analyse/query/1.0):
 * it reads "query" of the posted JSON and answers {"code":0,"result":[{"name","type"}]} with the
 * names of its catalogue (added with add(name, type), type "mv" for a title or "person") that the
 * query holds, in the order they stand there; a body without "query" gets {"code":1}. Runs on
 * 127.0.0.1 with an ephemeral port; the app reaches it as its HTTP proxy (http.proxyHost /
 * http.proxyPort).
 */
public class WordsAnalyseServer {
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private HttpServer server;

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/words/analyse/query/1.0", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void add(String name, String type) {
        catalogue.put(name, type);
    }

    private synchronized String answer(String body) {
        try {
            String query = new JSONObject(body).getString("query");
            JSONArray result = new JSONArray();
            int from = 0;
            while (from < query.length()) {
                String found = null;
                for (String name : catalogue.keySet()) {
                    if (query.startsWith(name, from) && (found == null || name.length() > found.length())) {
                        found = name;
                    }
                }
                if (found == null) {
                    from++;
                    continue;
                }
                result.put(new JSONObject().put("name", found).put("type", catalogue.get(found)));
                from += found.length();
            }
            return new JSONObject().put("code", 0).put("result", result).toString();
        } catch (Exception e) {
            return "{\"code\":1}";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        byte[] bytes = answer(body).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
