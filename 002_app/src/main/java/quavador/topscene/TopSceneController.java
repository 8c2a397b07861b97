package quavador.topscene;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class TopSceneController {
    private static TopSceneController instance = null;

    private static String TAG = "TopSceneCtl";

    private HashMap categoryMap = null;
    private ArrayList categories = null;
    private HashMap nameMap = null;
    private TopSceneSender sender = null;

    private Context context = null;

    public static TopSceneController getInstance(Context context) {
        if (instance == null) {
            instance = new TopSceneController(context);
        }
        return instance;
    }

    private TopSceneController(Context context) {
        this.context = context;

        if (categoryMap == null) categoryMap = new HashMap();
        if (categories == null) categories = new ArrayList();
        if (nameMap == null) nameMap = new HashMap();
        postInit();
    }

    /**
     * 获取已注册且已安装应用的发送器
     */
    private TopSceneSender resolveSender(String packageName, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        TopSceneSender sender = null;
        try {
            sender = !TextUtils.isEmpty(packageName)
                     ? (TopSceneSender) categoryMap.get(packageName)
                     : null;
        } catch (Exception e) {
            sender = null;
        }

        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return sender;
        } else {
            return null;
        }
    }

    private void postInit() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onInit();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onInit() {
    }


    /**
     * 检查是否有对应的频道
     */
    public boolean hasCategory(String category) {
        MyLog.d(TAG, "checkCategory " + category);
        if (TextUtils.isEmpty(category) || categories == null) {
            return false;
        }

        try {
            for (int i = 0; i < categories.size(); i++) {
                String toCompare = (String) categories.get(i);
                if (!TextUtils.isEmpty(toCompare) && toCompare.equals(category)) {
                        return true;
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        return false;
    }

    public boolean dispatchAsr(String packageName, String asr){
        MyLog.d(TAG, "parseAsr:" + asr);
        sender = resolveSender(packageName, asr);
        if (sender != null) {
            if(!hasCategory(packageName))
                return false;
            return sender.send(asr);
        }
        return false;
    }

    /**
     * 注册应用
     */
    public boolean registerApp(String packageName, String displayName) {
        MyLog.d(TAG, "register new app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }

        for (int i = 0; i < categories.size(); i++) {
            if (((String) categories.get(i)).equals(packageName)) {
                MyLog.d(TAG, "this package has been registered, " + packageName);
                return true;
            }
        }

        String name = BaseUtils.getApplicationNameByPackageName(context, packageName);
        if(TextUtils.isEmpty(name)){
            name = packageName;
        }

        TopSceneSender sender = new TopSceneSenderFactory().createSender(context);
        categoryMap.put(packageName, sender);
        categories.add(packageName);
        nameMap.put(packageName, name);

        sender.setPackageName(packageName);
        sender.setDisplayName(displayName);
        MyLog.d(TAG, "register new app, " + packageName + ", " + name);
        return true;
    }

    public boolean unregisterApp(String packageName) {
        MyLog.d(TAG, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            categoryMap.remove(packageName);
            categories.remove(packageName);
            nameMap.remove(packageName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
