package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AppListUtil {
    /**
     * Returns the keys whose stored value equals y. An empty prefs file gives an empty list.
     */
    public static List findPackagesWithValue(Context context, long y) {
        SharedPreferences prefs = context.getSharedPreferences("com.sellator.quavador.open.applist", 0);
        List<String> listStr = new ArrayList();
        for(Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // Every value in this file must be a Long, since other types throw ClassCastException.
            long v = (Long)entry.getValue();
            if (v == y) {
                listStr.add(key);
            }
        }

        return listStr;
    }

    
}
