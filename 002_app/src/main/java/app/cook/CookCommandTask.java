package app.cook;

/**
 * A cookbook app's voice commands: handleText reports whether the app took the sentence.
 */
public abstract class CookCommandTask {
    public abstract boolean handleText(String text);
}
