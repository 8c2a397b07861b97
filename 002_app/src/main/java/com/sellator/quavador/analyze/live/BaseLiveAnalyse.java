/*
 * Contract for live-TV voice handlers. handleVoiceText returns whether the recognised text was
 * consumed. The other methods open the default live app, set its package, and push channel or data
 * updates.
 */
package com.sellator.quavador.analyze.live;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;

public abstract class BaseLiveAnalyse {
    public abstract long getTimeout();

    public abstract void setAutoSwitch(boolean isAutoSwitch);

    public abstract boolean isAvailable();

    public abstract boolean handleVoiceText(String top, String text);

    public abstract void openDefaultLive();

    public abstract void onChannelChanged(String id);

    public abstract void updateLiveData(LiveDataInfo info);

    public abstract void setPackageName(String packageName);
}
