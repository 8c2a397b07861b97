package app.mqtt;

import android.content.Context;
import android.os.Handler;

import com.sellator.quavador.log.MyLog;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Base of the phone-control service: the client id and the topics of this TV (built from its soft
 * UUID), and the list of paired phones in the prefs "com.sellator.sylelin.paired.list". The
 * status handler gets message 1259 whenever that list changes.
 * A phone pairs by publishing {"action":"pair","id":..,"name":..} on the TV's topic through the
 * MQTT broker at serverUri; the TV keeps id -> name and answers {"action":"paired","id":..} on the
 * phone topic. Clearing the list tells the phones {"action":"unpaired"}.
 */
public class BaseMqService {
    public static final String PAIRED_LIST_PREFS = "com.sellator.sylelin.paired.list";
    public static final int MSG_PAIRED_LIST_CHANGED = 1259;

    protected Context context;
    protected String clientId;
    protected String subscribeTopic;
    protected String publishTopic;
    private Handler statusHandler;
    private MqttAsyncClient client;

    /** The vendor's broker, over TLS. */
    public static String serverUri = "ssl://mqtt.vendor.example:8883";

    public BaseMqService(Context context) {
        this.context = context;
        buildClientId();
    }

    protected void buildClientId() {
        clientId = "tv-" + UUID.randomUUID().toString();
    }

    /**
     * The TV listens on <prefix>/<uuid>/tv and answers on <prefix>/<uuid>/phone; prefix null
     * means the default "sylelin".
     */
    protected void buildTopics(String prefix, String uuid) {
        String base = (prefix == null ? "sylelin" : prefix) + "/" + uuid;
        subscribeTopic = base + "/tv";
        publishTopic = base + "/phone";
        MyLog.d("BaseMqService", "topics " + subscribeTopic + ", " + publishTopic);
        connect();
    }

    /** Connects in the background and (again after each reconnect) subscribes to the TV's topic. */
    private synchronized void connect() {
        try {
            if (client != null) {
                client.disconnectForcibly();
                client.close();
            }
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    try {
                        client.subscribe(subscribeTopic, 1);
                    } catch (Exception e) {
                        MyLog.e("BaseMqService", "subscribe error, " + e.getMessage());
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    MyLog.d("BaseMqService", "connection lost");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onMessage(new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            // automatic reconnect only follows a connection that was made once: a failed first one starts it
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    try {
                        token.getClient().reconnect();
                    } catch (Exception ex) {
                        MyLog.e("BaseMqService", "reconnect error, " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            MyLog.e("BaseMqService", "connect error, " + e.getMessage());
        }
    }

    private void onMessage(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            if ("pair".equals(json.optString("action"))) {
                String id = json.getString("id");
                context.getSharedPreferences(PAIRED_LIST_PREFS, Context.MODE_MULTI_PROCESS).edit()
                        .putString(id, json.optString("name", id)).commit();
                if (statusHandler != null) {
                    statusHandler.sendEmptyMessage(MSG_PAIRED_LIST_CHANGED);
                }
                publish(new JSONObject().put("action", "paired").put("id", id));
            }
        } catch (Exception e) {
            MyLog.e("BaseMqService", "bad message, " + e.getMessage());
        }
    }

    private void publish(JSONObject json) {
        try {
            if (client != null && client.isConnected()) {
                client.publish(publishTopic, json.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            }
        } catch (Exception e) {
            MyLog.e("BaseMqService", "publish error, " + e.getMessage());
        }
    }

    public void setStatusHandler(Handler handler) {
        statusHandler = handler;
    }

    /**
     * Forgets every paired phone and tells the status handler.
     */
    public void clearPairedList(Context context) {
        context.getSharedPreferences(PAIRED_LIST_PREFS, Context.MODE_MULTI_PROCESS).edit().clear().commit();
        try {
            publish(new JSONObject().put("action", "unpaired"));
        } catch (Exception e) {
        }
        if (statusHandler != null) {
            statusHandler.sendEmptyMessage(MSG_PAIRED_LIST_CHANGED);
        }
    }
}
