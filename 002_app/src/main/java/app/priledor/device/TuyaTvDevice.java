package app.priledor.device;

import android.content.Context;

public class TuyaTvDevice {
    public DeviceHandler create(Context context) {
        return new TuyaTvGateway(context);
    }
}
