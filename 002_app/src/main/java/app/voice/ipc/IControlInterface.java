/*
 * Client side of a Binder interface that sends text commands to a voice control service and
 * registers a callback for the data it returns. asInterface returns the local object when the
 * binder is in the same process, and otherwise wraps it in Proxy. Proxy marshals each call into a
 * Parcel with the interface token and a fixed transaction code. The service side must map codes 2,
 * 3 and 4 to sendCommand, registerCallback and unregisterCallback, with the same token and
 * argument order.
 */
package app.voice.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IControlInterface extends IInterface {
    void registerCallback(IDataCallback cb) throws RemoteException;

    int sendCommand(String command) throws RemoteException;

    void unregisterCallback(IDataCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IControlInterface {
        public static IControlInterface asInterface(IBinder binder) {
            // A null binder gives a null interface rather than a proxy.
            if (binder == null) {
                return null;
            }
            // A binder from the same process returns its implementation directly, so no Parcel
            // marshalling happens.
            IInterface iInterface = binder.queryLocalInterface("com.mibeto.voice.IControlInterface");
            if ((iInterface != null) && (iInterface instanceof IControlInterface)) {
                return (IControlInterface) iInterface;
            }
            return new app.voice.ipc.IControlInterface.Stub.Proxy(binder);
        }

        private static class Proxy implements IControlInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCallback(IDataCallback cb) throws RemoteException {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mibeto.voice.IControlInterface");
                    // The callback is written as a binder, so the service can call back into this
                    // process through IDataCallback.
                    data.writeStrongInterface(cb);
                    // Flags of 0 make this a two-way call that waits for the reply.
                    this.remote.transact(3, data, reply, 0);
                    // Rethrows, in this process, an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendCommand(String command) throws RemoteException {
                int ret = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mibeto.voice.IControlInterface");
                    data.writeString(command);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // The result int is read only after readException has confirmed the call
                    // succeeded.
                    ret = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return ret;
            }

            @Override
            public void unregisterCallback(IDataCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mibeto.voice.IControlInterface");
                    data.writeStrongInterface(cb);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
