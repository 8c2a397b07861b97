package com.gala.tv.voice;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the iQiyi TV voice SDK's client (com.gala.tv.voice, not served by any registry).
 * The real client binds to the video app's voice service; this one reports the connection at once
 * and hands each event to the app package as a broadcast (action ACTION_VOICE_EVENT).
 */
public class VoiceClient {
    public static final String ACTION_VOICE_EVENT = "com.gala.tv.voice.VOICE_EVENT";

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected(int error);
    }

    private static VoiceClient instance = null;
    private final Context context;
    private final String packageName;
    private ConnectionListener listener = null;
    private boolean connected = false;

    private VoiceClient(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public static synchronized void initialize(Context context, String packageName) {
        instance = new VoiceClient(context, packageName);
    }

    public static synchronized VoiceClient instance() {
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void connect() {
        connected = true;
        if (listener != null) {
            listener.onConnected();
        }
    }

    public void disconnect() {
        connected = false;
        if (listener != null) {
            listener.onDisconnected(0);
        }
    }

    public boolean dispatchVoiceEvent(VoiceEvent event) {
        if (!connected || event == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_VOICE_EVENT);
        intent.setPackage(packageName);
        intent.putExtra("type", event.getType());
        intent.putExtra("keyword", event.getKeyword());
        intent.putExtras(event.getExtras());
        context.sendBroadcast(intent);
        return true;
    }
}
