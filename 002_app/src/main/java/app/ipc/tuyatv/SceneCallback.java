/*
 * Binder callback through which a remote service pushes updated scene lists, built like the device
 * callback but with its own descriptor. The stub replies to interface queries with the descriptor,
 * checks the token on call codes, and turns code 1 into a list of strings passed to
 * onScenesUpdated.
 */
package app.ipc.tuyatv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 场景数据监听回调
 */
public interface SceneCallback extends IInterface {
    /**
     *  场景数据更新
     * @param scenes 场景列表
     */
    void onScenesUpdated(List scenes);

    public static abstract class SceneCallbackStub extends Binder implements SceneCallback {
        private static final String DESCRIPTOR = "com.sellator.tuyatv.ISceneCallbackInterface";

        public SceneCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Interface queries skip this check because they carry no token; a call code with the
            // wrong token raises a SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }else if(code != 1){
                return super.onTransact(code, data, reply, flags);
            }else {
                onScenesUpdated(data.createStringArrayList());
                reply.writeNoException();
                return true;
            }
        }
    }
}
