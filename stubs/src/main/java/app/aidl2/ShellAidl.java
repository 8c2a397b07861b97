package app.aidl2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the service interface of the com.rrrb.launcher vendor launcher (action
 * com.rrrb.launcher.aidlservice), a host that can't be had here: its AIDL descriptor and codes are
 * that app's own, so asInterface finds only a service served in the same process (a test's
 * ShellAidlStub).
 */
public interface ShellAidl extends IInterface {

    void setParams(int key, int value) throws RemoteException;

    String getName() throws RemoteException;

    void setName(int key, String name) throws RemoteException;

    int queryMode() throws RemoteException;

    void reset() throws RemoteException;

    void start() throws RemoteException;

    int getFlag(int key) throws RemoteException;

    int getDuration(int key) throws RemoteException;

    int getCount(int key) throws RemoteException;

    int getLevel(int key) throws RemoteException;

    int getOffset(int key) throws RemoteException;

    int getPosition(int key) throws RemoteException;

    int getMode(int key) throws RemoteException;

    int getSize(int key) throws RemoteException;

    int getIndex(int key) throws RemoteException;

    int getTimeout(int key) throws RemoteException;

    void registerCallback(SoundAidl callback) throws RemoteException;

    void unregisterCallback(SoundAidl callback) throws RemoteException;

    void release() throws RemoteException;

    abstract class ShellAidlStub extends Binder implements ShellAidl {
        private static final String DESCRIPTOR = "app.aidl2.ShellAidl";

        public ShellAidlStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ShellAidl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ShellAidl ? (ShellAidl) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
