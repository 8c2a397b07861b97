/*
 * Client side of a Binder interface for voice control: asInterface turns an IBinder into a
 * VoiceControl, and VoiceControlProxy turns each call into one synchronous transaction carrying
 * the interface token, the arguments and a fixed transaction code. Codes follow the proxy's
 * layout, not the interface's declaration order: execute is 1, getCommands 2, getScenes 3,
 * unregisterDeviceCallback 4, registerDeviceCallback 5, registerSceneCallback 6 and
 * unregisterSceneCallback 7. The callbacks sent by the register calls are DeviceCallback and
 * SceneCallback objects, whose stubs take a string list on their own code 1.
 */
package app.ipc2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface VoiceControl extends IInterface {
    List getCommands() throws RemoteException;

    List getScenes() throws RemoteException;

    int execute(String command) throws RemoteException;

    void registerDeviceCallback(DeviceCallback deviceCallback) throws RemoteException;

    void registerSceneCallback(SceneCallback sceneCallback) throws RemoteException;

    void unregisterDeviceCallback(DeviceCallback deviceCallback) throws RemoteException;

    void unregisterSceneCallback(SceneCallback sceneCallback) throws RemoteException;

    public static abstract class VoiceControlStub extends Binder implements VoiceControl {
        /**
         * Returns null for a null binder, the local object itself when the binder lives in this
         * process and already implements VoiceControl, and a new proxy otherwise, so same-process
         * callers skip marshalling.
         */
        public static VoiceControl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.sellator.tuyatv.IVoiceControlInterface");
            if (iInterface == null || !(iInterface instanceof VoiceControl)) {
                return new VoiceControlProxy(iBinder);
            }
            return (VoiceControl) iInterface;
        }

        /**
         * Holds only the remote binder; each method obtains its own pair of parcels, so nothing is
         * shared between calls.
         */
        private static class VoiceControlProxy implements VoiceControl {
            private IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            VoiceControlProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public int execute(String command) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must precede the arguments because the receiving side's
                    // enforceInterface reads it first.
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeString(command);
                    // Flags 0 make the call block until the reply arrives.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote, so a failed call throws
                    // instead of reading an integer from the reply.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when the
                    // transaction or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getCommands() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // Builds a new list from the string list in the reply; a null list written by
                    // the remote side comes back as null.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getScenes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterDeviceCallback(DeviceCallback deviceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    // Sends the callback's binder, or a null binder when deviceCallback is null.
                    data.writeStrongInterface(deviceCallback);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerDeviceCallback(DeviceCallback deviceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeStrongInterface(deviceCallback);
                    // Code 5 registers while the unregister call above uses 4, so the two must not
                    // be swapped.
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerSceneCallback(SceneCallback sceneCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeStrongInterface(sceneCallback);
                    // registerSceneCallback uses 6 and unregisterSceneCallback 7, the reverse
                    // order of the device pair.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterSceneCallback(SceneCallback sceneCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeStrongInterface(sceneCallback);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
