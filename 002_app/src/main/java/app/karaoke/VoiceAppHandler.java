/*
 * Abstract contract returned by the factories. handleText takes recognized text and returns
 * whether it was handled. The other methods report package, availability, delay and launch needs,
 * and accept package, source and customization settings.
 */
package app.karaoke;

public abstract class VoiceAppHandler {

    public abstract boolean handleText(String text);

    public abstract void setTargetPackage(String pkg);

    public abstract String getPackageName();

    public abstract void openApp();

    public abstract boolean isAvailable(String text);

    public abstract void setSource(String source);

    public abstract boolean openHomePage(String text);

    public abstract long getDelay();

    public abstract boolean needLaunchFirst();

    public abstract void setCustomized(boolean enabled);

}
