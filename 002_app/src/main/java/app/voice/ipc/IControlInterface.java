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
            if (binder == null) {
                return null;
            }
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
                Parcel parcel0 = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel0.writeInterfaceToken("com.mibeto.voice.IControlInterface");
                    parcel0.writeStrongInterface(cb);
                    this.remote.transact(3, parcel0, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel0.recycle();
                }
            }

            @Override
            public int sendCommand(String command) throws RemoteException {
                int ret = 0;
                Parcel parcel0 = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel0.writeInterfaceToken("com.mibeto.voice.IControlInterface");
                    parcel0.writeString(command);
                    this.remote.transact(2, parcel0, parcel1, 0);
                    parcel1.readException();
                    ret = parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel0.recycle();
                }
                return ret;
            }

            @Override
            public void unregisterCallback(IDataCallback cb) throws RemoteException {
                Parcel parcel0 = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel0.writeInterfaceToken("com.mibeto.voice.IControlInterface");
                    parcel0.writeStrongInterface(cb);
                    this.remote.transact(4, parcel0, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel0.recycle();
                }
            }
        }
    }
}
