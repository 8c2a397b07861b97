/*
 * Matches spoken text against a configurable keyword list and forwards the best match to one
 * target package as a service intent carrying that keyword. SceneController sets it up with
 * setPackageName, setLabel and setKeywords, then calls matchAndSend for each command. Until
 * keywords are set, nothing matches.
 */
package app.scene2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;

public class KeywordSceneHandler extends SceneHandler {
    private String packageName;
    private String label;
    private Context context;
    private String logTag = "OpenDeviceScene";
    private String[] keywords;

    public KeywordSceneHandler(Context context) {
        this.packageName = null;
        this.label = null;
        this.context = context;
        this.keywords = null;
    }

    private boolean sendKeyword(String target) {
        try {
            MyLog.d(logTag, "send keyword:" + target);
            Intent intent = new Intent();
            // The intent is limited to the configured package and starts a service; from API level
            // O a foreground service start is used instead.
            intent.setPackage(this.packageName);
            intent.setAction("com.sellator.quavador.action.device.scene");
            Bundle bundle = new Bundle();
            bundle.putString("keyword", target);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.startForegroundService(intent);
            } else {
                this.context.startService(intent);
            }
            // Any failure to start the service returns false, so SceneController goes on to other
            // handlers.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean matchAndSend(String line) {
        if (keywords == null || keywords.length <= 0) {
            return false;
        }

        try {
            int currentPriority = 0;
            String matchedKeyword = null;
            line = line.toLowerCase();
            // The longest keyword found in the lowercased line wins, and a tie keeps the earlier
            // keyword. With keywords "light" and "room light", the line "Room Light on" picks
            // "room light", since 10 characters beat 5. An empty keyword never wins because a
            // length of 0 is not above 0.
            for (String keyword : keywords) {
                if (line.contains(keyword.toLowerCase())) {
                    if ((keyword.length()) > currentPriority){
                        currentPriority = keyword.length();
                        matchedKeyword = keyword;
                    }
                }
            }

            if (!TextUtils.isEmpty(matchedKeyword)) {
                return sendKeyword(matchedKeyword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setLabel(String label) {
        if (!TextUtils.isEmpty(label))
            this.label = label;
        return;
    }

    @Override
    public void setPackageName(String pkg) {
        this.packageName = pkg;
        // The label falls back to the package name only while no label is set, and setLabel
        // ignores empty values.
        if (TextUtils.isEmpty(this.label))
            this.label = this.packageName;
        return;
    }

    @Override
    public boolean setKeywords(String[] keywords) {
        MyLog.d(logTag, "update keywords");
        this.keywords = keywords;
        MyLog.d(logTag, String.join(",", keywords));
        return true;
    }
}
