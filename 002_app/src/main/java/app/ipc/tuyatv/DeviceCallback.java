/*
 * Binder callback through which a remote service pushes updated device lists, matched on both
 * sides by the descriptor string below. The nested stub answers interface queries with that
 * descriptor and unpacks transaction 1 into a list of strings for onDevicesUpdated. All other
 * codes go to the default Binder handling.
 */
package app.ipc.tuyatv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 设备数据监听回调
 *
 */
public interface DeviceCallback extends IInterface {
    /**
     * 设备数据更新
     *
     * @param devices 设备列表
     */
    void onDevicesUpdated(List devices);

    /**
     * Subclasses implement onDevicesUpdated; the constructor registers this object as the local
     * interface for the descriptor.
     */
    public static abstract class DeviceCallbackStub extends Binder implements DeviceCallback {
        private static final String DESCRIPTOR = "com.sellator.tuyatv.IDeviceCallbackInterface";

        public DeviceCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION carries no token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Each call transaction must begin with the matching interface token, or
                // enforceInterface throws a SecurityException.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The devices arrive as a list of strings, and the reply carries only the
                // no-exception marker.
                onDevicesUpdated(data.createStringArrayList());
                reply.writeNoException();
                return true;
            }
        }
    }
}
