/*
 * Defines the Binder contract through which a client drives a background service: registering a
 * callback listener, sending string messages, starting and stopping the service, and asking
 * whether it is running. Callers obtain an implementation from Stub.asInterface, which returns the
 * local object when the binder lives in the same process and otherwise wraps it in Proxy. Each
 * Proxy method writes the interface token and its arguments into a Parcel and calls transact with
 * a numeric code. The service-side Stub.onTransact checks that token, reads the arguments in the
 * same order, calls the abstract method and writes the reply, while Default supplies do-nothing
 * behaviour.
 */
package com.mibeto.whatsinput.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BackServiceBinder extends IInterface
{
    /**
     * Proxy writes this as the interface token and onTransact enforces the same text, repeated as
     * literals in Stub, so a change must reach every occurrence or each call fails the token
     * check.
     */
    String DESCRIPTOR = "com.mibeto.whatsinput.server.BackServiceBinder";

    void registerListener(BackServiceListener backServiceListener) throws RemoteException;

    void sendMessage(String msg) throws RemoteException;

    void startBackService() throws RemoteException;

    void stopBackService() throws RemoteException;

    boolean isBackServiceRunning() throws RemoteException;

    abstract class Stub extends Binder implements BackServiceBinder
    {

        /**
         * These codes are the wire identifiers shared by Proxy and onTransact; they run from 1,
         * which is IBinder.FIRST_CALL_TRANSACTION, so renumbering breaks any peer built against
         * the old values.
         */
        static final int TRANSACTION_isBackServiceRunning = 4;
        static final int TRANSACTION_registerListener = 1;
        static final int TRANSACTION_sendMessage = 5;
        static final int TRANSACTION_startBackService = 2;
        static final int TRANSACTION_stopBackService = 3;

        public Stub()
        {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it and skip marshalling within one process.
            attachInterface(this, "com.mibeto.whatsinput.server.BackServiceBinder");
        }

        public static BackServiceBinder asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface local = binder.queryLocalInterface("com.mibeto.whatsinput.server.BackServiceBinder");
            // A local object of the right type is used directly, so same-process calls are plain
            // method calls; anything else, including a binder from another process, is wrapped so
            // calls go through transact.
            if(local != null && (local instanceof BackServiceBinder))
                return (BackServiceBinder)local;
            else
                return new Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // Only user call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without one, so the check is limited to this range and
            // throws SecurityException on a mismatched token.
            if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface("com.mibeto.whatsinput.server.BackServiceBinder");
            if(code == IBinder.INTERFACE_TRANSACTION){
                reply.writeString("com.mibeto.whatsinput.server.BackServiceBinder");
                return true;
            }
            // Codes this switch does not know fall through to Binder.onTransact; every handled
            // case writes the no-exception status first because Proxy reads that status before any
            // result.
            switch(code){
            default:
                return super.onTransact(code, data, reply, flags);

            case TRANSACTION_sendMessage:
                sendMessage(data.readString());
                reply.writeNoException();
                break;

            case TRANSACTION_isBackServiceRunning:
                boolean flag = isBackServiceRunning();
                reply.writeNoException();
                // The boolean travels as an int, true as 1 and false as 0, and Proxy treats any
                // nonzero value as true.
                reply.writeInt(flag ? 1 : 0);
                break;

            case TRANSACTION_stopBackService:
                stopBackService();
                reply.writeNoException();
                break;

            case TRANSACTION_startBackService:
                startBackService();
                reply.writeNoException();
                break;

            case TRANSACTION_registerListener:
                // The listener arrives as a raw binder and is turned into a callable object here,
                // so the service can call back into the client; a null binder gives a null
                // listener.
                registerListener(BackServiceListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            }
            return true;
        }

        /**
         * Client-side half: turns each method call into a synchronous transaction on the remote
         * binder, since flags are 0 and transact waits for the reply.
         */
        private static class Proxy implements BackServiceBinder
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public boolean isBackServiceRunning()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The finally block returns both pooled parcels even when transact or
                // readException throws.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isBackServiceRunning, data, reply, 0);
                    // If the remote method threw, readException rethrows that exception here
                    // before the result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerListener(BackServiceListener backServiceListener)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(backServiceListener);
                    mRemote.transact(TRANSACTION_registerListener, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendMessage(String msg)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startBackService()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_startBackService, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopBackService()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopBackService, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private IBinder mRemote;

            Proxy(IBinder binder)
            {
                mRemote = binder;
            }
        }

    }

    /**
     * Calls on this class do nothing: isBackServiceRunning reports false and asBinder returns
     * null, so it has no binder that can be sent across processes.
     */
    class Default
        implements BackServiceBinder
    {


        public void registerListener(BackServiceListener backServiceListener)
            throws RemoteException
        {
        }

        public void sendMessage(String msg)
            throws RemoteException
        {
        }

        public void startBackService()
            throws RemoteException
        {
        }

        public void stopBackService()
            throws RemoteException
        {
        }

        public boolean isBackServiceRunning()
            throws RemoteException
        {
            return false;
        }

        public IBinder asBinder()
        {
            return null;
        }

        public Default()
        {
        }
    }

}
