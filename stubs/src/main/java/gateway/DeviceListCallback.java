package gateway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the IoT gateway app's (com.erazltv.sellator) device-list callback interface, whose
 * AIDL is that app's own: the gateway calls it back in the same process here.
 */
public interface DeviceListCallback extends IInterface {

    void onDeviceListChanged(String json);

    abstract class DeviceListCallbackStub extends Binder implements DeviceListCallback {
        private static final String DESCRIPTOR = "gateway.DeviceListCallback";

        public DeviceListCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
