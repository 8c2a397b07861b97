package app.aidl2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the callback interface of the com.rrrb.launcher service (a vendor launcher, a host
 * that can't be had here); its AIDL and codes are that app's own.
 */
public interface SoundAidl extends IInterface {

    void play() throws RemoteException;

    void setLevel(int level) throws RemoteException;

    void pause() throws RemoteException;

    abstract class SoundAidlStub extends Binder implements SoundAidl {
        private static final String DESCRIPTOR = "app.aidl2.SoundAidl";

        public SoundAidlStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
