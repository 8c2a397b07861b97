/*
 * Client-side binding for a data service in another process: asInterface turns an IBinder into a
 * DataManagerService, and each proxy call marshals its argument, sends it under a fixed
 * transaction code and unmarshals the reply. DataInfo travels as a nullable parcelable through
 * ServiceParcelHelper. Register and unregister send the callback's binder, which lets the service
 * later call onDataReceived on a DataCallbackStub. Every proxy method obtains two parcels and
 * recycles both in a finally block, so they return to the pool even when transact or readException
 * throws.
 */
package datamanager.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dazzle.system.service.aidl.DataInfo;

public interface DataManagerService extends IInterface {
    public abstract boolean verifyData(DataInfo info) throws RemoteException;
    public abstract void registerCallback(DataCallback callback) throws RemoteException;
    public abstract DataInfo processData(DataInfo info) throws RemoteException;
    public abstract void unregisterCallback(DataCallback callback) throws RemoteException;

    public static abstract class DataManagerStub extends android.os.Binder implements DataManagerService {
        public static DataManagerService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.dazzle.system.service.aidl.IDataManagerService");
                // When the binder lives in this process, queryLocalInterface returns the
                // implementation itself and calls skip marshaling; otherwise the binder is wrapped
                // in a new proxy.
                return iface != null && iface instanceof DataManagerService ?(DataManagerService)iface:new DataManagerStub.DataManagerProxy(binder);
            }
        }

        private static class DataManagerProxy implements DataManagerService {
            private IBinder remote;

            DataManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public DataInfo processData(DataInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();


                DataInfo dataInfo;
                try {
                    data.writeInterfaceToken("com.dazzle.system.service.aidl.IDataManagerService");
                    ServiceParcelHelper.writeParcelable(data, info, 0);
                    // Codes 1 to 4 map to processData, verifyData, registerCallback and
                    // unregisterCallback, and the service must use the same numbering or a call
                    // reaches the wrong method.
                    this.remote.transact(1, data, reply, 0);

                    // readException rethrows any exception the service reported, so the DataInfo
                    // is parsed only after the remote call succeeded.
                    reply.readException();
                    dataInfo = (DataInfo)ServiceParcelHelper.readParcelable(reply, DataInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return dataInfo;
            }

            @Override
            public boolean verifyData(DataInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();


                boolean result = false;
                try {
                    data.writeInterfaceToken("com.dazzle.system.service.aidl.IDataManagerService");
                    ServiceParcelHelper.writeParcelable(data, info, 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // The service answers with an int: any nonzero value is true and zero is
                    // false.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void registerCallback(DataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dazzle.system.service.aidl.IDataManagerService");
                    // Only the callback's binder is written, so the service can call back into
                    // this process through it.
                    data.writeStrongInterface(callback);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(DataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dazzle.system.service.aidl.IDataManagerService");
                    data.writeStrongInterface(callback);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

    public abstract class ServiceParcelHelper {
        static Object readParcelable(Parcel in, android.os.Parcelable.Creator creator) {
            return readParcelableValue(in, creator);
        }

        static void writeParcelable(Parcel out, Parcelable parcelable, int i) {
            writeParcelableValue(out, parcelable, i);
        }

        /**
         * A leading 1 marks a present object followed by its own fields, and a 0 marks null.
         * readParcelableValue reads the same flag first, so writer and reader must keep this
         * layout. The flags value passes through to writeToParcel unchanged, and the proxies here
         * always pass 0.
         */
        private static void writeParcelableValue(Parcel out, Parcelable parcelable, int i) {
            if (parcelable != null) {
                out.writeInt(1);
                parcelable.writeToParcel(out, i);
            } else {
                out.writeInt(0);
            }
        }

        private static Object readParcelableValue(Parcel in, android.os.Parcelable.Creator creator) {
            return in.readInt() != 0?creator.createFromParcel(in):null;
        }
    }
}
