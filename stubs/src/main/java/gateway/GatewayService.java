package gateway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the IoT gateway app's (com.erazltv.sellator) service interface. That app is a host
 * that can't be had here: its AIDL descriptor and transaction codes are its own, so asInterface
 * finds only a gateway served in the same process (a test's GatewayServiceStub).
 */
public interface GatewayService extends IInterface {

    void registerDeviceCallback(DeviceListCallback callback) throws RemoteException;

    void unregisterDeviceCallback(DeviceListCallback callback) throws RemoteException;

    void registerSceneCallback(SceneListCallback callback) throws RemoteException;

    void unregisterSceneCallback(SceneListCallback callback) throws RemoteException;

    String getDeviceListJson() throws RemoteException;

    String getSceneListJson() throws RemoteException;

    String executeCommand(String command) throws RemoteException;

    abstract class GatewayServiceStub extends Binder implements GatewayService {
        private static final String DESCRIPTOR = "gateway.GatewayService";

        public GatewayServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GatewayService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof GatewayService ? (GatewayService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
