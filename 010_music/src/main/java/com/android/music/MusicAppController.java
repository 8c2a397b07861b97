package com.android.music;

import app.karaoke2.CommandHandler;

/**
 * Base of the music plug-in's per-app controllers. The registry drives them through the
 * CommandHandler slots, the same as the app's own music handlers.
 */
public abstract class MusicAppController extends CommandHandler {
    public abstract void nextSong();

    public abstract void previousSong();

    public abstract boolean isInstalled(String appUrl);

    public abstract boolean handleKeyword(String keyword);

    public abstract boolean handleQuery(String query);
}
