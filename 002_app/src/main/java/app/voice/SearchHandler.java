/*
 * Base for handlers that report whether they acted on spoken text.
 */
package app.voice;

public abstract class SearchHandler {
    public abstract boolean handle(String packageName, String name);
}
