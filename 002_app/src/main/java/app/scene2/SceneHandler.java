package app.scene2;

/**
 * Abstract handler for voice scene implementations.
 */
public abstract class SceneHandler {
    /**
     * Try to match and execute a scene action based on the spoken text.
     *
     * @return true if a command was matched and dispatched.
     */
    public abstract boolean matchAndSend(String text);

    /**
     * Update the active keyword list.
     *
     * @return true if the keywords were accepted.
     */
    public abstract boolean setKeywords(String[] keywords);

    /**
     * Set the human-friendly label for this scene app.
     */
    public abstract void setLabel(String label);

    /**
     * Set the target package used when dispatching actions.
     */
    public abstract void setPackageName(String packageName);
}
