/*
 * A process-wide singleton that reads the sound, vibrate and prediction flags from
 * SharedPreferences into static fields, once, when the first instance is created. Later
 * getInstance calls return the same instance without reloading, so later preference changes are
 * not seen. Because assertionsOff is true, the preferences passed after the first call are not
 * checked or used.
 */
package inputmethod;

import android.content.SharedPreferences;

public class SettingsManager {
    private static SharedPreferences preferences;
    private static SettingsManager instance;
    private static boolean soundEnabled;
    private static boolean vibrateEnabled;
    private static boolean predictionEnabled;
    private static int refCount = 0;
    private static final boolean assertionsOff = true;

    protected SettingsManager(SharedPreferences preferences) {
        this.preferences = preferences;
        loadSettings();
    }

    public static SettingsManager getInstance(SharedPreferences preferences) {
        if (instance == null) {
            instance = new SettingsManager(preferences);
        }

        if (!assertionsOff) {
           if (preferences != SettingsManager.preferences) {
            throw new AssertionError();
           }
        }

        refCount++;

        return instance;
    }

    private void loadSettings() {
        // Defaults apply when a key is absent: sound on, vibrate off, prediction on.
        soundEnabled = preferences.getBoolean("Sound", true);
        vibrateEnabled = preferences.getBoolean("Vibrate", false);
        predictionEnabled = preferences.getBoolean("Prediction", true);
    }

    public static boolean isPredictionEnabled() {
        return predictionEnabled;
    }

}
