package translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import example.translate.TranslateServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranslationRepositoryTest {
    private final TranslateServer server = new TranslateServer();
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        int port = server.start();
        System.setProperty("https.proxyPort", String.valueOf(port));
        // plain HTTP stops at the same proxy, which only tunnels: the query must go over HTTPS
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void languageIndexChoosesTheDirectionAndNothingKnownGivesNull() {
        TranslationRepository repo = TranslationRepository.getInstance(RuntimeEnvironment.getApplication());
        TranslationResult zh = repo.translate("我喜欢苹果", 0);
        assertEquals("我喜欢苹果", zh.original);
        assertEquals("I like apple", zh.translated);
        assertEquals("早上好", repo.translate("Good morning", 1).translated);
        assertNull(repo.translate("@@@", 0));
        assertNull(repo.translate("", 0));
    }
}
