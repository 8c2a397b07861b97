/*
 * Translates spoken phrases about in-vehicle screens into fixed keywords and forwards them to a
 * separate service package. parseCommand declines when that package is absent and lower-cases the
 * text; the first matching rule then picks the keyword, which sendKeyword delivers in a service
 * intent.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class ProjectionController {
    private String tag = "JwController";
    private static ProjectionController instance;
    private Context context;
    private ProjectionController(Context context) {
        this.context = context;
    }
    /**
     * Open rules come before close rules, so text containing both 开 and 关 counts as open.
     * Ceiling-screen words are checked before the generic 屏幕 rules: for example "打开电视" ends with
     * 电视 and sends "打开吸顶屏", while "关闭屏幕" falls to the generic close rule.
     */
    private boolean parseCommand(String text) {
        if(!isSinjetInstalled())
            return false;
        String lower = text.toLowerCase();
        if(lower.contains("开") && (lower.contains("吸顶屏") || lower.endsWith("吸顶") || lower.endsWith("电视") || lower.endsWith("电视机") || lower.contains("后舱娱乐") || lower.endsWith("后排屏"))) {
            return sendKeyword("打开吸顶屏");
        } else if(lower.contains("关") && (lower.contains("吸顶屏") || lower.endsWith("吸顶") || lower.endsWith("电视") || lower.endsWith("电视机") || lower.contains("后舱娱乐") || lower.endsWith("后排屏"))) {
            return sendKeyword("关闭吸顶屏");
        } else if(lower.endsWith("观影模式")) {
            return sendKeyword("观影模式");
        } else if(lower.endsWith("普通模式")|| lower.endsWith("标准模式")) {
            return sendKeyword("标准模式");
        } else if(lower.contains("开") && lower.contains("屏幕")) {
            return sendKeyword("打开屏幕");
        } else if(lower.contains("关") && lower.contains("屏幕")) {
            return sendKeyword("关闭屏幕");
        }else if(lower.endsWith("多屏互动")|| lower.endsWith("投屏")) {
            return sendKeyword("打开多屏互动");
        }
        return false;
    }
    public static ProjectionController getInstance(Context context) {
        if (instance == null) {
            instance = new ProjectionController(context);
        }
        return instance;
    }
    /**
     * Starts the service with the keyword extra, using startForegroundService on API 26 and above;
     * true only means the start call did not throw.
     */
    private boolean sendKeyword(String keyword) {
        if(TextUtils.isEmpty(keyword))
            return false;

        MyLog.d(tag, "send keyword," +keyword);
        try {
            Intent intent = new Intent();
            intent.setPackage("cn.sinjet.sinjetservice");
            intent.setAction("com.sellator.quavador.action.asr");
            intent.putExtra("keyword", keyword);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Any exception, including one from a null text, yields false.
     */
    public boolean handle(String text) {
        try {
            return parseCommand(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean isSinjetInstalled() {
        return BaseUtils.checkPackageInstalled(context, "cn.sinjet.sinjetservice");
    }
}
