package com.sellator.quavador.analyze.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.dazzle.system.service.aidl.DataInfo;
import com.mibeto.whatsinput.AirInputMethod;
import com.sellator.quavador.authorize.CustomerController;

import app.SkillRig;
import app.voice.AllAppsController;
import app.voice.DeviceController;
import app.voice.FyxController;
import app.voice.JmakeSpeechController;
import datamanager.aidl.DataCallback;
import datamanager.aidl.DataManagerService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key, system, device and per-customer commands: sentences through the semantic service. */
@RunWith(RobolectricTestRunner.class)
public class GeneralControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig(JmakeSpeechController.class, FyxController.class, AllAppsController.class);

    @Test
    public void keyCommandsGoThroughTheOwnInputMethodAndSystemCommandsToTheSystem() throws Exception {
        Settings.Secure.putString(rig.app.getContentResolver(), "default_input_method",
                rig.app.getPackageName() + "/" + AirInputMethod.class.getName());

        Intent down = rig.say("向下", SkillRig.to(AirInputMethod.class.getName()));
        assertEquals("asr.input.keyevent", down.getStringExtra("asr.input.action"));
        assertEquals(20, down.getIntExtra("KeyCode", 0));
        assertEquals(4, rig.say("返回", SkillRig.to(AirInputMethod.class.getName())).getIntExtra("KeyCode", 0));

        Intent home = rig.say("主页", it -> it.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertNotNull(rig.say("打开设置", it -> "android.settings.SETTINGS".equals(it.getAction())));

        assertEquals(26, rig.say("关机", SkillRig.to(AirInputMethod.class.getName())).getIntExtra("KeyCode", 0));
        assertTrue(shadowOf(rig.app).getBroadcastIntents().stream().anyMatch(it -> "com.sellator.POWER".equals(it.getAction())));
    }

    @Test
    public void oneStepUpMovesTheFocusUpInsteadOfGoingBack() throws Exception {
        Settings.Secure.putString(rig.app.getContentResolver(), "default_input_method",
                rig.app.getPackageName() + "/" + AirInputMethod.class.getName());
        assertEquals(19, rig.say("向上一步", SkillRig.to(AirInputMethod.class.getName())).getIntExtra("KeyCode", 0));
    }

    @Test
    public void deviceCommandReachesTheVendorDataService() throws Exception {
        rig.install("com.dazzle.system.service");
        List<DataInfo> received = new ArrayList<>();
        DataManagerService.DataManagerStub vendor = new DataManagerService.DataManagerStub() {
            { attachInterface(this, "com.dazzle.system.service.aidl.IDataManagerService"); }
            public boolean verifyData(DataInfo info) { received.add(info); return true; }
            public void registerCallback(DataCallback cb) { }
            public DataInfo processData(DataInfo info) { return info; }
            public void unregisterCallback(DataCallback cb) { }
            public android.os.IBinder asBinder() { return this; }
        };
        shadowOf(rig.app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dazzle.system.service", "com.dazzle.system.service.DataManagerService"), vendor);
        DeviceController.getInstance(rig.app).connectService(); // as the start-up task does
        shadowOf(Looper.getMainLooper()).idle();

        rig.say("打开护眼", it -> false);
        assertEquals(1, received.size());
        assertEquals("screen", received.get(0).a);
        assertEquals("startEyeProtection", received.get(0).b);
    }

    private GeneralController customer(String id) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/xjchannel");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), id);
        for (Class<?> c : new Class<?>[]{CustomerController.class, GeneralController.class, JmakeSpeechController.class,
                FyxController.class, AllAppsController.class}) {
            SkillRig.reset(c);
        }
        GeneralController general = GeneralController.getInstance(rig.app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the customer controllers come 3 s later
        return general;
    }

    @Test
    public void eachCustomerHasItsOwnCommands() throws Exception {
        rig.install("cn.jmake.karaoke.box.ott", "com.qlauncher");
        rig.installApp("com.hpplay.happyplay.aw", "乐播投屏");

        assertTrue(customer("080279").executeTopTask("戏曲"));
        Intent jmake = shadowOf(rig.app).getNextStartedActivity();
        assertEquals("cn.jmake.karaoke.box.ott", jmake.getPackage());
        assertTrue(jmake.getDataString().startsWith("jmake://category.karaoke.jmake.cn"));

        assertTrue(customer("080252").executeTopTask("混响加"));
        Intent fyx = shadowOf(rig.app).getBroadcastIntents().get(shadowOf(rig.app).getBroadcastIntents().size() - 1);
        assertEquals("GlobalFyxMsg", fyx.getAction());

        assertTrue(customer("080235").executeTopTask("打开投屏"));
        assertEquals("com.hpplay.happyplay.aw", shadowOf(rig.app).getNextStartedActivity().getComponent().getPackageName());
    }
}
