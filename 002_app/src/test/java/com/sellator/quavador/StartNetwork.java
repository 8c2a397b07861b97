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
import example.vendor.data.UpdateServer;
import example.weather.WeatherServer;
import example.wordsanalyse.unit.WordsAnalyseServer;

import io.moquette.broker.Server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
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
 * The download stand-ins serve the data folder stubs/data (one folder per host name). The MQTT
 * broker is Moquette on 127.0.0.1, named to the app through BaseMqService.serverUri. Then the
 * system's "network connected" broadcast goes out, which starts the app's update tasks.
 */
public class StartNetwork extends ProxySelector {
    private final Map<String, Integer> http = new HashMap<>();
    private final Map<String, Integer> https = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private final List<AutoCloseable> running = new ArrayList<>();
    private volatile boolean stopped;

    public static StartNetwork start() throws Exception {
        StartNetwork net = new StartNetwork();
        TtsServer tts = new TtsServer();
        net.running.add(tts::stop);
        net.route(URI.create(tts.url()).getPort(), tts, "gw.tts.example", "tts.example");
        AsrServer asr = new AsrServer();
        net.running.add(asr::stop);
        net.route(URI.create(asr.url()).getPort(), asr, "asr.speech.example");
        BaiduSpeechServer baidu = new BaiduSpeechServer();
        net.route(baidu.start(), baidu, "openapi.baidu.com", "vop.baidu.com", "tsn.baidu.com");
        net.running.add(baidu::stop);
        WordsAnalyseServer words = new WordsAnalyseServer();
        net.route(words.start(), words, "unit.words-analyse.example");
        net.running.add(words::stop);
        WeatherServer weather = new WeatherServer();
        net.route(weather.start(), weather, "weather.example");
        net.running.add(weather::stop);
        QuoteServer quotes = new QuoteServer();
        net.route(quotes.start(), quotes, "hq.sinajs.cn");
        net.running.add(quotes::stop);
        ChartServer chart = new ChartServer(quotes);
        net.routeTls(chart.start(), chart, ChartServer.HOST);
        net.running.add(chart::stop);
        TranslateServer translate = new TranslateServer();
        net.route(translate.start(), translate, "translate.example");
        net.running.add(translate::stop);
        ChatServer chat = new ChatServer();
        net.routeTls(chat.start(), chat, ChatServer.HOST);
        net.running.add(chat::stop);
        DetectDeviceStatusWebService licence = new DetectDeviceStatusWebService();
        net.route(licence.start(), licence, "adv.vendor.example");
        net.running.add(licence::stop);
        RemoteControlServer remote = new RemoteControlServer();
        net.route(remote.start(), remote, "authorize.vendor.example");
        net.running.add(remote::stop);
        File data = new File("stubs/data");
        UpdateServer update = new UpdateServer();
        update.serve(data);
        net.route(update.start(), update, "update.example", "ad.data.vendor.example", "ad.data.example");
        net.running.add(update::stop);
        DataServer files = new DataServer(data);
        net.route(files.start(), files, "data.vendor.example", "ad-data.example", "config.example", "download.vendor.example");
        net.running.add(files::stop);
        PreinstallServer preinstall = new PreinstallServer();
        net.routeTls(preinstall.start(), preinstall, PreinstallServer.HOST);
        net.running.add(preinstall::stop);

        SSLContext trust = LocalTls.trustingAll();
        SSLContext.setDefault(trust);
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
        ProxySelector.setDefault(net);

        Server broker = new Server();
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "0");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        net.running.add(broker::stopServer);
        BaseMqService.serverUri = "tcp://127.0.0.1:" + broker.getPort();
        System.out.println("== network: MQTT broker at " + BaseMqService.serverUri);
        // the network is up, as the system tells the app on a TV at boot
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return net;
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
        if (stopped) return List.of(Proxy.NO_PROXY);
        Integer port = ("https".equals(uri.getScheme()) ? https : http).get(host);
        if (port != null) {
            System.out.println("net       " + uri + " -> " + names.get(port));
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        }
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            System.out.println("          (no stand-in for " + uri + ")");
        }
        return List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        if (!stopped) System.out.println("          (stand-in for " + uri + " failed: " + e + ")");
    }

    public void stop() {
        stopped = true;
        for (AutoCloseable c : running) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
