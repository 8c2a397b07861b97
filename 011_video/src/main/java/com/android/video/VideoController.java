package com.android.video;

/**
 * Base for per-app voice controllers. Each one turns recognized command text into intents for one
 * video app and reports whether it consumed the command.
 */
public abstract class VideoController {

    public abstract void openVideo();

    public abstract void playNext();

    public abstract void playPrevious();

    public abstract boolean isPlaying();

    public void setStepMillis(long ms) {
    }

    public abstract long getPosition();

    public abstract void launchVideo(boolean doLaunch);

    public abstract boolean handleCommand(String command);

    public abstract boolean handleCommandText(String text, String command);

    public abstract void setPackageName(String packageName);

    public abstract String getPackageName();

    public abstract boolean isAppInstalled();

    public abstract void setSearchText(String searchText);

    public void setPaused(boolean paused) {
    }
}
