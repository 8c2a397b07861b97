package devicecontrol;

import android.content.Context;

import app.voice.DeviceController;

/**
 * The device-control step of the semantic task: the sentence goes to the device's system service
 * (DeviceController: Bluetooth, Wi-Fi, screen, brightness, power, ...).
 */
public class DeviceControlController {
    private static DeviceControlController instance;
    private final Context context;

    private DeviceControlController(Context context) {
        this.context = context;
    }

    public static synchronized DeviceControlController getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceControlController(context);
        }
        return instance;
    }

    public boolean executeDeviceCommand(String topApp, String text) {
        return DeviceController.getInstance(context).handleCommand(text);
    }
}
