package example.vendor.adv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor's activation server (adv.vendor.example/services/DetectDeviceStatusWebService,
 * SOAP 1.1). It reads the softAuthRequest, looks the device up in its register of licensed devices,
 * which is always empty, and so refuses every activation: result code "03". Runs on 127.0.0.1 with
 * an ephemeral port; the app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 */
public class DetectDeviceStatusWebService {
    /** Device ids seen, in order; none of them is ever activated. */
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

    private void handle(HttpExchange ex) throws IOException {
        String code;
        String msg;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
            NodeList ids = doc.getElementsByTagNameNS("*", "deviceId");
            String deviceId = ids.getLength() > 0 ? ids.item(0).getTextContent() : "";
            requests.add(deviceId);
            code = "03";
            msg = "该用户无软件授权信息:" + deviceId;
        } catch (Exception e) {
            code = "04";
            msg = "bad request";
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<softAuthResponse xmlns=\"http://www.vendor.example/\"><result>"
                + "<code>" + code + "</code><msg>" + msg + "</msg>"
                + "</result></softAuthResponse></soap:Body></soap:Envelope>";
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
