package app.aidl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import app.SkillRig;
import tvremote.CustomerCallback;
import tvremote.RemoteService;

import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidlControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig(AidlController.class);
    private CustomerCallback registered;

    @Test
    public void topActivityComesFromTheTvManagerService() throws Exception {
        PackageInfo manager = new PackageInfo();
        manager.packageName = "com.sellator.TVManager";
        manager.applicationInfo = new ApplicationInfo();
        manager.applicationInfo.packageName = manager.packageName;
        manager.setLongVersionCode(3100);
        shadowOf(rig.app.getPackageManager()).installPackage(manager);
        shadowOf(rig.app).setComponentNameAndServiceForBindService(
                new ComponentName("com.sellator.TVManager", "com.sellator.TVManager.TVManagerService"),
                new RemoteService.RemoteServiceStub() {
                    { attachInterface(this, "com.sellator.TVManager.IRemoteService"); }
                    public void registerCallback(CustomerCallback callback) { registered = callback; }
                    public String getTopActivity() { return "com.example.video/com.example.video.PlayerActivity"; }
                    public void unregisterCallback(CustomerCallback callback) { }
                    public IBinder asBinder() { return this; }
                });

        // asked from a worker thread, as the semantic task does, while the main thread delivers the binding
        FutureTask<String> top = new FutureTask<>(() -> AidlController.getInstance(rig.app).getTopActivity());
        new Thread(top).start();
        while (!top.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("com.example.video/com.example.video.PlayerActivity", top.get());

        // the service asks back for the customer id
        AidlController.getInstance(rig.app).updateCustomerId("080252");
        assertEquals("080252", registered.getCallbackText());
    }
}
