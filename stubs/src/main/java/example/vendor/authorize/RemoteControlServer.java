package example.vendor.authorize;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's BLE voice-remote authorisation server
 * (http://authorize.vendor.example/v1.0/authorize/remote_control; authorize.example in the
 * second copy of the client): it keeps every posted device
 * (the JSON body of Device Information values, with the headers uuid / model / channelId) and
 * answers {"code":0,"result":2} for a remote whose manufacturer and model it knows, result 1 for
 * any other, and code 1 for a body that is no JSON. Runs on 127.0.0.1 with an ephemeral port; the
 * app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 */
public class RemoteControlServer {
    public final List<JSONObject> devices = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Set<String> known = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;

    public void know(String manufacturer, String model) {
        known.add(manufacturer + "/" + model);
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1.0/authorize/remote_control", this::post);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void post(HttpExchange ex) throws IOException {
        String answer;
        try {
            JSONObject device = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            device.put("uuid", ex.getRequestHeaders().getFirst("uuid"));
            device.put("channelId", ex.getRequestHeaders().getFirst("channelId"));
            devices.add(device);
            String remote = device.optString("MANUFACTURER_NAME") + "/" + device.optString("MODEL_NUMBER");
            answer = new JSONObject().put("code", 0).put("result", known.contains(remote) ? 2 : 1).toString();
        } catch (JSONException e) {
            answer = "{\"code\":1}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
