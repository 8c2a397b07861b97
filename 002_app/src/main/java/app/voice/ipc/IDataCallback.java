/*
 * Receiving side of a Binder callback through which a remote service delivers a message string and
 * an integer code. A subclass implements onDataReceived. The Stub attaches itself under its
 * descriptor, and onTransact unpacks incoming calls and invokes onDataReceived.
 */
package app.voice.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataCallback extends IInterface {
    void onDataReceived(String message, int code);

    abstract class Stub extends Binder implements IDataCallback {
        public Stub() {
            this.attachInterface(this, "com.mibeto.voice.IDataCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Every call transaction must carry this interface's token; enforceInterface throws
            // SecurityException when it does not match.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface("com.mibeto.voice.IDataCallback");
            }
            String descriptor = "com.mibeto.voice.IDataCallback";
            boolean ret = true;

            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return ret;
                case IBinder.FIRST_CALL_TRANSACTION: {
                    // The string is read before the int, matching the order in which the sender
                    // writes them.
                    this.onDataReceived(data.readString(), data.readInt());
                    reply.writeNoException();
                    return ret;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
