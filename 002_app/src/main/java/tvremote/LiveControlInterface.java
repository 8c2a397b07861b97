/*
 * Declares a binder interface with one call that sends a command string and an extras string to
 * another process. asInterface turns an IBinder into a LiveControlInterface. It returns the object
 * itself when it lives in the same process, and otherwise wraps it in a proxy that marshals the
 * call into parcels.
 */
package tvremote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for ILiveControlInterface.
 */
public interface LiveControlInterface extends IInterface {
    /**
     * Provides a client proxy for a remote ILiveControlInterface.
     */
    abstract class LiveControlInterfaceStub extends Binder implements LiveControlInterface {
        private static final String DESCRIPTOR = "com.sellator.quavador.aiopen.ILiveControlInterface";
        private static final int TRANSACTION_sendLiveCommand = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class LiveControlInterfaceProxy implements LiveControlInterface {
            private IBinder remote;

            LiveControlInterfaceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void sendLiveCommand(String command, String extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token, command and extras must be written in the order the remote side
                    // reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeString(extras);
                    // Flags 0 make the call synchronous. readException then rethrows any exception
                    // the remote side reported, and the finally block recycles both parcels even
                    // when it does.
                    this.remote.transact(TRANSACTION_sendLiveCommand, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static LiveControlInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A local object that does not implement this interface is still wrapped in a proxy.
            return (local == null || !(local instanceof LiveControlInterface))
                    ? new LiveControlInterfaceProxy(binder)
                    : (LiveControlInterface) local;
        }
    }

    void sendLiveCommand(String command, String extras) throws RemoteException;
}
