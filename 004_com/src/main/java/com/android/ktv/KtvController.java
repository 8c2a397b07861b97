package com.android.ktv;

/**
 * KTV应用控制器基类
 * <p>
 * 定义了所有KTV应用控制器必须实现的核心方法。
 */
public abstract class KtvController {

    public abstract void setCustomized(boolean enabled);

    /**
     * Each handle method returns whether the text was taken as a command. An implementation may
     * route all three through the same parser.
     */
    public abstract boolean openByRawName(String voiceText);

    public abstract boolean openBySingerName(String voiceText);

    public abstract boolean openBySongName(String voiceText);

    public abstract void open();

    public abstract boolean needLaunchFirst();

    public abstract void preSong();

    public abstract void nextSong();

    public abstract long getLaunchDelay();

    public abstract boolean hasApp(String packageName);

    public abstract void setPackageName(String packageName);

    public abstract String getPackageName();
    
    public abstract void setTargetPackage(String packageName);
    
    public abstract boolean openHomePage(String packageName);

}
