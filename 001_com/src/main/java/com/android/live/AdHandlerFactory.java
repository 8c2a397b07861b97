package com.android.live;

public abstract class AdHandlerFactory {
    /**
     * Type keys match exactly and are case-sensitive. An unknown, null or empty type yields null.
     */
    public static AdBase createAdHandler(String adType) {
        if (adType == null || adType.isEmpty())
            return null;

        AdBase adb = null;

        if (adType.equals("bootAD")) {
            // Every handler gets the context held by AppContextHolder.
            adb = new BootAd(AppContextHolder.getContext());
        }
        if (adType.equals("PatchAD")) {
            adb = new PatchAd(AppContextHolder.getContext());
        }
        if (adType.equals("WebAD")) {
            adb = new WebAd(AppContextHolder.getContext());
        }
        if (adType.equals("bootADRetURL")) {
            adb = new BootAdRetUrl(AppContextHolder.getContext());
        }

        return adb;
    }
}
