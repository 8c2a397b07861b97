package app.priledor.device;

import android.content.Context;

public class VisionSystemDevice {
    public DeviceHandler create(Context context) {
        return new PanoraGateway(context);
    }
}
