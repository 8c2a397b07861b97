package weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.weather.WeatherService;
import com.sellator.quavador.analyze.weather.WeatherUtil;

/**
 * Voice-driven weather service starter.
 */
public class WeatherVoiceQuery {

    private Context context;
    private static WeatherVoiceQuery instance;

    private WeatherVoiceQuery(Context ctx) {
        this.context = ctx;
    }

    public static WeatherVoiceQuery getInstance(Context ctx) {
        if (instance == null)
            instance = new WeatherVoiceQuery(ctx);
        return instance;
    }

    public static void startWeatherService(Context ctx, String city) {
        Intent intent = new Intent(ctx, WeatherService.class);
        Bundle b = new Bundle();
        b.putString("asr.weather.query", city);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startService(intent);
    }

    /**
     * Process a weather query and start the weather service for it when it applies.
     *
     * @return true if the weather service was started, false otherwise
     */
    public boolean handleWeatherQuery(String rawQuery, boolean explicit) {
        if (TextUtils.isEmpty(rawQuery)) return false;

        // Explicit: only handle if the query names a day or a known city
        boolean cached = !explicit;
        if (explicit) {
            boolean dateMatch = rawQuery.contains("\u4eca\u5929") || rawQuery.contains("\u660e\u5929")
                    || rawQuery.contains("\u540e\u5929") || rawQuery.contains("\u4eca\u65e5")
                    || rawQuery.contains("\u660e\u65e5");
            cached = dateMatch ||
                    !TextUtils.isEmpty(WeatherUtil.getInstance(context).searchCityIdResult(rawQuery));
        }

        if (cached) {
            startWeatherService(context, rawQuery);
            return true;
        }
        return false;
    }
}
