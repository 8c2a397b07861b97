/*
 * Client side of a Binder interface with one call, getRemoteInfo, which returns a string.
 * asInterface uses the in-process implementation when the binder has one under the descriptor, and
 * otherwise wraps the binder in a Proxy. The Proxy sends a request carrying only the interface
 * token, then reads one string back.
 */
package customer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    String getRemoteInfo() throws RemoteException;

    public static abstract class Stub extends Binder implements RemoteService {
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.mibeto.customer.IRemoteService");
            return (localInterface == null || !(localInterface instanceof RemoteService)) ? new Proxy(binder) : (RemoteService) localInterface;
        }

        private static class Proxy implements RemoteService {
            private IBinder remote;

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public String getRemoteInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = "";
                try {
                    data.writeInterfaceToken("com.mibeto.customer.IRemoteService");
                    // The request body holds only the token, and code 2 is the number the service
                    // must map to getRemoteInfo. Flag 0 waits for the reply.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // Both parcels are recycled even if transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
