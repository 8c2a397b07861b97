/*
 * Abstract base that CIBNVideo and ChengchengVideo extend. Each concrete method below only
 * forwards to an abstract one and adds no logic of its own.
 */
package com.sellator.quavador.analyze.video;

public abstract class QuavaDorVideo extends com.android.video.VideoController {
    public abstract String getPackageName();

    public abstract boolean hasVideoApp();

    public abstract void nextVideo();

    public abstract void openVideo();

    public abstract void openVideo(boolean autoPlay);

    public abstract void preVideo();

    public abstract boolean searchByActorName(String name);

    public abstract boolean searchByActorName(String name, String text);

    public abstract boolean searchByRawName(String name);

    public abstract boolean searchByRawName(String actorName, String rawName);

    public abstract void setPackageName(String name);

    public abstract void setApiPackageName(String name);

    public abstract long getDelayTime();

    public abstract boolean needPreRun();

    // The plug-in controller drives every handler through com.android.video.VideoController;
    // these map its slots onto the names above.
    public void playNext() { nextVideo(); }

    public void playPrevious() { preVideo(); }

    public boolean needsLaunch() { return needPreRun(); }

    public long getDelay() { return getDelayTime(); }

    public void launchVideo(boolean doLaunch) { openVideo(doLaunch); }

    /**
     * A single command string goes to the one-argument searchByActorName, which in both handlers
     * shown runs the whole voice-command chain, not only an actor search.
     */
    public boolean handleCommand(String command) { return searchByActorName(command); }

    /**
     * Argument order is kept: text becomes the name and command the raw name, and both handlers
     * shown decide by command.
     */
    public boolean handleCommandText(String text, String command) { return searchByRawName(text, command); }

    public boolean isAppInstalled() { return hasVideoApp(); }

    public void setServicePackage(String servicePackage) { setApiPackageName(servicePackage); }
}
