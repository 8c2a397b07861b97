package app.story;

/**
 * A story app's voice handler: search hands it a sentence (packageName is the package the
 * sentence is for), bind tells it which package it serves.
 */
public abstract class StoryHandler {
    public abstract boolean search(String packageName, String rawName);

    public abstract void bind(String packageName);
}
