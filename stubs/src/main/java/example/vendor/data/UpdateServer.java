package example.vendor.data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's update and download server (ad.data.vendor.example, ad.data.example,
 * update.example: /apks/quavador/...). A published package is served under its path, and its
 * update description (the XML the app's UpdateInfoProvider reads) is built from it on request:
 * name, version, versionName, minAiVersion, description, the package's URL on the host asked and
 * the MD5 of its bytes. Paths that were not published answer 404. Runs on 127.0.0.1 with an
 * ephemeral port; the app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 */
public class UpdateServer {
    private static class Package {
        String path;
        byte[] data;
        String name;
        String version;
        String minAiVersion;
    }

    private final Map<String, Package> descriptions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Paths asked for, in order. */
    public final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves data under path, and its update description under descriptionPath. */
    public void publish(String descriptionPath, String path, byte[] data, String name, String version, String minAiVersion) {
        Package p = new Package();
        p.path = path;
        p.data = data;
        p.name = name;
        p.version = version;
        p.minAiVersion = minAiVersion;
        files.put(path, data);
        descriptions.put(descriptionPath, p);
    }

    static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        synchronized (requests) {
            requests.add(path);
        }
        byte[] body = files.get(path);
        Package p = descriptions.get(path);
        if (p != null) {
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + p.path;
            body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                    + "  <name>" + p.name + "</name>\n"
                    + "  <version>" + p.version + "</version>\n"
                    + "  <versionName>" + p.version + "</versionName>\n"
                    + "  <minAiVersion>" + p.minAiVersion + "</minAiVersion>\n"
                    + "  <description>" + p.name + " " + p.version + "</description>\n"
                    + "  <url>" + url + "</url>\n"
                    + "  <md5>" + md5(p.data) + "</md5>\n"
                    + "</update>\n").getBytes("UTF-8");
        }
        if (body == null || !"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }
}
