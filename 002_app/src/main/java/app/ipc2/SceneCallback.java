package app.ipc2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder callback that receives the current scene list as a list of strings.
 */
public interface SceneCallback extends IInterface {
    void onScenesChanged(List list);

    public static abstract class SceneCallbackStub extends Binder implements SceneCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public SceneCallbackStub() {
            attachInterface(this, "com.sellator.tuyatv.ISceneCallbackInterface");
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User calls carry the interface token, so it is checked before any data is read.
            // System codes skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.sellator.tuyatv.ISceneCallbackInterface");
            }
            // The Binder interface query is answered with the descriptor.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.sellator.tuyatv.ISceneCallbackInterface");
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Code 1 is the only call. Its reply carries just the no-exception header.
            onScenesChanged(data.createStringArrayList());
            reply.writeNoException();
            return true;
        }
    }
}
