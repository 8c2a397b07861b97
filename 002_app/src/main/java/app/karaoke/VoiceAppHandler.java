package app.karaoke;

public abstract class VoiceAppHandler {

    public abstract boolean handleText(String text);

    public abstract void onResult(String text);

    public abstract String getPackageName();

    public abstract void openApp();

    public abstract boolean isAvailable(String text);

    public abstract void setSource(String source);

    public abstract boolean isExclusive(String text);

    public abstract long getDelay();

    public abstract boolean isSupported();

    public abstract void setListening(boolean listening);

}
