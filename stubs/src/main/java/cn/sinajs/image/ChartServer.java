package cn.sinajs.image;

import cn.sinajs.hq.QuoteServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import example.net.ConnectProxy;
import example.net.LocalTls;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the chart server (https://image.sinajs.cn/newchart/min/n/sh600519.gif): draws the
 * day's price line of a code from the quote stand-in's recorded trades (red above the last
 * close, green below, the close as a grey rule) and answers it as a GIF. HTTPS on 127.0.0.1 with
 * a certificate for image.sinajs.cn (LocalTls; sslContext() trusts it), behind a CONNECT proxy
 * (ConnectProxy) that the app reaches as its HTTPS proxy (https.proxyHost / https.proxyPort).
 */
public class ChartServer {
    public static final String HOST = "image.sinajs.cn";
    private final QuoteServer quotes;
    private HttpsServer server;
    private ConnectProxy proxy;
    private SSLContext sslContext;

    public ChartServer(QuoteServer quotes) {
        this.quotes = quotes;
    }

    /** Starts the server and its proxy; returns the proxy's port. */
    public int start() throws Exception {
        sslContext = LocalTls.context(HOST);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/newchart/min/n/", this::handle);
        server.start();
        proxy = new ConnectProxy(server.getAddress().getPort());
        return proxy.start();
    }

    public SSLContext sslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
        proxy.stop();
    }

    static byte[] draw(double[] p) throws IOException {
        int w = 545;
        int h = 300;
        double min = p[0];
        double max = p[0];
        for (double v : p) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        double span = max - min == 0 ? 1 : max - min;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        int close = (int) (h - 10 - (p[0] - min) / span * (h - 20));
        g.setColor(Color.GRAY);
        g.drawLine(0, close, w, close);
        for (int i = 2; i < p.length; i++) {
            int x0 = (i - 2) * (w - 1) / Math.max(1, p.length - 2);
            int x1 = (i - 1) * (w - 1) / Math.max(1, p.length - 2);
            int y0 = (int) (h - 10 - (p[i - 1] - min) / span * (h - 20));
            int y1 = (int) (h - 10 - (p[i] - min) / span * (h - 20));
            g.setColor(p[i] >= p[0] ? Color.RED : Color.GREEN);
            g.drawLine(x0, y0, x1, y1);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        name = name.substring(name.lastIndexOf('/') + 1);
        double[] prices = name.endsWith(".gif") ? quotes.prices(name.substring(0, name.length() - 4)) : null;
        if (prices == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] gif = draw(prices);
        ex.getResponseHeaders().set("Content-Type", "image/gif");
        ex.sendResponseHeaders(200, gif.length);
        OutputStream os = ex.getResponseBody();
        os.write(gif);
        os.close();
    }
}
