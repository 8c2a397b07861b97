/*
 * Keeps one MQTT service per process, built lazily from the first Context, and builds its topics
 * from this device's soft UUID when one is available.
 */
package app.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.log.MyLog;

public class AsrMqService extends BaseMqService {

    private Context context2;

    private static AsrMqService instance;

    public static AsrMqService getInstance(Context context) {
        if (instance == null) {
            instance = new AsrMqService(context);
        }
        return instance;
    }

    private AsrMqService(Context context) {
        super(context);
        MyLog.d("AsrMqService", "create instance--------");
        context2 = context;
        init();
    }

    /**
     * With an empty UUID no topics are built, and nothing more happens until resetRegistration
     * runs with a UUID present.
     */
    private void init() {
        String uuid = CustomerController.getInstance(context2).getSoftUUID();
        if (!TextUtils.isEmpty(uuid)) {
            buildTopics(null, uuid);
        }
    }

    /**
     * The client id is rebuilt before the topics are built again.
     */
    public void resetRegistration() {
        buildClientId();
        init();
    }
}
