package app.karaoke2;

/**
 * Contract for turning recognized speech text into music-app actions.
 */
public abstract class CommandHandler {
    public abstract boolean isAvailable();
    public abstract boolean handleText(String text);
    public abstract void openMusicApp();
    public abstract void onRecognized(String text);
    public abstract void onFinished(String text);
    public abstract void setPendingText(String text);
}
