package alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The time of an alarm sentence goes to the clock app; a sentence without a time is not taken. */
@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {

    @Test
    public void timeOfTheSentenceSetsTheAlarm() throws Exception {
        Field instance = AlarmController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        AlarmController alarm = AlarmController.getInstance(app);

        assertTrue(alarm.handleCommand("明天早上七点半叫醒我"));
        Intent set = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, set.getAction());
        assertEquals(7, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        assertTrue(alarm.handleCommand("晚上八点二十五分的闹钟"));
        set = shadowOf(app).getNextStartedActivity();
        assertEquals(20, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(25, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        assertTrue(alarm.handleCommand("七点零五叫醒我"));
        set = shadowOf(app).getNextStartedActivity();
        assertEquals(7, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(5, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        assertFalse(alarm.handleCommand("取消闹钟"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
