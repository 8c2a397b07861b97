package app.scene;

/**
 * When the semantic task last handled a sentence (ms).
 */
public class SceneClock {
    private static final SceneClock instance = new SceneClock();

    public long lastUpdateTime = 0;

    public static SceneClock getInstance() {
        return instance;
    }
}
