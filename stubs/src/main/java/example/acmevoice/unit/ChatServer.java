package example.acmevoice.unit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import example.net.ConnectProxy;
import example.net.LocalTls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the chat server (https://unit.acmevoice.example/interact/2.0/service/chat). It reads
 * the "request" of the posted JSON and answers with a few rules (greeting, who it is, the time,
 * sums of small numbers, else it says it is still learning), streamed a sentence a line as
 * {"code":0,"say":...}. It serves HTTPS on 127.0.0.1 with a certificate for unit.acmevoice.example
 * (LocalTls; sslContext() trusts it), behind a CONNECT proxy (ConnectProxy) on another
 * ephemeral port that the app reaches as its HTTPS proxy (https.proxyHost / https.proxyPort).
 */
public class ChatServer {
    public static final String HOST = "unit.acmevoice.example";
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer server;
    private ConnectProxy proxy;
    private SSLContext sslContext;

    /** Starts the server and its proxy; returns the proxy's port. */
    public int start() throws Exception {
        sslContext = LocalTls.context(HOST);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/interact/2.0/service/chat", this::handle);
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

    private static final String DIGITS = "零一二三四五六七八九十";

    private static int number(String s) {
        s = s.trim();
        if (s.matches("\\d+")) {
            return Integer.parseInt(s);
        }
        if (s.length() == 1 && DIGITS.indexOf(s.charAt(0)) >= 0) {
            return DIGITS.indexOf(s.charAt(0));
        }
        return -1;
    }

    static List<String> answer(String q) {
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+|[零一二三四五六七八九十])\\s*(加|\\+)\\s*(\\d+|[零一二三四五六七八九十])").matcher(q);
        if (m.find() && number(m.group(1)) >= 0 && number(m.group(3)) >= 0) {
            out.add(m.group(1) + "加" + m.group(3) + "等于" + (number(m.group(1)) + number(m.group(3))) + "。");
        } else if (q.contains("几点") || q.contains("时间")) {
            LocalTime t = LocalTime.now();
            out.add("现在是" + t.getHour() + "点" + t.getMinute() + "分。");
        } else if (q.contains("你是谁") || q.contains("你叫什么")) {
            out.add("我是你的电视语音助手。");
            out.add("你可以让我查天气、查股票、打开应用。");
        } else if (q.contains("你好") || q.contains("早上好") || q.contains("晚上好")) {
            out.add("你好！");
            out.add("有什么可以帮你的吗？");
        } else {
            out.add("这个问题我还在学习。");
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        int i = body.indexOf("\"request\"");
        String q = "";
        if (i >= 0) {
            int s = body.indexOf('"', body.indexOf(':', i) + 1);
            q = body.substring(s + 1, body.indexOf('"', s + 1));
        }
        requests.add(q);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        for (String line : answer(q)) {
            os.write(("{\"code\":0,\"say\":\"" + line + "\"}\n").getBytes("UTF-8"));
            os.flush();
        }
        os.close();
    }
}
