/*
 * Forwards recognized voice text to a separately installed app's bound voice service and exposes
 * that service's command list as keywords. The constructor starts binding, and the connection
 * callbacks set or clear remoteService, which execute and loadKeywords read. execute first checks
 * that the package is installed and rebinds when no binder is held. It then sends the text and
 * treats only a "success" reply as handled, speaking a failure message otherwise. getKeywords
 * refills the keyword list from the service whenever the list is empty.
 */
package app.demo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import voiceservice.IVoiceService;

import java.util.ArrayList;
import java.util.List;

public class DemoServiceClient extends VoiceCommandHandler {
    /**
     * Null until onServiceConnected runs and null again after a disconnect, so every remote call
     * checks it first.
     */
    private IVoiceService remoteService;
    private Context context;
    private String tag = "MyCorporateDemo";

    private ArrayList keywords;

    public DemoServiceClient(Context context) {
        this.context = context;
        this.keywords = new ArrayList();
        bindDemoService();
    }

    private void bindDemoService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.sellator.mydemo", "com.sellator.mydemo.VoiceService"));
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MyLog.i("BindLog", "onServiceConnected");
                remoteService = IVoiceService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MyLog.i("BindLog", "onServiceDisconnected");
                remoteService = null;
            }
        };

        try {
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            // Binding completes later through the callback, not inside bindService, so this load
            // only fetches when a binder from an earlier connection is still held; otherwise
            // getKeywords retries while the list stays empty.
            loadKeywords();
        } catch (Exception e) {
            e.printStackTrace();
            remoteService = null;
        }
    }

    private void loadKeywords() {
        try {
            if (remoteService != null) {
                List cmds = remoteService.getCommands();
                updateKeywords(cmds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateKeywords(List commands) {
        // A null or empty reply keeps the previous keywords rather than clearing them.
        if (commands == null || commands.size() == 0) {
            return;
        }

        keywords.clear();
        for (int i = 0; i < commands.size(); i++) {
            MyLog.d(tag, "keyword:" + (String) commands.get(i));
            keywords.add((String) commands.get(i));
        }
    }

    @Override
    public boolean execute(String text) {
        if (!isDemoInstalled("com.sellator.mydemo")) {
            return false;
        }

        boolean executed = false;
        try {
            if (remoteService == null) {
                bindDemoService();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A bind started just above completes asynchronously, so when the binder has not
            // arrived yet this returns false and a later call uses it.
            if (remoteService == null) {
                return false;
            }
            String ret = remoteService.processText(text);
            MyLog.d(tag, "result:" + ret);
            // Any reply other than exactly "success", including null, counts as failure and
            // triggers the spoken message.
            if (ret != null && ret.equals("success")) {
                executed = true;
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,执行失败");
                executed = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            executed = false;
        } catch (Exception e) {
            SpeechUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉，执行失败！");
            executed = false;
            e.printStackTrace();
        }

        return executed;
    }

    @Override
    public ArrayList getKeywords() {
        if (keywords.isEmpty()) {
            loadKeywords();
        }
        return keywords;
    }

    public boolean isDemoInstalled(String packageName) {
        return BaseUtils.checkPackageInstalled(context, "com.sellator.mydemo");
    }
}
