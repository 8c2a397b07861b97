package com.sellator.quavador;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.mqtt.BaseMqService;

import cn.sinajs.hq.QuoteServer;
import cn.sinajs.image.ChartServer;

import example.acmevoice.unit.ChatServer;
import example.baidu.BaiduSpeechServer;
import example.net.LocalTls;
import example.speech.asr.AsrServer;
import example.translate.TranslateServer;
import example.tts.gw.TtsServer;
import example.vendor.adv.DetectDeviceStatusWebService;
import example.vendor.authorize.RemoteControlServer;
import example.vendor.data.DataServer;
import example.vendor.data.PreinstallServer;
import example.weather.WeatherServer;
import example.wordsanalyse.unit.WordsAnalyseServer;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.robolectric.RuntimeEnvironment;

/**
 * The network of the start run: starts each stand-in of stubs/ that the program reaches and routes
 * the program's own host names to them, without touching the program. One ProxySelector maps each
 * host name to its stand-in's port on 127.0.0.1 (HTTP stand-ins take the request as a proxy; HTTPS
 * stand-ins sit behind their CONNECT proxy), and one SSL context trusts every stand-in's certificate.
 * The download stand-ins serve the data folder stubs/data (one folder per host name); the quote
 * stand-in lists the stocks of stubs/data/hq.sinajs.cn/market. The MQTT
 * broker is Moquette on 127.0.0.1, named to the app through BaseMqService.serverUri. Then the
 * system's "network connected" broadcast goes out, which starts the app's update tasks.
 */
public class StartNetwork extends ProxySelector {
    private final Map<String, Integer> http = new HashMap<>();
    private final Map<String, Integer> https = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private volatile boolean stopped;
    private final Server broker = new Server();
    private volatile long lastRequest = System.currentTimeMillis();

    public static StartNetwork start() throws Exception {
        StartNetwork net = new StartNetwork();
        TtsServer tts = new TtsServer();
        net.route(URI.create(tts.url()).getPort(), tts, "gw.tts.example", "tts.example");
        AsrServer asr = new AsrServer();
        net.route(URI.create(asr.url()).getPort(), asr, "asr.speech.example");
        BaiduSpeechServer baidu = new BaiduSpeechServer();
        net.route(baidu.start(), baidu, "openapi.baidu.com", "vop.baidu.com", "tsn.baidu.com");
        WordsAnalyseServer words = new WordsAnalyseServer();
        net.route(words.start(), words, "unit.words-analyse.example");
        WeatherServer weather = new WeatherServer();
        net.route(weather.start(), weather, "weather.example");
        QuoteServer quotes = new QuoteServer();
        listMarket(quotes, new File("stubs/data/hq.sinajs.cn/market"));
        net.route(quotes.start(), quotes, "hq.sinajs.cn");
        ChartServer chart = new ChartServer(quotes);
        net.routeTls(chart.start(), chart, ChartServer.HOST);
        TranslateServer translate = new TranslateServer();
        net.routeTls(translate.start(), translate, TranslateServer.HOST);
        ChatServer chat = new ChatServer();
        net.routeTls(chat.start(), chat, ChatServer.HOST);
        DetectDeviceStatusWebService licence = new DetectDeviceStatusWebService();
        net.route(licence.start(), licence, "adv.vendor.example");
        RemoteControlServer remote = new RemoteControlServer();
        net.route(remote.start(), remote, "authorize.vendor.example", "authorize.example");
        // the update and data hosts: what they publish in the start run is the data folder
        DataServer files = new DataServer(new File("stubs/data"));
        net.route(files.start(), files, "data.vendor.example", "ad-data.example", "config.example", "download.vendor.example",
                "update.example", "ad.data.vendor.example", "ad.data.example", "update-server.example", "updates.example",
                "data.updates.example", "downloads.example", "update.vendor.example", "apps.vendor.example", "apps.example",
                "ad.data.speechvendor.example", "ad.data.video-vendor.example");
        PreinstallServer preinstall = new PreinstallServer();
        net.routeTls(preinstall.start(), preinstall, PreinstallServer.HOST);

        SSLContext trust = LocalTls.trustingAll();
        SSLContext.setDefault(trust);
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
        ProxySelector.setDefault(net);

        startBroker(net.broker);
        System.out.println("== network: MQTT broker at " + BaseMqService.serverUri);
        // the network is up, as the system tells the app on a TV at boot
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return net;
    }

    /** The quote stand-in's market: a stock a line, code name open prevClose price:shares... */
    /**
     * Starts Moquette with TLS on a free port of 127.0.0.1 and names it to the app
     * (BaseMqService.serverUri). Its key store (LocalTls.keyStore) is also the trust store of the
     * JVM, which the MQTT clients read.
     */
    public static void startBroker(Server broker) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        startBroker(broker, port);
    }

    /** As startBroker(broker), on the given TLS port. */
    public static void startBroker(Server broker, int port) throws Exception {
        File ks = LocalTls.keyStore("127.0.0.1", "ip:127.0.0.1");
        ks.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", LocalTls.PASS);
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", String.valueOf(port));
        config.setProperty("jks_path", ks.getPath());
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", LocalTls.PASS);
        config.setProperty("key_manager_password", LocalTls.PASS);
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        BaseMqService.serverUri = "ssl://127.0.0.1:" + port;
    }

    private static void listMarket(QuoteServer quotes, File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(" ");
            quotes.list(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            for (int i = 4; i < f.length; i++) {
                String[] trade = f[i].split(":");
                quotes.trade(f[0], Double.parseDouble(trade[0]), Long.parseLong(trade[1]));
            }
        }
    }

    private void route(int port, Object standIn, String... hosts) {
        for (String host : hosts) http.put(host, port);
        names.put(port, standIn.getClass().getSimpleName());
    }

    /** An HTTPS stand-in, reached through its CONNECT proxy on port. */
    private void routeTls(int port, Object standIn, String host) {
        https.put(host, port);
        names.put(port, standIn.getClass().getSimpleName());
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost() == null ? "" : uri.getHost();
        Integer port = ("https".equals(uri.getScheme()) ? https : http).get(host);
        if (port != null) {
            lastRequest = System.currentTimeMillis();
            if (!stopped) System.out.println("net       " + uri + " -> " + names.get(port));
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        }
        if (!stopped && !host.equals("127.0.0.1") && !host.equals("localhost")) {
            System.out.println("          (no stand-in for " + uri + ")");
        }
        return List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        if (!stopped) System.out.println("          (stand-in for " + uri + " failed: " + e + ")");
    }

    /**
     * The run is over: lets the program's update tasks finish fetching (until no request has come
     * for 10 s, at most 90 s), then stops printing what the network carries. The stand-ins and the
     * broker stay up until the JVM ends, as the program's background tasks may still be fetching.
     */
    public void stop() throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() - lastRequest < 10_000 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        stopped = true;
        for (ClientDescriptor c : broker.listConnectedClients()) {
            System.out.println("== network: MQTT client connected: " + c.getClientID());
        }
    }
}
