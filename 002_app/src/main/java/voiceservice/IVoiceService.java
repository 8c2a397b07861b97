/*
 * Binder interface with two calls: processText sends a string and returns a string, and
 * getCommands returns a list of strings. Stub.asInterface returns the local object when the binder
 * lives in the same process and otherwise wraps it in Proxy. Proxy packs each call into Parcels
 * headed by the interface descriptor and sends it with transaction code 2 or 3.
 */
package voiceservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IVoiceService extends IInterface {
    String processText(String s) throws RemoteException;
    List getCommands() throws RemoteException;

    public static abstract class Stub extends Binder implements IVoiceService{
        public static IVoiceService asInterface(IBinder binder){
            if (binder == null) {
                return null;
            }
            // This descriptor has to match the interface token the Proxy writes, or the service
            // side will not recognize the call.
            IInterface classDesc =binder.queryLocalInterface("com.sellator.mydemo.IVoiceServiceInterface");
            if (classDesc != null && classDesc instanceof IVoiceService) {
                return (IVoiceService) classDesc;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements IVoiceService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List getCommands() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List commands = null;
                try {
                    data.writeInterfaceToken("com.sellator.mydemo.IVoiceServiceInterface");
                    // Code 3 selects getCommands; flag 0 makes this a blocking two-way call.
                    remote.transact(3, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read.
                    reply.readException();
                    commands = reply.createStringArrayList();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return commands;
            }

            @Override
             public String processText(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.sellator.mydemo.IVoiceServiceInterface");
                    data.writeString(text);
                    // Code 2 selects processText; the text written above is its only argument.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
