package dalvavia.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnusedAppRestrictionsBackportService extends IInterface {
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService"
            .replace('$', '.');

    void registerCallback(IUnusedAppRestrictionsBackportCallback paramIUnusedAppRestrictionsBackportCallback);

    public static abstract class Stub extends Binder implements IUnusedAppRestrictionsBackportService {
        static final int TRANSACTION_registerCallback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
                throws RemoteException {
            String descr = DESCRIPTOR;
            if (paramInt1 >= 1 && paramInt1 <= 16777215) {
                paramParcel1.enforceInterface(descr);
            }

            if (paramInt1 == 1598968902) {
                paramParcel2.writeString(descr);
                return true;
            } else if (paramInt1 == Stub.TRANSACTION_registerCallback) {
                registerCallback(IUnusedAppRestrictionsBackportCallback.Stub
                        .asInterface(paramParcel1.readStrongBinder()));
                return true;
            } else {
                return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
            }
        }
    }
}
