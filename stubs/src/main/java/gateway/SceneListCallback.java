package gateway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the IoT gateway app's (com.erazltv.sellator) scene-list callback interface, whose
 * AIDL is that app's own: the gateway calls it back in the same process here.
 */
public interface SceneListCallback extends IInterface {

    void onSceneListChanged(String json);

    abstract class SceneListCallbackStub extends Binder implements SceneListCallback {
        private static final String DESCRIPTOR = "gateway.SceneListCallback";

        public SceneListCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
