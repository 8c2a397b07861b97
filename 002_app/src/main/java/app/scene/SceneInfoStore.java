package app.scene;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last behaviour record: BehaviorService pushes {asrText, category, time} after each handled
 * sentence, and the semantic task reads it back to reuse the last category. Kept in preferences,
 * so it outlives the process.
 */
public class SceneInfoStore {
    private static SceneInfoStore instance;
    private final SharedPreferences prefs;

    private SceneInfoStore(Context context) {
        prefs = context.getSharedPreferences("com.sellator.quavador.behavior", Context.MODE_PRIVATE);
    }

    public static synchronized SceneInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new SceneInfoStore(context);
        }
        return instance;
    }

    public synchronized void push(String json) {
        prefs.edit().putString("scene", json).commit();
    }

    public synchronized String getSceneJson() {
        return prefs.getString("scene", null);
    }
}
