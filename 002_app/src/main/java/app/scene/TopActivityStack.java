package app.scene;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;

import org.json.JSONObject;

import java.util.LinkedList;

/**
 * The activities reported on top, newest first, as BehaviorService receives them
 * (JSON {pkgName, className, time}). getValidTop gives the newest one's class name while its
 * package is still the app on top, else "".
 */
public class TopActivityStack {
    private static final int MAX_SIZE = 10;
    private static TopActivityStack instance;
    private final LinkedList<JSONObject> stack = new LinkedList<JSONObject>();

    public static synchronized TopActivityStack getInstance() {
        if (instance == null) {
            instance = new TopActivityStack();
        }
        return instance;
    }

    public synchronized void push(String json) {
        try {
            stack.addFirst(new JSONObject(json));
            while (stack.size() > MAX_SIZE) {
                stack.removeLast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized String getValidTop(Context context) {
        if (stack.isEmpty()) {
            return "";
        }
        JSONObject top = stack.getFirst();
        String topApp = BaseUtils.getTopApp(context);
        if (TextUtils.isEmpty(topApp) || !topApp.equals(top.optString("pkgName"))) {
            return "";
        }
        return top.optString("className");
    }
}
