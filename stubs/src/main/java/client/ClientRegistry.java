package client;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the LAN clients (the phone and remote devices behind the UDP attention channel),
 * which are other machines: it keeps the last heartbeat of each address and what was handed on
 * to it, so that the service's traffic can be seen.
 */
public class ClientRegistry {
    private static ClientRegistry instance;
    private final HashMap<String, Long> heartbeats = new HashMap<>();
    private final List<String> sent = new ArrayList<>();

    public static synchronized ClientRegistry get(Context context) {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        return instance;
    }

    public synchronized void onHeartbeat(String address) {
        heartbeats.put(address, System.currentTimeMillis());
    }

    public synchronized void sendBytes(String address, byte[] data) {
        sent.add(address + " UAT " + data.length);
    }

    public synchronized void sendText(String address, String text) {
        sent.add(address + " INF " + text);
    }

    public synchronized Long lastHeartbeat(String address) {
        return heartbeats.get(address);
    }

    public synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }
}
