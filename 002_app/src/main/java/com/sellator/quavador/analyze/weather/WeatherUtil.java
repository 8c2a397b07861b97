package com.sellator.quavador.analyze.weather;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the weather server for the city and day named in a sentence and keeps the last answer:
 * the city, the current temperature and the four-day forecast that the cards show.
 */
public class WeatherUtil {
    private static String TAG = "WeatherUtil";
    private static WeatherUtil instance = null;
    private static final String WEATHER_URL = "http://weather.example/weather/1.0/";

    private Context context;
    private String cityName = "";
    private String tempNow = "";
    private ArrayList<WeatherInfo> weatherInfoList = new ArrayList<>();

    private WeatherUtil(Context context) {
        this.context = context;
    }

    public static synchronized WeatherUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherUtil(context);
        }
        return instance;
    }

    private JSONObject request(String path, String text) {
        HttpURLConnection conn = null;
        try {
            String url = WEATHER_URL + path + "?text=" + Uri.encode(text)
                    + "&city=" + Uri.encode(cityName);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            MyLog.e(TAG, "weather request failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The id of the city named in the text, or "" when it names none the server knows.
     */
    public String searchCityIdResult(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        JSONObject city = request("city", text);
        return city == null ? "" : city.optString("cityId");
    }

    /**
     * Returns {"weather": spoken advice, "dayIndex": day asked for (0 = today, -1 = the coming days)}, or null on failure.
     */
    public synchronized String getWeatherInfoWithAsrText(String text) {
        JSONObject result = request("query", text);
        if (result == null) {
            return null;
        }
        try {
            ArrayList<WeatherInfo> list = new ArrayList<>();
            JSONArray forecast = result.getJSONArray("forecast");
            for (int i = 0; i < forecast.length(); i++) {
                JSONObject day = forecast.getJSONObject(i);
                WeatherInfo info = new WeatherInfo();
                info.week = day.optString("week");
                info.description = day.optString("description");
                info.tempL = day.optString("tempL");
                info.tempH = day.optString("tempH");
                list.add(info);
            }
            // dayIndex -1 means the coming days as a whole (the four-day card).
            int dayIndex = result.optInt("dayIndex", 0);
            if (dayIndex >= list.size() || list.isEmpty()) {
                return null;
            }
            cityName = result.getString("city");
            tempNow = result.optString("tempNow");
            weatherInfoList = list;
            String weather;
            if (dayIndex < 0) {
                weather = cityName + "未来几天";
                for (WeatherInfo day : list) {
                    weather += "，" + day.week + day.description + "，" + day.tempL + "，" + day.tempH;
                }
            } else {
                WeatherInfo day = list.get(dayIndex);
                String[] dayWords = {"今天", "明天", "后天", "大后天"};
                weather = cityName + (dayIndex < dayWords.length ? dayWords[dayIndex] : day.week)
                        + day.description + "，" + day.tempL + "，" + day.tempH;
                if (dayIndex == 0 && !TextUtils.isEmpty(tempNow)) {
                    weather += "，当前温度" + tempNow;
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("weather", weather + "。");
            answer.put("dayIndex", dayIndex);
            return answer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<WeatherInfo> getWeatherInfoList() {
        return weatherInfoList;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTempNow() {
        return tempNow;
    }
}
