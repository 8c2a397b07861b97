package appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.SkillRig;
import app.voice.DangbeiController;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open, install and uninstall an app by name: sentences through the semantic service. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig(DangbeiController.class);


    private static JSONObject lastOperation(SkillRig rig) throws Exception {
        java.util.List<Intent> sent = shadowOf(rig.app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.lightos.voice.action", intent.getAction());
        assertEquals("com.dangbei.mimir.lightos.home", intent.getPackage());
        assertEquals("system.application.operation", intent.getStringExtra("command"));
        return new JSONObject(new JSONObject(intent.getStringExtra("params")).getString("data"));
    }

    @Test
    public void storesInstallUninstallAndOpenAppsByName() throws Exception {
        rig.install("com.dangbei.mimir.lightos.home");
        rig.installApp("com.hpplay.happyplay.aw", "乐播投屏");

        // the Dangbei launcher installs and uninstalls the named app
        rig.say("安装微信", it -> false);
        assertEquals("安装", lastOperation(rig).getString("action"));
        assertEquals("微信", lastOperation(rig).getString("appname"));
        rig.say("卸载芒果tv", it -> false);
        assertEquals("卸载", lastOperation(rig).getString("action"));
        assertEquals("芒果TV", lastOperation(rig).getString("appname"));

        // an installed app opens by its name
        Intent open = rig.say("打开乐播投屏", it -> it.getComponent() != null && it.getComponent().getClassName().endsWith(".Main"));
        assertEquals("com.hpplay.happyplay.aw", open.getComponent().getPackageName());

        // with the Letv store present, the store searches the app
        rig.install("com.letv.tvos.appstore");
        Intent search = rig.say("下载芒果tv", it -> "com.letv.tvos.SEARCH".equals(it.getAction()));
        assertEquals("芒果TV", search.getStringExtra("keyword"));
        assertTrue(search.getPackage().equals("com.letv.tvos.appstore"));
    }

    @Test
    public void oneStoreSearchesWhenSeveralAreInstalled() throws Exception {
        rig.installApp("com.xiajie.appstore", "夏杰市场");
        rig.installApp("com.shafa.market", "沙发管家");
        assertNotNull(rig.say("下载微信", it -> it.getComponent() != null
                && "com.xiajie.appstore".equals(it.getComponent().getPackageName())));
        assertNull(rig.await(it -> it.getComponent() != null
                && "com.shafa.market".equals(it.getComponent().getPackageName())));
    }
}
