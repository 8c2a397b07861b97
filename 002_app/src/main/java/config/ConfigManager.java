package config;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen as the app last saw it: size in pixels and orientation (Configuration.ORIENTATION_*).
 * Refreshed by update / updateConfiguration when the configuration changes.
 */
public class ConfigManager {
    private static ConfigManager instance;
    private int screenWidth;
    private int screenHeight;
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
            instance.update(context);
        }
        return instance;
    }

    public void update(Context context) {
        updateConfiguration(context.getResources().getConfiguration(), context);
    }

    public void updateConfiguration(Configuration newConfig, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        orientation = newConfig.orientation;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getScreenOrientation() {
        return orientation;
    }
}
