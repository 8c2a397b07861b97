package example.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather server (weather.example/weather/1.0/): "city?text=" finds the city
 * named in a sentence, "query?text=&city=" answers the city's current temperature and a four-day
 * forecast with the day the sentence asks for. The forecast comes from a small climate table per
 * city (base temperature, sky pattern) and the date. Runs on 127.0.0.1 with an ephemeral port;
 * the app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 */
public class WeatherServer {
    private static final String[][] CITIES = {
        // name, id, base temperature, sky pattern
        {"北京", "101010100", "12", "晴,多云,阴,小雨,晴,霾"},
        {"上海", "101020100", "18", "多云,小雨,中雨,阴,晴,阵雨"},
        {"广州", "101280101", "24", "雷阵雨,多云,阵雨,晴,大雨,多云"},
        {"深圳", "101280601", "25", "多云,阵雨,晴,雷阵雨,多云,晴"},
        {"杭州", "101210101", "18", "小雨,阴,多云,晴,中雨,多云"},
        {"成都", "101270101", "17", "阴,小雨,阴,多云,雾,小雨"},
        {"哈尔滨", "101050101", "2", "晴,小雪,中雪,多云,晴,大雪"},
        {"乌鲁木齐", "101130101", "8", "晴,扬沙,多云,浮尘,晴,沙尘暴"},
    };
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private HttpServer server;
    public String defaultCity = "北京";
    public LocalDate today = LocalDate.now();

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String[] findCity(String text) {
        for (String[] city : CITIES) {
            if (text != null && text.contains(city[0])) {
                return city;
            }
        }
        return null;
    }

    private static int dayIndex(String text) {
        if (text.contains("几天") || text.contains("未来") || text.contains("一周") || text.contains("最近")) {
            return -1;
        }
        if (text.contains("大后天")) {
            return 3;
        }
        if (text.contains("后天")) {
            return 2;
        }
        if (text.contains("明天") || text.contains("明日")) {
            return 1;
        }
        return 0;
    }

    private String answer(Map<String, String> q) {
        String text = q.getOrDefault("text", "");
        String[] city = findCity(text);
        if (q.containsKey("query") && city == null) {
            city = findCity(q.get("city"));
            if (city == null) {
                city = findCity(defaultCity);
            }
        }
        if (!q.containsKey("query")) {
            return "{\"cityId\":\"" + (city == null ? "" : city[1]) + "\"}";
        }
        int base = Integer.parseInt(city[2]);
        String[] sky = city[3].split(",");
        // seasonal swing: coldest in January, warmest in July
        int season = (int) Math.round(10 * -Math.cos(2 * Math.PI * (today.getDayOfYear() - 15) / 365.0));
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            LocalDate d = today.plusDays(i);
            String desc = sky[(d.getDayOfYear() + city[1].hashCode() % 7 + 7) % sky.length];
            int low = base + season - (desc.contains("雨") || desc.contains("雪") ? 3 : 0) - (i % 2);
            int high = low + (desc.contains("晴") ? 10 : 6);
            days.append(i == 0 ? "" : ",").append("{\"week\":\"").append(WEEK[d.getDayOfWeek().getValue() - 1])
                .append("\",\"description\":\"").append(desc).append("\",\"tempL\":\"低温 ").append(low)
                .append("℃\",\"tempH\":\"高温 ").append(high).append("℃\"}");
        }
        int now = base + season + 4;
        return "{\"city\":\"" + city[0] + "\",\"cityId\":\"" + city[1] + "\",\"tempNow\":\"" + now
            + "℃\",\"dayIndex\":" + dayIndex(text) + ",\"forecast\":[" + days + "]}";
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/query")) {
            q.put("query", "");
        }
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        byte[] body;
        int status = 200;
        if (path.endsWith("/query") || path.endsWith("/city")) {
            body = answer(q).getBytes("UTF-8");
        } else {
            status = 404;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
