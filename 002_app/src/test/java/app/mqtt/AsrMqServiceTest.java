package app.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sellator.quavador.StartNetwork;
import com.sellator.quavador.authorize.CustomerController;

import app.SkillRig;
import io.moquette.broker.Server;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone pairing through a real MQTT broker (Moquette) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AsrMqServiceTest {
    @Rule
    public final SkillRig rig = new SkillRig(AsrMqService.class);
    private Server broker = new Server();
    private MqttClient phone;
    private final LinkedBlockingQueue<String> toPhone = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.disconnectForcibly(0, 100);
        broker.stopServer();
    }

    /** Connects phone-1 once the TV is on the broker too, sends its pair request and returns the TV's reply. */
    private JSONObject pairPhone() throws Exception {
        String base = "sylelin/" + CustomerController.getInstance(rig.app).getSoftUUID();
        phone = new MqttClient(BaseMqService.serverUri, "phone-1", new MemoryPersistence());
        phone.connect();
        phone.subscribe(base + "/phone", (topic, message) -> toPhone.add(new String(message.getPayload(), "UTF-8")));
        for (int i = 0; i < 100 && broker.listConnectedClients().size() < 2; i++) Thread.sleep(50);
        Thread.sleep(300); // the TV subscribes once connected

        phone.publish(base + "/tv", "{\"action\":\"pair\",\"id\":\"phone-1\",\"name\":\"Mi 9\"}".getBytes("UTF-8"), 1, false);
        return new JSONObject(toPhone.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aPhonePairsOverMqttAndTheListIsCleared() throws Exception {
        StartNetwork.startBroker(broker);

        List<Integer> status = new ArrayList<>();
        AsrMqService tv = AsrMqService.getInstance(rig.app);
        tv.setStatusHandler(new Handler(Looper.getMainLooper(), msg -> status.add(msg.what)));

        JSONObject reply = pairPhone();
        assertEquals("paired", reply.getString("action"));
        assertEquals("phone-1", reply.getString("id"));
        assertEquals("Mi 9", rig.app.getSharedPreferences(BaseMqService.PAIRED_LIST_PREFS, Context.MODE_MULTI_PROCESS)
                .getString("phone-1", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(BaseMqService.MSG_PAIRED_LIST_CHANGED), status);

        tv.clearPairedList(rig.app);
        assertEquals("unpaired", new JSONObject(toPhone.poll(5, TimeUnit.SECONDS)).getString("action"));
        assertTrue(rig.app.getSharedPreferences(BaseMqService.PAIRED_LIST_PREFS, Context.MODE_MULTI_PROCESS).getAll().isEmpty());
    }

    @Test
    public void theTvPairsWhenTheBrokerComesUpAfterItsFirstConnect() throws Exception {
        StartNetwork.startBroker(broker);
        int port = URI.create(BaseMqService.serverUri).getPort();
        broker.stopServer(); // not up when the TV first connects
        AsrMqService.getInstance(rig.app);
        Thread.sleep(300);
        broker = new Server();
        StartNetwork.startBroker(broker, port);

        JSONObject reply = pairPhone();
        assertEquals("paired", reply.getString("action"));
    }
}
