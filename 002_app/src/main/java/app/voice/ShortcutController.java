/*
 * Maps launcher-related voice phrases to screens of a specific launcher package. Most phrases
 * start an activity by a custom action restricted to that package. Desktop, weather and
 * screensaver settings instead open its main launch intent with a start_page_type extra naming the
 * page. Rules are tried in order and the first match wins.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;

public class ShortcutController {
    private String tag = "KukanCtl";
    private String targetPackage = "com.ikukan.launcher";
    private static ShortcutController instance;
    private Context context;
    private ShortcutController(Context context) {
        this.context = context;
    }
    /**
     * The action is resolved only within the target package; if nothing matches, startActivity
     * throws and false is returned.
     */
    private boolean sendIntentAction(String action) {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(targetPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    public static ShortcutController getInstance(Context context) {
        if (instance == null) {
            instance = new ShortcutController(context);
        }
        return instance;
    }
    private boolean launchWithPageType(String type) {
        try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launch
            // activity; addFlags then throws and the catch returns false.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(targetPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_page_type", type);
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Text is compared as given, so the Latin keywords match only in lower case: "U盘" does not
     * match "u盘". Most rules need the phrase at the end of the text, while the all-apps rule
     * accepts it anywhere.
     */
    public boolean handle(String text) {
        if(text.endsWith("文件管理") || text.endsWith("本地磁盘") || text.endsWith("u盘")) {
            return sendIntentAction("android.intent.action.kk.filemanager");
        } else if(text.endsWith("远程传输")  || text.endsWith("传送文件")  || text.endsWith("推送文件")) {
            return sendIntentAction("android.intent.action.kk.filetransfer");
        } else if(text.endsWith("一键清理") || text.endsWith("清理内存")|| text.endsWith("优化性能")|| text.endsWith("垃圾清理")|| text.endsWith("系统加速")|| text.endsWith("文件清理")) {
            return sendIntentAction("android.intent.action.kk.clean");
        } else if(text.endsWith("网络测速") || text.endsWith("网络加速")) {
            return sendIntentAction("android.intent.action.kk.speed");
        } else if(text.endsWith("设备信息") || text.endsWith("系统信息")) {
            return sendIntentAction("android.intent.action.kk.deviceinfo");
        } else if(text.endsWith("关于我们") || text.endsWith("联系我们") || text.endsWith("用户我们") || text.endsWith("查看协议")) {
            return sendIntentAction("android.intent.action.kk.aboutus");
        } else if(text.contains("更多应用") || text.contains("本地应用") || text.contains("全部应用")|| text.contains("应用直达") || text.contains("local application")) {
            return sendIntentAction("android.intent.action.kk.directapp");
        } else if(text.endsWith("主题切换") || text.endsWith("换主题")) {
            return sendIntentAction("android.intent.action.kk.themeswitch");
        } else if(text.endsWith("桌面设置")) {
            return launchWithPageType("menu_setting");
        } else if(text.contains("天气") && text.contains("设置")) {
            return launchWithPageType("weather");
        }
        else if((text.contains("屏幕保护") || text.contains("屏保")) && (text.contains("设置") || text.contains("时间"))) {
            return launchWithPageType("screensaver_set_dialog");
        }
        return false;
    }
}
