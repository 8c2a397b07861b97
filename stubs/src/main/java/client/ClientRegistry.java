package client;

import android.content.Context;

import com.sellator.quavador.log.MyLog;

/**
 * Stand-in for the LAN clients (the phone and remote devices behind the UDP attention channel),
 * which are other machines: it logs each heartbeat and what would be handed on to a client.
 */
public class ClientRegistry {
    private static final String TAG = "ClientRegistry";
    private static ClientRegistry instance;

    public static synchronized ClientRegistry get(Context context) {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        return instance;
    }

    public void onHeartbeat(String address) {
        MyLog.d(TAG, "heartbeat from " + address);
    }

    public void sendBytes(String address, byte[] data) {
        MyLog.d(TAG, "UAT " + data.length + " bytes for " + address);
    }

    public void sendText(String address, String text) {
        MyLog.d(TAG, "INF for " + address + ": " + text);
    }
}
