package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AppListUtil {
    /**
     * Returns the keys whose stored value equals value. An empty prefs file gives an empty list.
     */
    public static List findPackagesWithValue(Context context, long value) {
        SharedPreferences prefs = context.getSharedPreferences("com.sellator.quavador.open.applist", 0);
        List<String> packages = new ArrayList();
        for(Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // Every value in this file must be a Long, since other types throw ClassCastException.
            long stored = (Long)entry.getValue();
            if (stored == value) {
                packages.add(key);
            }
        }

        return packages;
    }

    
}
