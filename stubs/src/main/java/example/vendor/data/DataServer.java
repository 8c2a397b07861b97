package example.vendor.data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's data and download servers that hold the live-TV files
 * (data.vendor.example, ad-data.example, config.example, download.vendor.example: the live app
 * list livecontrol.json with its livecontrolversion.json, per-app channel_info_update.xml and
 * channel files; in the start run the update hosts' files too). It serves the files under root/<host>/<path> with their length, 404 when a file
 * is missing. Runs on 127.0.0.1 with an ephemeral port; the app reaches it as its HTTP proxy
 * (http.proxyHost / http.proxyPort), so a request for http://host/path names the host.
 */
public class DataServer {
    private final File root;
    private HttpServer server;

    public DataServer(File root) {
        this.root = root;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        File file = new File(new File(root, host == null ? "" : host.replaceAll(":.*", "")), uri.getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
