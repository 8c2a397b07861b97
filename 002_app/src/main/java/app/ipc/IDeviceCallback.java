/*
 * Binder callback through which another process delivers single string messages to this one. A
 * receiver subclasses Stub and implements onMessage. The Stub attaches itself under a fixed
 * descriptor, hands itself out from asBinder, and onTransact unpacks each incoming call into
 * onMessage.
 */
package app.ipc;

public interface IDeviceCallback extends android.os.IInterface {

    public void onMessage(String message);

    public static abstract class Stub extends android.os.Binder implements app.ipc.IDeviceCallback {
        public Stub() {
            this.attachInterface(this, "com.sellator.smartcontrol.IDeviceCallbackInterface");
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only call codes carry an interface token, so system codes such as the descriptor
            // query skip the check. A token that does not match makes enforceInterface throw
            // before anything is read.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.sellator.smartcontrol.IDeviceCallbackInterface");
            }
            switch (code) {
                case android.os.IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.sellator.smartcontrol.IDeviceCallbackInterface");
                    return true;
                case TRANSACTION_onMessage:
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
