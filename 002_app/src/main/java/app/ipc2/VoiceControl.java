package app.ipc2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface. Transaction codes are execute 1, getCommands 2, getScenes 3,
 * unregisterDeviceCallback 4, registerDeviceCallback 5, registerSceneCallback 6 and
 * unregisterSceneCallback 7. Caller and callee must agree on these numbers, the descriptor and the
 * order of the parcel fields.
 */
public interface VoiceControl extends IInterface {
    List getCommands() throws RemoteException;

    List getScenes() throws RemoteException;

    int execute(String str) throws RemoteException;

    void registerDeviceCallback(DeviceCallback deviceCallback) throws RemoteException;

    void registerSceneCallback(SceneCallback sceneCallback) throws RemoteException;

    void unregisterDeviceCallback(DeviceCallback deviceCallback) throws RemoteException;

    void unregisterSceneCallback(SceneCallback sceneCallback) throws RemoteException;

    public static abstract class VoiceControlStub extends Binder implements VoiceControl {
        /**
         * A null binder gives null. A binder in the same process returns its local object, so
         * calls skip parcelling. Any other binder is wrapped in a proxy.
         */
        public static VoiceControl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.sellator.tuyatv.IVoiceControlInterface");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof VoiceControl)) {
                return new VoiceControlProxy(iBinder);
            }
            return (VoiceControl) iInterfaceQueryLocalInterface;
        }

        /**
         * Each method writes the token and its arguments, makes a blocking transact (flags 0), and
         * then reads the reply.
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
            public int execute(String str) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    // The token must come first, because the receiving side's enforceInterface
                    // rejects a parcel that does not start with it.
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    parcelObtain.writeString(str);
                    this.remote.transact(1, parcelObtain, parcelObtain2, 0);
                    // A remote failure is rethrown here, before the int is read, so the error
                    // header is never read as the result.
                    parcelObtain2.readException();
                    return parcelObtain2.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public List getCommands() throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    this.remote.transact(2, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                    // The string list comes back exactly as the remote wrote it.
                    return parcelObtain2.createStringArrayList();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public List getScenes() throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    this.remote.transact(3, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                    return parcelObtain2.createStringArrayList();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            /**
             * For devices, unregister is code 4 and register is code 5. For scenes the order is
             * reversed, register 6 and unregister 7. Match calls by number, not by method order.
             */
            @Override
            public void unregisterDeviceCallback(DeviceCallback deviceCallback) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    // The callback is sent as its binder, so the remote side can call back into it
                    // across processes.
                    parcelObtain.writeStrongInterface(deviceCallback);
                    this.remote.transact(4, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public void registerDeviceCallback(DeviceCallback deviceCallback) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    parcelObtain.writeStrongInterface(deviceCallback);
                    this.remote.transact(5, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public void registerSceneCallback(SceneCallback sceneCallback) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    parcelObtain.writeStrongInterface(sceneCallback);
                    this.remote.transact(6, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public void unregisterSceneCallback(SceneCallback sceneCallback) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    parcelObtain.writeStrongInterface(sceneCallback);
                    this.remote.transact(7, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }
        }
    }
}
