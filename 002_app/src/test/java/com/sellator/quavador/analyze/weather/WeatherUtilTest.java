package com.sellator.quavador.analyze.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import example.weather.WeatherServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest {
    private final WeatherServer server = new WeatherServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void dayAskedSelectsTheCardAndTheCityIsKeptForTheNextQuestion() throws Exception {
        WeatherUtil util = WeatherUtil.getInstance(RuntimeEnvironment.getApplication());
        JSONObject answer = new JSONObject(util.getWeatherInfoWithAsrText("杭州后天会下雨吗"));
        assertEquals(2, answer.getInt("dayIndex"));
        assertEquals("杭州", util.getCityName());
        WeatherInfo day = util.getWeatherInfoList().get(2);
        assertTrue(answer.getString("weather").startsWith("杭州后天" + day.description));

        // no city named: the last one asked about; "几天" asks for the four-day overview
        answer = new JSONObject(util.getWeatherInfoWithAsrText("这几天天气怎么样"));
        assertEquals(-1, answer.getInt("dayIndex"));
        assertEquals("杭州", util.getCityName());
        assertEquals(4, util.getWeatherInfoList().size());

        assertEquals("101280101", util.searchCityIdResult("广州天气"));
        assertEquals("", util.searchCityIdResult("打开电视"));
    }

    @Test
    public void unreachableServerGivesNoAnswer() {
        server.stop();
        WeatherUtil util = WeatherUtil.getInstance(RuntimeEnvironment.getApplication());
        assertNull(util.getWeatherInfoWithAsrText("今天天气"));
        assertEquals("", util.searchCityIdResult("上海天气"));
    }
}
