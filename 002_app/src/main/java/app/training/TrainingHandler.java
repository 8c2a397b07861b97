/*
 * Contract that TrainingController uses to bind, launch and pass text to a handler.
 */
package app.training;

public abstract class TrainingHandler {
    public abstract boolean handleText(String asrText);
    public abstract void setPackageName(String packageName);
    public abstract boolean needsLaunch();
    public abstract void launchApp();
}
