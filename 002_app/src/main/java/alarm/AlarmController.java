package alarm;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import com.sellator.quavador.log.MyLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alarm sentences ("明天早上七点半叫醒我", "设置一个八点的闹钟"): the time is read from the text and
 * handed to the system clock app as a new alarm.
 */
public class AlarmController {
    private static AlarmController instance;
    private Context context;
    private static final Pattern TIME = Pattern.compile("([0-9零一二两三四五六七八九十]+)[点:：]([0-9零一二两三四五六七八九十]+|半)?");

    private AlarmController(Context context) {
        this.context = context;
    }

    public static synchronized AlarmController getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmController(context);
        }
        return instance;
    }

    private static int toNumber(String s) {
        if (s.matches("[0-9]+")) {
            return Integer.parseInt(s);
        }
        // 七, 十二, 二十, 二十五: tens before 十, units after it.
        String digits = "零一二三四五六七八九";
        int pos = s.indexOf('十');
        if (pos < 0) {
            return digits.indexOf(s.replace('两', '二').charAt(s.length() - 1));
        }
        int tens = pos == 0 ? 1 : digits.indexOf(s.charAt(0));
        int units = pos == s.length() - 1 ? 0 : digits.indexOf(s.charAt(pos + 1));
        return tens * 10 + units;
    }

    public boolean handleCommand(String text) {
        Matcher m = TIME.matcher(text);
        if (!m.find()) {
            return false;
        }
        int hour = toNumber(m.group(1));
        int minute = m.group(2) == null ? 0 : "半".equals(m.group(2)) ? 30 : toNumber(m.group(2));
        if (hour < 12 && (text.contains("下午") || text.contains("晚上"))) {
            hour += 12;
        }
        if (hour > 23 || minute > 59) {
            return false;
        }
        try {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
            intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            MyLog.d("AlarmController", "no clock app: " + e.getMessage());
            return false;
        }
    }
}
