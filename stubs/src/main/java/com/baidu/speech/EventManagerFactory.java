package com.baidu.speech;

import android.content.Context;

/**
 * Stand-in for the Baidu speech SDK's factory (bdasr jar, served only from Baidu's portal). It
 * remembers the last manager it made for each kind ("wp" = wake-up), so the host can reach it.
 */
public class EventManagerFactory {
    private static final java.util.Map<String, EventManager> last = new java.util.HashMap<>();

    public static synchronized EventManager create(Context context, String kind) {
        EventManager manager = new EventManager();
        last.put(kind, manager);
        return manager;
    }

    public static synchronized EventManager getLast(String kind) {
        return last.get(kind);
    }
}
