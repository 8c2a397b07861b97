package app.priledor.device;

import android.content.Context;

public class TyiotDevice {
    public DeviceHandler create(Context context) {
        return new TuyaIotGateway(context);
    }
}
