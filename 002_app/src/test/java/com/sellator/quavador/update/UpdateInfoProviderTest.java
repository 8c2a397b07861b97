package com.sellator.quavador.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellator.quavador.download.Downloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** An update description names the package; the downloader fetches it whole under its name. */
    @Test
    public void updateDescriptionLeadsToTheDownloadedPackage() throws Exception {
        byte[] jar = new byte[20000];
        for (int i = 0; i < jar.length; i++) jar[i] = (byte) i;
        files.put("/jars/sharjecklive.jar", jar);
        files.put("/live_jar_update.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "  <name>sharjecklive.jar</name>\n  <version>113</version>\n  <minAiVersion>2.1.5</minAiVersion>\n"
                + "  <url>" + base + "/jars/sharjecklive.jar</url>\n  <md5>ABC</md5>\n"
                + "  <forceUpdate>TRUE</forceUpdate>\n</update>\n").getBytes("UTF-8"));

        UpdateInfo info = UpdateInfoProvider.getUpdateInfo(base + "/live_jar_update.xml");
        assertEquals("113", info.getVersion());
        assertEquals("2.1.5", info.getMinAiVersion());
        assertEquals("ABC", info.getMd5());
        assertTrue(info.forceUpdate);
        assertTrue(info.getValidDownload());

        File dir = new File(tmp.getRoot(), "live/temp");
        Downloader downloader = new Downloader(RuntimeEnvironment.getApplication(), info.getUrl(), dir, 1, true);
        assertEquals(jar.length, downloader.getFileSize());
        downloader.download(null);
        assertArrayEquals(jar, Files.readAllBytes(new File(dir, "sharjecklive.jar").toPath()));
    }

    /** A missing or unreadable description is null, the callers' "no update" case. */
    @Test
    public void missingDescriptionIsNull() throws Exception {
        assertNull(UpdateInfoProvider.getUpdateInfo(base + "/none.xml"));
        File local = tmp.newFile("bad.xml");
        Files.write(local.toPath(), "not xml".getBytes("UTF-8"));
        assertNull(UpdateInfoProvider.getUpdateInfoLocal(local.getAbsolutePath()));
        File ok = tmp.newFile("ok.xml");
        Files.write(ok.toPath(), "<update><version>7</version><validDownload>false</validDownload></update>".getBytes("UTF-8"));
        UpdateInfo info = UpdateInfoProvider.getUpdateInfoLocal(ok.getAbsolutePath());
        assertEquals("7", info.getVersion());
        assertFalse(info.getValidDownload());
        assertEquals("", info.getUrl());
    }
}
