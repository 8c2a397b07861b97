package control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ControlInterface extends IInterface {

    int execute(String namespace, String arg) throws RemoteException;

    List getCommands() throws RemoteException;

    List getDevices() throws RemoteException;

    int getStatus(String namespace) throws RemoteException;

    int queryStatus(String namespace, String arg) throws RemoteException;

    void registerCallback(DataCallback dataCallback) throws RemoteException;

    void reset() throws RemoteException;

    int sendCommand(String namespace, String arg) throws RemoteException;

    int setFloatValue(String namespace, float arg) throws RemoteException;

    int setIntValue(String namespace, int arg) throws RemoteException;

    int setValue(String namespace, String arg) throws RemoteException;

    abstract class Stub extends Binder implements ControlInterface {
        private static final String DESCRIPTOR = "com.smart.IControlInterface";

        private static class ControlInterfaceProxy implements ControlInterface {
            private IBinder remoteBinder;

            ControlInterfaceProxy(IBinder remote) {
                this.remoteBinder = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remoteBinder;
            }

            @Override
            public List getCommands() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remoteBinder.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int queryStatus(String namespace, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    data.writeString(arg);
                    this.remoteBinder.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getDevices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remoteBinder.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setValue(String namespace, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    data.writeString(arg);
                    this.remoteBinder.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int execute(String namespace, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    data.writeString(arg);
                    this.remoteBinder.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remoteBinder.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendCommand(String namespace, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    data.writeString(arg);
                    this.remoteBinder.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setIntValue(String namespace, int arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    data.writeInt(arg);
                    this.remoteBinder.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus(String namespace) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    this.remoteBinder.transact(8, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setFloatValue(String namespace, float arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(namespace);
                    data.writeFloat(arg);
                    this.remoteBinder.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(DataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    this.remoteBinder.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static ControlInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ControlInterface)) {
                return new ControlInterfaceProxy(binder);
            }
            return (ControlInterface) local;
        }
    }
}
