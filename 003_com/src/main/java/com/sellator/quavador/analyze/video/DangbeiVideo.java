package com.sellator.quavador.analyze.video;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;

/**
 * Dangbei video for the plug-in's list. The app's VideoCommandHandler (com.dangbei.video.select /
 * control / prefer broadcasts) does the work; this maps QuavaDorVideo's names onto it.
 */
public class DangbeiVideo extends QuavaDorVideo {
    private Context context = null;
    private VideoCommandHandler handler = null;

    public DangbeiVideo() {
    }

    public DangbeiVideo(Context context) {
        this.context = context;
        this.handler = new VideoCommandHandler(context);
    }

    @Override
    public String getPackageName() {
        return handler.getPackageName();
    }

    @Override
    public boolean hasVideoApp() {
        return BaseUtils.checkPackageInstalled(context, handler.getPackageName());
    }

    @Override
    public void nextVideo() {
    }

    @Override
    public void openVideo() {
        handler.openVideo();
    }

    @Override
    public void openVideo(boolean autoPlay) {
        handler.openVideo(autoPlay);
    }

    @Override
    public void preVideo() {
    }

    @Override
    public boolean searchByActorName(String name) {
        return handler.handleCommand(null, name);
    }

    @Override
    public boolean searchByActorName(String name, String text) {
        return handler.handleCommand(name, text);
    }

    @Override
    public boolean searchByRawName(String name) {
        return handler.handleCommand(null, name);
    }

    @Override
    public boolean searchByRawName(String actorName, String rawName) {
        return handler.handleCommand(actorName, rawName);
    }

    @Override
    public void setPackageName(String name) {
        handler.setPackageName(name);
    }

    @Override
    public void setApiPackageName(String name) {
        handler.setSource(name);
    }

    @Override
    public long getDelayTime() {
        return handler.getDelay();
    }

    @Override
    public boolean needPreRun() {
        return handler.isActive();
    }
}
