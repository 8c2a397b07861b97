/*
 * Sets the contract for every video-app controller: launching its app, handling a spoken command
 * through handleCommand with the foreground package, and holding package name, delay and active
 * state.
 */
package com.sellator.quavador.analyze.video;

public abstract class VideoController {
    public abstract long getDelay();

    public abstract String getPackageName();

    public abstract boolean isActive();

    public abstract void openVideo();

    public abstract void openVideo(boolean fullscreen);

    public abstract boolean handleCommand(String pkg, String command);

    public abstract void setSource(String source);

    public abstract void setDelay(long delay);

    public abstract void setActive(boolean active);

    public abstract void setPackageName(String pkg);
}
