/*
 * Callback contract a background service uses to tell a registered client that it started, stopped
 * or opened, and to pass it string messages. The client subclasses Stub and hands it to the
 * service through registerListener; on the service side Stub.asInterface gives back either that
 * same object or a Proxy around the binder. Proxy marshals each call into a Parcel with the
 * descriptor token and a transaction code, and the client's onTransact checks the token, reads the
 * arguments and dispatches. All calls use flags 0, so the service thread blocks until the client's
 * method returns.
 */
package com.mibeto.whatsinput.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BackServiceListener extends IInterface
{
    /**
     * Must match between Proxy, which writes it as the token, and onTransact, which enforces it;
     * Stub also repeats the text as literals, so a rename must change every copy.
     */
    String DESCRIPTOR = "com.mibeto.whatsinput.server.BackServiceListener";

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;

    void onMessage(String msg) throws RemoteException;

    void onOpen() throws RemoteException;

    abstract class Stub extends Binder implements BackServiceListener
    {

        /**
         * Codes 1 to 4 identify each callback on the wire; Proxy and onTransact must agree on
         * them.
         */
        static final int TRANSACTION_onOpen = 4;
        static final int TRANSACTION_onStart = 1;
        static final int TRANSACTION_onStop = 2;
        static final int TRANSACTION_onMessage = 3;

        public Stub()
        {
            // Attaching the descriptor lets asInterface find this object through
            // queryLocalInterface when service and client share a process, avoiding parcels
            // entirely.
            attachInterface(this, "com.mibeto.whatsinput.server.BackServiceListener");
        }

        public static BackServiceListener asInterface(IBinder binder)
        {
            // A null binder, for example from a listener registered as null, maps to null rather
            // than to a Proxy.
            if(binder == null)
                return null;
            IInterface local = binder.queryLocalInterface("com.mibeto.whatsinput.server.BackServiceListener");
            if(local != null && (local instanceof BackServiceListener))
                return (BackServiceListener)local;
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
            // System codes like INTERFACE_TRANSACTION carry no interface token, so the check
            // applies only to the user call range; a wrong token there throws SecurityException.
            if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface("com.mibeto.whatsinput.server.BackServiceListener");
            // Answering with the descriptor lets the other side confirm which interface this
            // binder implements.
            if(code == IBinder.INTERFACE_TRANSACTION){
                reply.writeString("com.mibeto.whatsinput.server.BackServiceListener");
                return true;
            }
            // Unhandled codes go to Binder.onTransact; each handled case writes the no-exception
            // status that Proxy's readException expects before returning.
            switch(code){
            default:
                return super.onTransact(code, data, reply, flags);

            case TRANSACTION_onOpen:
                onOpen();
                reply.writeNoException();
                break;

            case TRANSACTION_onMessage:
                // onMessage receives whatever string Proxy wrote, read back in the same position;
                // a null msg is written and read back as null.
                onMessage(data.readString());
                reply.writeNoException();
                break;

            case TRANSACTION_onStop:
                onStop();
                reply.writeNoException();
                break;

            case TRANSACTION_onStart:
                onStart();
                reply.writeNoException();
                break;
            }
            return true;
        }

        /**
         * Holds the remote binder and turns each callback into a blocking transaction, recycling
         * both parcels in finally even when the call throws.
         */
        private static class Proxy implements BackServiceListener
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onMessage(String msg)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    mRemote.transact(TRANSACTION_onMessage, data, reply, 0);
                    // Rethrows here any exception the client-side method reported in the reply.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onOpen()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onOpen, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStart()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onStart, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStop()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onStop, data, reply, 0);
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
     * Every callback is a no-op and asBinder returns null, so an instance cannot be passed to the
     * service over Binder.
     */
    class Default
        implements BackServiceListener
    {


        public void onStart()
            throws RemoteException
        {
        }

        public void onStop()
            throws RemoteException
        {
        }

        public void onMessage(String msg)
            throws RemoteException
        {
        }

        public void onOpen()
            throws RemoteException
        {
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
