package app.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The app's own registry, which the facade falls back to when a plug-in call fails. */
@RunWith(RobolectricTestRunner.class)
public class KtvControllerBaseTest {

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        Field f = KtvControllerBase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        install("com.tencent.karaoketv");
        install("cn.booslink.kg");
    }

    @Test
    public void appHandlersServeSongControlAndExit() throws Exception {
        KtvControllerBase registry = KtvControllerBase.getInstance(app);
        registry.initCustomer(app, "");

        assertTrue(registry.openByRawName("com.tencent.karaoketv", "下一首"));
        assertEquals("karaoketv://?action=21&pull_from=12121", shadowApp.getNextStartedActivity().getDataString());
        assertTrue(registry.openByRawName("cn.booslink.kg", "我要唱稻香"));
        assertEquals("booslink_kg://?action=1000&m1=&m2=稻香&m3=1&pull_from=10011",
                shadowApp.getNextStartedActivity().getDataString());
        assertTrue(registry.openByRawName("com.tencent.karaoketv", "退出应用"));
        Intent home = shadowApp.getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void dangbeiUnfavoritesWhenAskedToCancel() throws Exception {
        assertTrue(registryWith("com.dangbei.dbmusic").openByRawName("com.dangbei.dbmusic", "取消收藏这首歌"));
        assertEquals("music://com.dangbei.dbmusic/operate?type=13", lastBroadcast().getDataString());
    }

    @Test
    public void singtagStopsRecording() throws Exception {
        assertTrue(registryWith("com.singtagbox.tvktv").openByRawName("com.singtagbox.tvktv", "停止录音"));
        assertTrue(lastBroadcast().getStringExtra("text").contains("\"StopRec\""));
    }

    private KtvControllerBase registryWith(String pkg) {
        install(pkg);
        KtvControllerBase registry = KtvControllerBase.getInstance(app);
        registry.initCustomer(app, "");
        return registry;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
