package iot;

import android.content.Context;

import app.priledor.device.PrileDorController;

/**
 * The IoT step of the semantic task: the sentence goes to the smart-home gateways
 * (PrileDorController), which run it on the IoT devices they know.
 */
public class IotController {
    private static IotController instance;
    private final Context context;

    private IotController(Context context) {
        this.context = context;
    }

    public static synchronized IotController getInstance(Context context) {
        if (instance == null) {
            instance = new IotController(context);
        }
        return instance;
    }

    public boolean executeIotCommand(String topApp, String text) {
        return PrileDorController.getInstance(context).executeRawAsr(text);
    }
}
