package com.android.ktv;

/**
 * KTV应用控制器基类
 * <p>
 * 定义了所有KTV应用控制器必须实现的核心方法。
 */
public abstract class BaseVoiceApp {

    public abstract void setEnabled(boolean enabled);

    /**
     * Each handle method returns whether the text was taken as a command. An implementation may
     * route all three through the same parser.
     */
    public abstract boolean handleVoiceCommand(String voiceText);

    public abstract boolean handleSearchCommand(String voiceText);

    public abstract boolean handleNavigationCommand(String voiceText);

    public abstract void openKaraokeApp();

    public abstract boolean isPlaying();

    public abstract void playPreviousSong();

    public abstract void playNextSong();

    public abstract long getPlaybackPosition();

    public abstract boolean isAppInstalled(String packageName);

    public abstract void setPackageName(String packageName);

    public abstract String getPackageName();
    
    public abstract void setPackageOverride(String packageName);
    
    public abstract boolean isSupported(String packageName);

}
