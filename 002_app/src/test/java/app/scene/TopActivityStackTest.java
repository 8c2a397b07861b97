package app.scene;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import com.sellator.quavador.analyze.behavior.BehaviorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.shopping.ShoppingController;

@RunWith(RobolectricTestRunner.class)
public class TopActivityStackTest {

    private void onTop(Context context, String pkg, long now) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                .setLastTimeUsed(now).setTotalTimeInForeground(60000).build());
    }

    /** The reported shop page counts for the shopping skill only while its app is still on top. */
    @Test
    public void reportedActivityCountsWhileItsAppIsOnTop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject behavior = new JSONObject();
        behavior.put("pkgName", "com.shijiebox.tv");
        behavior.put("className", "com.shijiebox.tv.ui.andr.installActive.GoodsListActivity");
        behavior.put("time", System.currentTimeMillis());
        Robolectric.buildService(BehaviorService.class,
                new Intent().putExtra("asr.behavior.activity", behavior.toString())).create().startCommand(0, 1);

        ShoppingController shopping = ShoppingController.getInstance(context);
        onTop(context, "com.shijiebox.tv", System.currentTimeMillis() - 2000);
        assertTrue(shopping.checkCategory("com.shijiebox.tv"));
        onTop(context, "com.example.launcher", System.currentTimeMillis());
        assertFalse(shopping.checkCategory("com.shijiebox.tv"));
    }
}
