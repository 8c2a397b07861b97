package app.scene;

/**
 * What SceneController knows of the scene: the app on top, how long it has been there, and the
 * interval (60..900, doubling) after which the scene status is sent again.
 */
public class SceneInfo {
    public boolean isScreenOn = true;
    public boolean isHome;
    public String topPackage;
    public String topActivity;
    public long sceneDuration;
    public long updateCounter;
    public long updateDuration = 100;

    public void reset() {
        isHome = false;
        topPackage = null;
        topActivity = null;
        sceneDuration = 0;
        updateCounter = 0;
        updateDuration = 100;
    }
}
