/*
 * Contract for a video-player controller: callers route speech through handleCommand, launch the
 * player with openVideo or openVideoChecked, and tune launch behavior with the setters.
 */
package app.video2;

public abstract class VideoController {

    public abstract long getDelay();

    public abstract String getPackageName();

    public abstract boolean needsLaunch();

    public abstract void openVideo();

    public abstract void openVideoChecked(boolean isCheck);

    public abstract boolean handleCommand(String category, String asr);

    public abstract void setSource(String source);

    public abstract void setDelay(long delay);

    public abstract void setNeedsLaunch(boolean needsLaunch);

    public abstract void setPackageName(String packageName);
}
