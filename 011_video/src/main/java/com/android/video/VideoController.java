/*
 * Contract each video app controller implements, so callers can launch an app, pass it recognized
 * voice text and ask whether it is installed. setDelay and setNeedsLaunch default to doing
 * nothing; everything else must be implemented.
 */
package com.android.video;

public abstract class VideoController {

    public abstract void openVideo();

    public abstract void playNext();

    public abstract void playPrevious();

    public abstract boolean needsLaunch();

    public void setDelay(long ms) {
    }

    public abstract long getDelay();

    public abstract void launchVideo(boolean doLaunch);

    public abstract boolean handleCommand(String command);

    public abstract boolean handleCommandText(String text, String command);

    public abstract void setPackageName(String packageName);

    public abstract String getPackageName();

    public abstract boolean isAppInstalled();

    public abstract void setServicePackage(String servicePackage);

    public void setNeedsLaunch(boolean needsLaunch) {
    }
}
