/*
 * Abstract contract for a live-TV backend driven by recognized speech: it brings the player up,
 * tunes by name or number, steps to the next or previous channel and refreshes channel data. The
 * boolean open methods report whether the text was acted on.
 */
package com.sellator.quavador.analyze.live;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;

public abstract class QuavaDorLive {
    public abstract void nextChannel();

    public abstract void openLive();

    public abstract boolean openByChannelName(String channelName);

    public abstract boolean openByChannelNumber(String channelNumber);

    public abstract void preChannel();

    public abstract String getPackageName();

    public abstract boolean hasLiveApp();

    public abstract void liveDataUpdate(boolean isForce);

    public abstract void setPackageName(String packageName);

    /**
     * The two-argument forms add a leading string; CloudMediaLive only logs or ignores it before
     * delegating.
     */
    public abstract boolean openByChannelNumber(String flag, String channelNum);

    public abstract boolean openByChannelName(String flag, String channelName);

    public abstract void setApiPackageName(String apiPackageName);

    public abstract void setLiveDataInfo(LiveDataInfo liveDataInfo);

    public abstract boolean needPreRun();

    public abstract long getDelayTime();
}
