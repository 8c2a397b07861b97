/*
 * Receives data notifications from another process over Binder. DataCallbackStub unmarshals each
 * incoming parcel and hands the decoded DataInfo to the subclass's onDataReceived. A caller passes
 * such a stub to DataManagerService.registerCallback, and the remote side then invokes
 * FIRST_CALL_TRANSACTION on it.
 */
package datamanager.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dazzle.system.service.aidl.DataInfo;

public interface DataCallback extends IInterface {
    public abstract void onDataReceived(DataInfo info);

    public static abstract class DataCallbackStub extends android.os.Binder implements DataCallback {
        public DataCallbackStub() {
            this.attachInterface(this, "com.dazzle.system.service.aidl.IDataCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call transactions must start with the matching interface token, and enforceInterface
            // throws on a mismatch, so a parcel meant for another interface is rejected before any
            // data is read.
            if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.dazzle.system.service.aidl.IDataCallback");
            }

            if(code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.dazzle.system.service.aidl.IDataCallback");
                return true;
            } else {
                switch(code) {
                case IBinder.FIRST_CALL_TRANSACTION:
                    // The parcel carries an int presence flag followed by the DataInfo body, so a
                    // zero flag reaches onDataReceived as a null argument.
                    this.onDataReceived((DataInfo)CallbackParcelHelper.readParcelable(data, com.dazzle.system.service.aidl.DataInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    public abstract class CallbackParcelHelper {
        static Object readParcelable(Parcel in, android.os.Parcelable.Creator creator) {
            return readParcelableValue(in, creator);
        }

        /**
         * A nonzero leading int means a DataInfo follows and the creator builds it; zero means
         * null, and nothing more is read from the parcel.
         */
        private static Object readParcelableValue(Parcel in, android.os.Parcelable.Creator creator) {
            return in.readInt() != 0?creator.createFromParcel(in):null;
        }
    }
}
