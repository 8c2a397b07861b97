package snacks;

/**
 * A snacks app's voice commands: handle reports whether the app took the sentence.
 */
public abstract class CommandHandler {
    public abstract boolean handle(String text);
}
