/*
 * Contract each engine fulfils: handle voice text, report whether it needs a launch first, launch,
 * and accept result JSON.
 */
package app.navigation;

public abstract class NavigationEngine {
    public abstract boolean handleVoiceCommand(String callerPackage, String inputText);

    public abstract boolean requiresLaunch();

    public abstract void launchApp();
    public abstract void updatePoiResult(String poiInfo);
}
