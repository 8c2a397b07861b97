package app.shopping;

/**
 * A shop app's voice commands: handle(text, cmd) reports whether the app took the command.
 */
public abstract class KtvAppHandler {
    public abstract boolean handle(String text, String cmd);
}
