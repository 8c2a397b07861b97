package app.priledor.device;

import android.content.Context;

public class SmartControlDevice {
    public DeviceHandler create(Context context) {
        return new SmartControlGateway(context);
    }
}
