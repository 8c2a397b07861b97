package com.sellator.quavador.analyze.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sellator.quavador.R;

import example.weather.WeatherServer;

import java.util.List;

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
public class WeatherServiceTest {
    private final WeatherServer server = new WeatherServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Starts the service with a sentence and waits for the card it shows. */
    static View ask(String sentence) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        int shown = wm.getViews().size();
        Intent intent = new Intent(context, WeatherService.class).putExtra("asr.weather.query", sentence);
        Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            List<View> views = wm.getViews();
            if (views.size() > shown) {
                return views.get(views.size() - 1);
            }
            Thread.sleep(50);
        }
        return null;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void namedCityAndDayShowsThatDaysCard() throws Exception {
        View card = ask("上海明天天气怎么样");
        assertNotNull(card);
        assertEquals("上海", text(card, R.id.textview_city));
        assertEquals("明天", text(card, R.id.textview_weather_day));
        WeatherInfo tomorrow = WeatherUtil.getInstance(card.getContext()).getWeatherInfoList().get(1);
        assertEquals(tomorrow.description, text(card, R.id.textview_weather_description));
    }

    @Test
    public void todayWithoutACityUsesTheServersCityAndTheComingDaysShowTheOverview() throws Exception {
        View card = ask("今天天气怎么样");
        assertNotNull(card);
        assertEquals("今天", text(card, R.id.textview_weather_day));
        card = ask("北京未来几天的天气");
        assertEquals("北京", text(card, R.id.textview_city));
        assertNotNull(card.findViewById(R.id.textview_next3_week));
    }
}
