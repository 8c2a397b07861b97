package com.sellator.quavador.analyze.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sinajs.hq.QuoteServer;
import cn.sinajs.image.ChartServer;

import com.sellator.quavador.R;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StockServiceTest {
    private final QuoteServer server = new QuoteServer();
    private final ChartServer charts = new ChartServer(server);
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(charts.start()));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(charts.sslContext().getSocketFactory());
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        charts.stop();
        server.stop();
    }

    @Test
    public void quoteByNameIsShownAndSpoken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the name -> code list (stockInfo) comes from the semantic package the program unpacks
        SpeechUtils.initSemanticPackage(context, true);
        server.list("sh600519", "贵州茅台", 1700, 1690);
        server.trade("sh600519", 1712.5, 300);

        View card = cardFor(context, "查询贵州茅台的股票");
        assertEquals("贵州茅台(600519)", ((TextView) card.findViewById(R.id.item_stock_name)).getText().toString());
        assertEquals("1712.50", ((TextView) card.findViewById(R.id.item_stock_price)).getText().toString());
        assertEquals("1690.00", ((TextView) card.findViewById(R.id.item_stock_reference)).getText().toString());
        assertNotNull(((ImageView) card.findViewById(R.id.item_stock_chart)).getDrawable());
    }

    @Test
    public void indexByNameIsShownFromTheShippedList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechUtils.initSemanticPackage(context, true);
        server.list("sh000001", "上证指数", 3350.2, 3342.6);
        server.trade("sh000001", 3356.8, 2100000);

        View card = cardFor(context, "上证指数");
        assertEquals("上证指数(000001)", ((TextView) card.findViewById(R.id.item_stock_name)).getText().toString());
        assertEquals("3356.80", ((TextView) card.findViewById(R.id.item_stock_price)).getText().toString());
    }

    private View cardFor(Context context, String query) throws Exception {
        Intent intent = new Intent(context, StockService.class).putExtra("asr.stock.query", query);
        Robolectric.buildService(StockService.class, intent).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View card = null;
        for (int i = 0; i < 200 && card == null; i++) {
            ShadowLooper.idleMainLooper();
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            card = views.isEmpty() ? null : views.get(0);
            Thread.sleep(50);
        }
        assertNotNull(card);
        return card;
    }
}
