/*
 * Client side of a voice control Binder service: text processing, last-result and version queries,
 * and registration of device and scene callbacks. Stub.asInterface turns a Binder into an
 * IVoiceControl, either the local object or a Proxy. Every Proxy method follows one sequence:
 * obtain two Parcels, write the interface token and any argument, transact with a fixed code, read
 * back a remote exception and then the result, and recycle both Parcels. The codes must equal
 * those the service assigns, since the number alone tells it which method was called.
 */
package app.ipc;

public interface IVoiceControl extends android.os.IInterface {
    public void registerDeviceCallback(app.ipc.IDeviceCallback callback) throws android.os.RemoteException;

    public void registerSceneCallback(app.ipc.ISceneCallback callback) throws android.os.RemoteException;

    public String getLastResult() throws android.os.RemoteException;

    public String processText(String input) throws android.os.RemoteException;

    public String getVersion() throws android.os.RemoteException;

    public void unregisterDeviceCallback(app.ipc.IDeviceCallback callback) throws android.os.RemoteException;

    public void unregisterSceneCallback(app.ipc.ISceneCallback callback) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements app.ipc.IVoiceControl {
        /**
         * A null Binder gives null rather than a Proxy wrapped around nothing.
         */
        public static app.ipc.IVoiceControl asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object itself when the Binder lives in this process
            // and was attached under the same descriptor. Calls then go straight to that object
            // with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface("com.sellator.smartcontrol.IVoiceControlInterface");
            if (iin != null && iin instanceof app.ipc.IVoiceControl) {
                return (app.ipc.IVoiceControl) iin;
            }
            // For a remote Binder, every call is marshalled through Proxy.
            return new app.ipc.IVoiceControl.Stub.Proxy(obj);
        }

        private static class Proxy implements app.ipc.IVoiceControl {
            /**
             * All transactions go through this remote Binder, and asBinder hands out this same
             * object.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void registerDeviceCallback(app.ipc.IDeviceCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The token goes first, because a stub built like the callback Stubs here
                    // checks it with enforceInterface before reading any argument.
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    // writeStrongInterface sends the callback's Binder so the service can later
                    // call back into this process. A null callback goes out as a null Binder.
                    data.writeStrongInterface(callback);
                    // Flags 0 makes this a blocking two-way call: the thread waits until the
                    // service replies.
                    this.mRemote.transact(Stub.TRANSACTION_registerDeviceCallback, data, reply, 0);
                    // Rethrows in this process an exception that the service wrote into the reply.
                    // With no exception written, the call returns normally.
                    reply.readException();
                } finally {
                    // Recycled in finally, so the pooled Parcels are returned even when transact
                    // throws RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerSceneCallback(app.ipc.ISceneCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(Stub.TRANSACTION_registerSceneCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterDeviceCallback(app.ipc.IDeviceCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    data.writeStrongInterface(callback);
                    // Unregistering sends the same Binder object as registering did, which lets
                    // the service match the two by Binder identity.
                    this.mRemote.transact(Stub.TRANSACTION_unregisterDeviceCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterSceneCallback(app.ipc.ISceneCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterSceneCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String processText(String text) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    // A null text is written as a null string and arrives as null on the other
                    // side.
                    data.writeString(text);
                    this.mRemote.transact(Stub.TRANSACTION_processText, data, reply, 0);
                    reply.readException();
                    // The string is read only after readException, because the exception header
                    // comes first in the reply. If an exception is present, readException throws
                    // and this line never runs.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // Returned after the finally block, so both Parcels are recycled before the caller
                // sees the value.
                return result;
            }

            @Override
            public String getLastResult() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    // No arguments are sent; the reply carries only the exception header and the
                    // string.
                    this.mRemote.transact(Stub.TRANSACTION_getLastResult, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getVersion() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.sellator.smartcontrol.IVoiceControlInterface");
                    this.mRemote.transact(Stub.TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * The numbers are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order:
         * processText 0, getLastResult 1, getVersion 2, unregisterDeviceCallback 3,
         * registerDeviceCallback 4, registerSceneCallback 5, unregisterSceneCallback 6. Changing
         * one sends calls to the wrong method on a service built with the old numbering.
         */
        private static final int TRANSACTION_registerDeviceCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final int TRANSACTION_registerSceneCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final int TRANSACTION_unregisterDeviceCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final int TRANSACTION_unregisterSceneCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        private static final int TRANSACTION_processText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_getLastResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
