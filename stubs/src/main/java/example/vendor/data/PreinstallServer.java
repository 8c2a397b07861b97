package example.vendor.data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import example.net.LocalTls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's HTTPS preinstall service (https://ad.data.vendor.example/apks/preinstall/...):
 * the install description (update.xml) of an app offered for download, which the karaoke plug-in
 * probes before it offers an install. A published path answers its XML (name, url of the package);
 * any other path answers 404. It serves HTTPS on 127.0.0.1 with a certificate for
 * ad.data.vendor.example made by the JDK's keytool at start (LocalTls;
 * sslContext() trusts it), behind a
 * CONNECT proxy on another ephemeral port that the app reaches as its HTTPS proxy
 * (https.proxyHost / https.proxyPort).
 */
public class PreinstallServer {
    public static final String HOST = "ad.data.vendor.example";
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> published = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ServerSocket proxy;
    private SSLContext sslContext;

    /** Starts the server and its proxy; returns the proxy's port. */
    public int start() throws Exception {
        sslContext = LocalTls.context(HOST);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptTunnels, "preinstall-proxy");
        t.setDaemon(true);
        t.start();
        return proxy.getLocalPort();
    }

    /** A client context that trusts this server's certificate. */
    public SSLContext sslContext() {
        return sslContext;
    }

    /** Offers the package at packageUrl under the description path. */
    public void publish(String path, String name, String packageUrl) {
        published.put(path, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n  <name>" + name
                + "</name>\n  <url>" + packageUrl + "</url>\n</update>\n");
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        String xml = published.get(path);
        if (xml == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = xml.getBytes("UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** CONNECT host:443 tunnels go to the HTTPS server, whatever host was asked. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                final Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "preinstall-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            c.getOutputStream().flush();
            Thread up = new Thread(() -> pipe(in, upstream));
            up.start();
            pipe(upstream.getInputStream(), c);
            up.join();
        } catch (Exception e) {
            // the client closed the tunnel
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = from.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // tunnel ended
        }
    }
}
