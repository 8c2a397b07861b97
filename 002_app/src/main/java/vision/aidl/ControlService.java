/*
 * Client proxy for a remote control service: asInterface wraps an IBinder, and the proxy sends
 * either a version query or a command made of three strings. Both calls write the interface token
 * first, read a string reply only after checking for a remote exception, and recycle their parcels
 * in finally blocks.
 */
package vision.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ControlService extends IInterface {
    public abstract String getVersion() throws RemoteException;
    public abstract String sendCommand(String methodName, String gestureName, String room) throws RemoteException;

    public static abstract class ControlServiceStub extends android.os.Binder implements ControlService {
        public static ControlService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                android.os.IInterface iface = binder.queryLocalInterface("com.panora.vision_system.server.IControllAidlInterface");
                // A binder from this process is returned as the local implementation, and any
                // other binder gets a new proxy on each call.
                return iface != null && iface instanceof ControlService ?(ControlService)iface:new ControlServiceStub.ControlServiceProxy(binder);
            }
        }

        private static class ControlServiceProxy implements ControlService {
            private android.os.IBinder remote;

            ControlServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();


                String result;
                try {
                    data.writeInterfaceToken("com.panora.vision_system.server.IControllAidlInterface");
                    // getVersion uses code 2 and sendCommand uses code 1, and both must match the
                    // service's numbering.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // readString returns null when the service wrote a null string.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String sendCommand(String methodName, String gestureName, String room) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();


                String result;
                try {
                    data.writeInterfaceToken("com.panora.vision_system.server.IControllAidlInterface");
                    // The three strings are written in parameter order, and the service reads them
                    // back in that same order. Reordering these writes changes which value it
                    // takes as method, gesture or room.
                    data.writeString(methodName);
                    data.writeString(gestureName);
                    data.writeString(room);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
