/*
 * Declares what a voice-command handler provides: an availability check, dispatch of recognized
 * text, launching the music app, and three setters.
 */
package app.karaoke2;

public abstract class CommandHandler {
    public abstract boolean isAvailable();
    public abstract boolean handleText(String text);
    public abstract void openMusicApp();
    public abstract void setAction(String action);
    public abstract void setTargetPackage(String targetPackage);
    public abstract void setPackageName(String packageName);
}
