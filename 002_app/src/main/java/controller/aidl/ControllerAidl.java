/*
 * Client side of a Binder interface with two calls: sendCommand sends three strings and gets one
 * string back, and queryStatus sends nothing and gets a string back. Stub.asInterface returns the
 * in-process implementation when the binder has one registered under the interface descriptor.
 * Otherwise it wraps the binder in a Proxy. The Proxy writes each call into a Parcel, runs a
 * synchronous transact with a per-method code, rethrows any exception the service reported, and
 * reads the reply string.
 */
package controller.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ControllerAidl extends IInterface {
    String sendCommand(String first, String second, String third) throws RemoteException;

    String queryStatus() throws RemoteException;

    public static abstract class Stub extends Binder implements ControllerAidl {
        public static ControllerAidl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the object attached to this binder under the descriptor,
            // which is null for a binder in another process, so that case falls through to a
            // Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.panora.vision_system.server.IControllAidlInterface");
            return (localInterface == null || !(localInterface instanceof ControllerAidl)) ? new Proxy(binder) : (ControllerAidl) localInterface;
        }

        private static class Proxy implements ControllerAidl {
            private IBinder remote;

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public String sendCommand(String first, String second, String third) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;
                try {
                    // The token and the write order of the three strings must match what the
                    // service checks and reads, or the call is rejected or gets the wrong
                    // arguments.
                    data.writeInterfaceToken("com.panora.vision_system.server.IControllAidlInterface");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeString(third);
                    // Code 1 selects sendCommand on the service side, and flag 0 makes the call
                    // block until the reply is filled.
                    this.remote.transact(1, data, reply, 0);
                    // Any exception the service wrote into the reply is rethrown here, before the
                    // result string is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String queryStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = "";
                try {
                    data.writeInterfaceToken("com.panora.vision_system.server.IControllAidlInterface");
                    // Code 2 selects queryStatus, so the service must map the same number to the
                    // same method.
                    this.remote.transact(2, data, reply, 0);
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
