/*
 * Routes recognized speech about cooking to a per-package command task, held in a process-wide
 * singleton. The constructor only creates the empty map and list, then posts task registration to
 * a Handler. The task map therefore stays empty until the posting thread's looper runs that
 * Runnable, and executeAsr calls made before then find no task. executeAsr asks findTask for a
 * task by the last matched package, then by recipe keywords, then by the first registered package
 * that is installed. When none is found, it checks a feature flag and speaks a prompt or starts an
 * install.
 */
package app.cook;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class CookController {
    private static CookController instance;
    
    private Context context;
    
    private CookCommandTask currentTask;
    /**
     * Maps a package name to the CookCommandTask that handles its commands; the map is raw, so
     * every lookup casts the value.
     */
    private HashMap tasksByPackage;
    /**
     * Registration order matters here, because findInstalledPackage returns the first entry it
     * finds installed.
     */
    private ArrayList installedPackages;

    private static String logTag="CookController";

    private CookController(Context context) {
        this.context = context;

        tasksByPackage=new HashMap();
        installedPackages=new ArrayList();

        scheduleInit();//通过Handler延后初始化菜谱软件的命令task
    }

    private void registerMeishiTask() {
        CookCommandTask task = new ChangbaHandler().createTask(context);

        // The map key and the list entry must be the same string, since findTask looks up
        // tasksByPackage with names taken from installedPackages.
        tasksByPackage.put("com.meishi_tv", task);
        installedPackages.add("com.meishi_tv");
    }

    private void scheduleInit() {
        try {
            // new Handler() binds to the calling thread's looper; on a thread without one it
            // throws, the exception is only printed, and no task is ever registered.
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    initAsync(CookController.this);
                }
                
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void initAsync(CookController controller) {
        controller.registerMeishiTask();
    }

    /**
     * Checks only the registered package list, not whether the package is actually installed on
     * the device.
     */
    public boolean hasPackage(String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return false;
        }
        if(installedPackages==null){
            return false;
        }
        try {
            for (int i = 0; i < installedPackages.size(); ++i) {
                String item = (String) installedPackages.get(i);
                if (TextUtils.isEmpty(item)) {
                    continue;
                }
                if (item.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the task's own result when a task exists; otherwise it returns true after speaking a
     * prompt, so the caller treats the text as handled even though no task ran.
     */
    public boolean executeAsr(String lastPackageName, String text){
        MyLog.d(logTag,"executeRawAsr:"+text);
        currentTask=findTask(lastPackageName,text);
        if(currentTask != null){
            return currentTask.handleText(text);
        }

        // Devices without this feature flag only hear that the recipe feature is missing, and no
        // install is offered.
        if(!AuthorizeController.getInstance(context).checkFeatures(33554432L)){
            com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"抱歉,该设备未添加语音菜谱功能");
            return true;
        }

        String updateurl = "http://updates.example/apks/preinstall/default/cookbook/update.xml";
        if(TextUtils.isEmpty(updateurl)){
            return false;
        }
        com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"抱歉，该设备未添加菜谱语音功能！");
        com.sellator.quavador.utils.SpeechUtils.startAppInstallWithKeyword(context, "http://updates.example/apks/preinstall/default/cookbook/update.xml", "下载菜谱软件");

        return true;
    }

    private CookCommandTask findTask(String lastMatchPackageName,String filterText) {

        if(TextUtils.isEmpty(filterText)){
            return null;
        }
        // Recipe keywords override whatever package the caller last matched, so text such as
        // "打开菜谱" always reaches the task registered for the cook app.
        if(filterText.contains("菜谱")||filterText.contains("美食杰")){
            lastMatchPackageName="com.meishi_tv";
        }
        CookCommandTask task=null;
        try {
            if(!TextUtils.isEmpty(lastMatchPackageName)) {
                task = (CookCommandTask) tasksByPackage.get(lastMatchPackageName);
            }
        } catch (Exception e){
        }
        if(task != null){
            return task;
        }
        if(TextUtils.isEmpty(filterText)){
            return null;
        }
        // Example: text "红烧肉怎么做" with no last package has no keyword and no direct match, so the
        // first registered package that is installed supplies the task; if none is installed, the
        // result is null.
        String installedPackage=findInstalledPackage();
        try {
            if(!TextUtils.isEmpty(installedPackage)) {
                task = (CookCommandTask) tasksByPackage.get(installedPackage);
            }
        } catch (Exception e){
        }
        return task;
    }

    private String findInstalledPackage() {
        String installed=null;
        if(installedPackages != null && !installedPackages.isEmpty()){
            for(int i=0;i<installedPackages.size();++i){
                String packageName=(String)installedPackages.get(i);
                if( BaseUtils.checkPackageInstalled(context,packageName)){
                    installed=packageName;
                    break;
                }
            }
            MyLog.d(logTag,"got installed:"+installed);
        }
        return installed;
    }

    /**
     * The first caller's Context is kept for the life of the process, and contexts passed on later
     * calls are ignored.
     */
    public static CookController getInstance(Context context) {
        if (instance == null) {
            instance = new CookController(context);
        }
        return instance;
    }
}
