package app.ticket;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceDispatcherBaikeTest {
    @Test
    public void baikeQuestionOpensTheTermInBaike() throws Exception {
        // singletons made by an earlier test hold that test's application
        for (Class<?> c : new Class<?>[]{VoiceDispatcher.class, app.baike.BaikeController.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        assertTrue(VoiceDispatcher.getInstance(RuntimeEnvironment.getApplication()).dispatch("百科搜索长城"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://baike.baidu.com/item/%E9%95%BF%E5%9F%8E", intent.getDataString());
    }
}
