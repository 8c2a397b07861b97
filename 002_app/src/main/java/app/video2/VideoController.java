package app.video2;

public abstract class VideoController {

    public abstract long getDelay();

    public abstract String getPackageName();

    public abstract boolean isSupported();

    public abstract void openVideo();

    public abstract void openVideoChecked(boolean isCheck);

    public abstract boolean handleCommand(String category, String asr);

    public abstract void setSource(String source);

    public abstract void setDelay(long delay);

    public abstract void setAutoPlay(boolean autoPlay);

    public abstract void setPendingText(String text);
}
