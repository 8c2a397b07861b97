package com.baidu.speech;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu speech SDK's event manager (bdasr jar, served only from Baidu's portal).
 * The native wake-up engine is not here: the manager keeps its listeners and the commands sent to
 * it, and the host (a test, a device) delivers the engine's events with deliver().
 */
public class EventManager {
    private final List<EventListener> listeners = new ArrayList<>();
    private String running;

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** "wp.start" starts listening with the given JSON parameters, "wp.stop" stops. */
    public synchronized void send(String name, String params, byte[] data, int offset, int length) {
        if ("wp.start".equals(name)) {
            running = params;
        } else if ("wp.stop".equals(name)) {
            running = null;
        }
    }

    /** The JSON parameters of the running wake-up, or null when it is stopped. */
    public synchronized String getRunningParams() {
        return running;
    }

    /** Hands an engine event (e.g. "wp.data" with the detected word) to the listeners. */
    public void deliver(String name, String params) {
        List<EventListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (EventListener l : copy) l.onEvent(name, params, null, 0, 0);
    }
}
