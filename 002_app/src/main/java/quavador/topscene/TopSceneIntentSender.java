package quavador.topscene;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;

public class TopSceneIntentSender extends TopSceneSender {
    private String TAG = "OpenTopScene";
    private String packageName = null;
    private String displayName = null;

    private Context context = null;

    public TopSceneIntentSender(Context context) {
        this.context = context;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        if (TextUtils.isEmpty(displayName)) displayName = this.packageName;
    }

    @Override
    public void setDisplayName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return;
        }
        this.displayName = displayName;
    }

    @Override
    public boolean send(String msg) {
        try {
            MyLog.d(TAG, "send keyword:" + msg);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.top.scene");
            Bundle bundle = new Bundle();
            bundle.putString("keyword", msg);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
