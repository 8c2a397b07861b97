package app.priledor.device;

import android.content.Context;

public class NeuterVersionDevice {
    public DeviceHandler create(Context context) {
        return new JiaruiGateway(context);
    }
}
