package com.gala.tv.voice;

import android.os.Bundle;

/**
 * Stand-in for the iQiyi TV voice SDK's event (com.gala.tv.voice): a type, a keyword and extras.
 */
public class VoiceEvent {
    private final String type;
    private final String keyword;
    private final Bundle extras = new Bundle();

    VoiceEvent(String type, String keyword) {
        this.type = type;
        this.keyword = keyword;
    }

    public String getType() {
        return type;
    }

    public String getKeyword() {
        return keyword;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtras(Bundle bundle) {
        extras.putAll(bundle);
    }

    @Override
    public String toString() {
        return type + ":" + keyword + " " + extras;
    }
}
