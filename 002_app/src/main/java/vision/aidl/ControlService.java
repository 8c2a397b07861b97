package vision.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ControlService extends IInterface {
    public abstract String getVersion() throws RemoteException;
    public abstract String sendCommand(String methodName, String gestureName, String room) throws RemoteException;

    public static abstract class ControlServiceStub extends android.os.Binder implements ControlService {
        /**
         * Returns null for a null binder. A same-process binder is used directly; otherwise calls
         * go through the proxy. The descriptor must match the server's string exactly as written.
         */
        public static ControlService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                android.os.IInterface iface = binder.queryLocalInterface("com.panora.vision_system.server.IControllAidlInterface");
                return (ControlService)(iface != null && iface instanceof ControlService ?(ControlService)iface:new ControlServiceStub.ControlServiceProxy(binder));
            }
        }

        /**
         * Codes follow the server's order: sendCommand is 1 and getVersion is 2. Swapping them
         * would invoke the other method.
         */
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
                Parcel parcel_in = Parcel.obtain();
                Parcel parcel_out = Parcel.obtain();


                String parcel_reply;
                try {
                    parcel_in.writeInterfaceToken("com.panora.vision_system.server.IControllAidlInterface");
                    this.remote.transact(2, parcel_in, parcel_out, 0);
                    parcel_out.readException();
                    parcel_reply = parcel_out.readString();
                } finally {
                    parcel_out.recycle();
                    parcel_in.recycle();
                }

                return parcel_reply;
            }

            @Override
            public String sendCommand(String methodName, String gestureName, String room) throws RemoteException {
                Parcel parcel_in = Parcel.obtain();
                Parcel parcel_out = Parcel.obtain();


                String parcel_reply;
                try {
                    parcel_in.writeInterfaceToken("com.panora.vision_system.server.IControllAidlInterface");
                    // The server reads the three strings in this order. A null argument is sent as
                    // a null string.
                    parcel_in.writeString(methodName);
                    parcel_in.writeString(gestureName);
                    parcel_in.writeString(room);
                    this.remote.transact(1, parcel_in, parcel_out, 0);
                    parcel_out.readException();
                    // May be null if the server wrote a null string.
                    parcel_reply = parcel_out.readString();
                } finally {
                    parcel_out.recycle();
                    parcel_in.recycle();
                }

                return parcel_reply;
            }
        }
    }
}
