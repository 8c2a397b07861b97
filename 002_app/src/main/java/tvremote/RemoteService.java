/*
 * Declares a binder interface for a remote service that reports its top activity as a string and
 * accepts CustomerCallback registrations. asInterface returns a same-process implementation
 * directly, or else a proxy. The proxy writes the interface token and arguments into a parcel,
 * performs a synchronous transact with the method's code, and reads back any remote exception and
 * result.
 */
package tvremote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    /**
     * Provides a client proxy for a remote IRemoteService.
     */
    abstract class RemoteServiceStub extends Binder implements RemoteService {
        private static final String DESCRIPTOR = "com.sellator.TVManager.IRemoteService";
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION that must match the remote service's
         * numbering. They do not follow declaration order: getTopActivity is +1,
         * unregisterCallback +2 and registerCallback +3.
         */
        private static final int TRANSACTION_getTopActivity = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class RemoteServiceProxy implements RemoteService {
            private IBinder remote;

            RemoteServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void registerCallback(CustomerCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface writes the callback's binder, through which the service
                    // can later call back into this process; a null callback is written as a null
                    // binder.
                    _data.writeStrongInterface(callback);
                    this.remote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getTopActivity() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getTopActivity, _data, _reply, 0);
                    _reply.readException();
                    // The result string is read only after readException succeeds. If the remote
                    // side threw, the exception propagates and the finally block still recycles
                    // both parcels.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void unregisterCallback(CustomerCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static RemoteService asInterface(IBinder binder) {
            // Returns null for a null binder; otherwise the proxy is used whenever the local
            // interface is absent or is not a RemoteService.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local == null || !(local instanceof RemoteService))
                    ? new RemoteServiceProxy(binder)
                    : (RemoteService) local;
        }

    }

    void registerCallback(CustomerCallback callback) throws RemoteException;

    String getTopActivity() throws RemoteException;

    void unregisterCallback(CustomerCallback callback) throws RemoteException;
}
