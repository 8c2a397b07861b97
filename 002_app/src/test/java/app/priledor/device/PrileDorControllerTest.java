package app.priledor.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.sellator.quavador.sylelin.SpeechSynthesizerService;

import app.SkillRig;
import app.ipc.IDeviceCallback;
import app.ipc.ISceneCallback;
import app.ipc.IVoiceControl;
import app.ipc2.DeviceCallback;
import app.ipc2.SceneCallback;
import app.ipc2.VoiceControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A smart-home sentence goes to the smart-control gateway, and what it can't do to the Tuya gateway. */
@RunWith(RobolectricTestRunner.class)
public class PrileDorControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();

    private final List<String> smartControl = new ArrayList<>();
    private final List<String> tuya = new ArrayList<>();

    @Test
    public void smartHomeCommandsGoThroughTwoGateways() throws Exception {
        rig.install("com.sellator.smartcontrol", "com.sellator.tuyatv");
        shadowOf(rig.app).setComponentNameAndServiceForBindService(
                new ComponentName("com.sellator.smartcontrol", "com.sellator.smartcontrol.SmartControlService"),
                new IVoiceControl.Stub() {
                    { attachInterface(this, "com.sellator.smartcontrol.IVoiceControlInterface"); }
                    public void registerDeviceCallback(IDeviceCallback callback) { }
                    public void registerSceneCallback(ISceneCallback callback) { }
                    public String getLastResult() { return "[\"客厅灯\"]"; }
                    public String processText(String input) {
                        smartControl.add(input);
                        return input.contains("客厅灯") ? "success" : "action error";
                    }
                    public String getVersion() { return "[\"回家模式\"]"; }
                    public void unregisterDeviceCallback(IDeviceCallback callback) { }
                    public void unregisterSceneCallback(ISceneCallback callback) { }
                    public IBinder asBinder() { return this; }
                });
        shadowOf(rig.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sellator.tuyatv.IVoiceControlInterface").setPackage("com.sellator.tuyatv"),
                new ComponentName("com.sellator.tuyatv", "com.sellator.tuyatv.VoiceControlService"),
                new VoiceControl.VoiceControlStub() {
                    { attachInterface(this, "com.sellator.tuyatv.IVoiceControlInterface"); }
                    public List getCommands() { return new ArrayList<>(Arrays.asList("空调")); }
                    public List getScenes() { return new ArrayList<>(); }
                    public int execute(String text) { tuya.add(text); return 1; }
                    public void registerDeviceCallback(DeviceCallback cb) { }
                    public void registerSceneCallback(SceneCallback cb) { }
                    public void unregisterDeviceCallback(DeviceCallback cb) { }
                    public void unregisterSceneCallback(SceneCallback cb) { }
                    public IBinder asBinder() { return this; }
                });

        Intent done = rig.say("客厅灯调亮", SkillRig.to(SpeechSynthesizerService.class.getName()));
        assertEquals("已经执行", done.getStringExtra("asr.audio.text"));
        assertEquals(Arrays.asList("客厅灯调亮"), smartControl);

        rig.say("空调调到二十六度", SkillRig.to(SpeechSynthesizerService.class.getName()));
        assertEquals(Arrays.asList("客厅灯调亮", "空调调到二十六度"), smartControl);
        assertEquals(Arrays.asList("空调调到二十六度"), tuya);
    }
}
