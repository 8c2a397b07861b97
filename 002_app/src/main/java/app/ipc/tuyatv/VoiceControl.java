/*
 * Client side of a Binder interface for a voice control service. It runs a text command and
 * returns an int, fetches device and scene lists, and registers or unregisters callbacks for
 * updates. asInterface returns the local object when the binder lives in this process, and a proxy
 * otherwise. The proxy writes the interface token and arguments into a Parcel, sends a fixed code
 * per method, rethrows any remote exception, then reads the result. Codes 1 to 7 go to
 * executeCommand, getDevices, getScenes, register device, unregister device, unregister scene and
 * register scene, and must match the service.
 */
package app.ipc.tuyatv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * VoiceControl服务
 *
 * <p>
 *      VoiceControl服务接口
 * </p>
 */
public interface VoiceControl extends IInterface{
    /**
     * 执行命令
     *
     * @param command 命令
     * @return 执行结果
     */
    int executeCommand(String command) throws RemoteException;

    /**
     * 获取设备列表
     *
     * @return 设备列表
     */
    List getDevices() throws RemoteException;

    /**
     * 获取场景列表
     *
     * @return 场景列表
     */
    List getScenes() throws RemoteException;

    /**
     * 注册设备数据监听回调
     *
     * @param callback 设备回调
     */
    void registerDeviceCallback(DeviceCallback callback) throws RemoteException;

    /**
     * 注销设备数据监听回调
     *
     * @param callback 设备回调
     */
    void unregisterDeviceCallback(DeviceCallback callback) throws RemoteException;

    /**
     * 注册场景数据监听回调
     *
     * @param callback 场景回调
     */
    void registerSceneCallback(SceneCallback callback) throws RemoteException;

    /**
     * 注销场景数据监听回调
     *
     * @param callback 场景回调
     */
    void unregisterSceneCallback(SceneCallback callback) throws RemoteException;

    /**
     * Supplies the asInterface factory that turns a binder into a VoiceControl.
     */
    public static abstract class VoiceControlStub extends Binder implements VoiceControl {
        /**
         * Returns null for a null binder. queryLocalInterface finds an object only when the binder
         * belongs to this process and was attached under the same descriptor; that object is then
         * cast and called directly without marshalling. Every other case wraps the binder in a new
         * proxy.
         */
        public static VoiceControl asInterface(IBinder iBinder) {
            if(iBinder == null){
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.sellator.tuyatv.IVoiceControlInterface");
            if(iInterface == null || !(iInterface instanceof VoiceControl)){
                return new VoiceControlProxy(iBinder);
            }else {
                return (VoiceControl)iInterface;
            }
        }

        private static class VoiceControlProxy implements VoiceControl {
            /**
             * Binder of the remote service. Each call goes through it with flags 0, so it is
             * synchronous and the caller blocks until the reply arrives.
             */
            private IBinder remote;

            VoiceControlProxy(IBinder iBinder){
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int executeCommand(String command) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeString(command);
                    // transact can throw a RemoteException, for example when the service process
                    // has died; the finally block still recycles both Parcels.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply. It must come before
                    // reading the return value, which follows it in the reply.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getDevices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // The list is read as strings; createStringArrayList yields null if the
                    // service wrote a null list.
                    result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getScenes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void registerDeviceCallback(DeviceCallback deviceCallbackInterface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    // Sends the callback's binder so the service can call it across processes; a
                    // null callback is written as a null binder.
                    data.writeStrongInterface(deviceCallbackInterface);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterDeviceCallback(DeviceCallback deviceCallbackInterface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeStrongInterface(deviceCallbackInterface);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterSceneCallback(SceneCallback sceneCallbackInterface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeStrongInterface(sceneCallbackInterface);
                    // Unregistering a scene uses code 6 and registering uses 7, the reverse of the
                    // device pair, where register is 4 and unregister is 5.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerSceneCallback(SceneCallback sceneCallbackInterface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sellator.tuyatv.IVoiceControlInterface");
                    data.writeStrongInterface(sceneCallbackInterface);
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
