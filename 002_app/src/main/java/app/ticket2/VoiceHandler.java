package app.ticket2;

/**
 * A ticket / map app's voice commands: handleText reports whether the app took the sentence.
 */
public abstract class VoiceHandler {
    public abstract boolean handleText(String text);
}
