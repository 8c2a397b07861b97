package app.priledor.device;

import android.content.Context;

public class IotGatewayProvider {
    public DeviceHandler create(Context context) {
        return new IotGatewayDevice(context);
    }
}
