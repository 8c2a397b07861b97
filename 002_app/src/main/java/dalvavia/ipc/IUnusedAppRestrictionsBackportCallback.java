package dalvavia.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IUnusedAppRestrictionsBackportCallback extends IInterface {
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback"
            .replace('$', '.');

    public static abstract class Stub extends Binder implements IUnusedAppRestrictionsBackportCallback {
        public static IUnusedAppRestrictionsBackportCallback asInterface(IBinder paramIBinder) {
            if (paramIBinder == null) {
                return null;
            } else {
                IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
                return localIInterface != null && localIInterface instanceof IUnusedAppRestrictionsBackportCallback
                        ? (IUnusedAppRestrictionsBackportCallback) localIInterface
                        : new IUnusedAppRestrictionsBackportCallback.Stub.Proxy(paramIBinder);
            }
        }

        private static class Proxy implements IUnusedAppRestrictionsBackportCallback {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }
        }
    }
}
