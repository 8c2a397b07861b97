package cn.sinajs.hq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the quote server (hq.sinajs.cn/list=sh600519): answers each code in the list with
 * the line format the app parses, var hq_str_CODE="name,open,prevClose,price,high,low,bid,ask,
 * volume,turnover,5 x (volume,bid),5 x (volume,ask),date,time,status" in GBK. A code's trades are
 * recorded with trade(); price, high, low, volume and turnover follow from them. Unknown codes
 * answer an empty string, as the real server does. Runs on 127.0.0.1 with an ephemeral port; the
 * app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 */
public class QuoteServer {
    private static class Book {
        String name;
        double open;
        double prevClose;
        double price;
        double high;
        double low;
        long volume;
        double turnover;
        final java.util.List<Double> trades = new java.util.ArrayList<>();
    }

    private final Map<String, Book> books = new LinkedHashMap<>();
    private HttpServer server;
    public LocalDateTime now = LocalDateTime.now();

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Lists a code with the day's opening price and the last close. */
    public synchronized void list(String code, String name, double open, double prevClose) {
        Book b = new Book();
        b.name = name;
        b.open = b.price = b.high = b.low = open;
        b.prevClose = prevClose;
        books.put(code, b);
    }

    public synchronized void trade(String code, double price, long shares) {
        Book b = books.get(code);
        b.price = price;
        b.high = Math.max(b.high, price);
        b.low = Math.min(b.low, price);
        b.volume += shares;
        b.trades.add(price);
        b.turnover += price * shares;
    }

    /** The day's trade prices after the opening price and the last close, or null for an unknown code. */
    public synchronized double[] prices(String code) {
        Book b = books.get(code);
        if (b == null) {
            return null;
        }
        double[] p = new double[b.trades.size() + 2];
        p[0] = b.prevClose;
        p[1] = b.open;
        for (int i = 0; i < b.trades.size(); i++) {
            p[i + 2] = b.trades.get(i);
        }
        return p;
    }

    private synchronized String line(String code) {
        Book b = books.get(code);
        if (b == null) {
            return "var hq_str_" + code + "=\"\";\n";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(b.name).append(',').append(fmt(b.open)).append(',').append(fmt(b.prevClose)).append(',')
            .append(fmt(b.price)).append(',').append(fmt(b.high)).append(',').append(fmt(b.low)).append(',')
            .append(fmt(b.price - 0.01)).append(',').append(fmt(b.price + 0.01)).append(',')
            .append(b.volume).append(',').append(fmt(b.turnover));
        for (int i = 0; i < 10; i++) {
            sb.append(",100,").append(fmt(b.price + (i < 5 ? -0.01 * (i + 1) : 0.01 * (i - 4))));
        }
        sb.append(',').append(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
            .append(',').append(now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append(",00");
        return "var hq_str_" + code + "=\"" + sb + "\";\n";
    }

    private static String fmt(double v) {
        return String.format("%.3f", v);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int i = path.indexOf("list=");
        StringBuilder body = new StringBuilder();
        if (i >= 0) {
            for (String code : path.substring(i + 5).split(",")) {
                body.append(line(code));
            }
        }
        byte[] bytes = body.toString().getBytes("GBK");
        ex.getResponseHeaders().set("Content-Type", "application/javascript; charset=GBK");
        ex.sendResponseHeaders(i >= 0 ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
