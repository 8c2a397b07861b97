/*
 * Declares a binder callback whose single method returns a string, with an abstract stub that a
 * local object extends to answer that call from another process.
 */
package tvremote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomerCallback extends IInterface {
    /**
     * Local binder stub that answers ICustomerCallback transactions.
     */
    abstract class CustomerCallbackStub extends Binder implements CustomerCallback {
        private static final String DESCRIPTOR = "com.sellator.TVManager.ICustomerCallback";
        private static final int TRANSACTION_getCallbackText = IBinder.FIRST_CALL_TRANSACTION;

        public CustomerCallbackStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this binder return the stub
            // itself for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Calls in the user transaction range must carry the DESCRIPTOR token, or
            // enforceInterface throws; INTERFACE_TRANSACTION instead gets the descriptor as its
            // reply.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_getCallbackText:
                    String text = getCallbackText();
                    // The no-exception header must come before the string, because the caller
                    // reads the exception status before the result.
                    reply.writeNoException();
                    reply.writeString(text);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    String getCallbackText();
}
