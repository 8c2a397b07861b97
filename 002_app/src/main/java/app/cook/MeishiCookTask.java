/*
 * Handles recognized voice text for the cook app by opening the app, offering a download, or
 * starting the app's search screen with a dish name taken from the sentence. handleText is the
 * entry the controller calls, and it passes the stored Context to handleVoiceText, which picks one
 * of these actions by keyword. When the app cannot be launched, the open and download paths fall
 * back the same way. They check a feature flag, then hand off to the app store if one is
 * available, else speak a prompt and start a direct install.
 */
package app.cook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import appstore.AppStoreController;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

//go to open meishijie
public class MeishiCookTask extends CookCommandTask {
    private Context context;

    /**
     * Spoken after a successful launch to suggest example requests; openCookApp picks one of them
     * at random.
     */
    private final String[] tips ={
            "您可以直接说菜谱的名称，如宫保鸡丁怎么做？",
            "您可以问我养生的菜谱，如高血压的菜谱!"
    };

    private String logTag="Meishijie";


    public MeishiCookTask(Context context) {
        this.context = context;
    }

    /**
     * The checks run in order: already installed, feature flag, available app store, then direct
     * download. Each branch speaks its own message and stops.
     */
    private void downloadMeishi(){
        if(BaseUtils.checkPackageInstalled(context,"com.meishi_tv")){
            com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"亲，该设备已安装美食杰菜谱，不需要再次下载安装！");
            return;
        }

        if(!AuthorizeController.getInstance(context).checkFeatures(33554432L)){
            com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"抱歉,该设备未找到语音版菜谱软件");
            return;
        }

        String updateurl = "http://updates.example/apks/preinstall/com.meishi_tv/update.xml";
        if(TextUtils.isEmpty(updateurl)){
            return;
        }
        // When an app store is present, the download goes to it as a voice command instead of
        // using the direct install URL.
        if(AppStoreController.getInstance(context).hasAvailableStore()){
            AppStoreController.getInstance(context).handleVoiceCommand("下载美食杰");
            return;
        }
        com.sellator.quavador.utils.SpeechUtils.sendAudioFileToSynthesizerService(context,"vf_download_update_prompt_cn.mp3");
        com.sellator.quavador.utils.SpeechUtils.startAppInstallByUrl(context, updateurl);
    }

    private boolean handleVoiceText(Context context,String speechText) {
        if(TextUtils.isEmpty(speechText)||context==null){
            return false;
        }

        // Launch and download phrases are checked before the search, so "下载美食杰" starts a download
        // rather than a search for the app name.
        if(speechText.contains("我要做菜")||speechText.contains("学做菜")||speechText.contains("美食杰")) {
            if (speechText.contains("下载") || speechText.contains("安装")) {
                downloadMeishi();
            } else {
                openCookApp();
            }
            return true;
        } else if (speechText.contains("菜谱")) {
            //open cook app and search
            if(speechText.contains("下载")||speechText.contains("安装")){
                downloadMeishi();
                return true;
            } else if(speechText.contains("打开")){
                speechText = WordsUtils.deleteSpecialWord(speechText, "打开");
                // Example: "打开菜谱" minus "打开" is "菜谱", two characters, so the app opens on its main
                // screen. A longer remainder such as "红烧肉的菜谱" falls through and is searched with
                // "打开" already removed.
                if (speechText.length()<4) {//这样初始状态进入主界面
                    //call open app
                    openCookApp();
                    return true;
                }
            }
        }

        //"打开菜谱", "打开美食杰"
        //"我想吃红烧肉怎么做"
        //"我要吃宫保鸡丁怎么做"
        //"红烧肉的做法"
        //"红烧肉的菜谱"
        //"红烧肉怎么做"
        //"宫保鸡丁应该怎么做"
        //"宫保鸡丁应该怎么做"
        //"宫保鸡丁的菜"
        String searchName =  WordsUtils.deleteSpecialWord(speechText,"我想吃");
        searchName = WordsUtils.deleteSpecialWord(searchName,"我要吃");
        searchName = WordsUtils.deleteSpecialWord(searchName,"怎么做");
        // Longer phrases are removed before the shorter ones they begin with ("的菜谱" before "的菜",
        // "吃什么样" before "吃什么"), so the longer phrase is removed whole rather than leaving a stray
        // character in the search term.
        searchName = WordsUtils.deleteSpecialWord(searchName,"的菜谱");
        searchName = WordsUtils.deleteSpecialWord(searchName,"的菜");
        searchName = WordsUtils.deleteSpecialWord(searchName,"的做法");
        searchName = WordsUtils.deleteSpecialWord(searchName,"应该");
        searchName = WordsUtils.deleteSpecialWord(searchName,"吃什么样");
        searchName = WordsUtils.deleteSpecialWord(searchName,"吃什么");

        try {
            Bundle bundle = new Bundle();
            // The direct launch and the service route both pass the query under this same
            // "serchname" extra.
            bundle.putString("serchname", searchName);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // An explicit component targets the app's search activity; if that activity is
            // missing, startActivity throws and the catch block takes over.
            ComponentName component = new ComponentName("com.meishi_tv", "com.meishi_tv.activity.SearchActivity");
            intent.setComponent(component);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e){
            // Falls back to asking the helper service package to start the same activity.
            // Otherwise it speaks an apology and still returns true, so the text counts as
            // handled.
            if(BaseUtils.checkPackageInstalled(context,"com.sellator.TVManager")) {
                return startTvManagerSearch(context, searchName);
            }
            com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(this.context,"抱歉,该设备暂不支持美食杰语音菜谱功能,请联系客服咨询.");
            return true;
        }
    }

    private boolean startTvManagerSearch(Context context,String query){
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");

            Bundle bundle = new Bundle();
            intent.putExtra("packageName", "com.meishi_tv");
            intent.putExtra("className", "com.meishi_tv.activity.SearchActivity");
            intent.putExtra("intentType", 0);

            bundle.putString("serchname", query);
            intent.putExtras(bundle);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android O, a service started while the app may be in the background has to go
            // through startForegroundService.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        // Returns false only when starting the service threw.
        return false;
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceText(context,text);
    }


    public void openCookApp() {
        try {
            // getLaunchIntentForPackage returns null when the app is not installed, so addFlags
            // throws and the catch block runs the install fallback.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.meishi_tv");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);//when this app cannot be opened, no cook app is installed
        } catch (Exception e) {
            String updateurl = "http://updates.example/apks/preinstall/com.meishi_tv/update.xml";
            if(!AuthorizeController.getInstance(context).checkFeatures(33554432L)){
                com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"抱歉,该设备未添加语音菜谱");
                return;
            }
            if(TextUtils.isEmpty(updateurl)){
                com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"抱歉,未找到菜谱软件.");
            }
            else if(AppStoreController.getInstance(context).hasAvailableStore()){
                AppStoreController.getInstance(context).handleVoiceCommand("下载美食杰");
            }
            else {
                com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,"抱歉，该设备未找到语音版菜谱美食杰，请根据提示更新安装！");
                com.sellator.quavador.utils.SpeechUtils.startAppInstallByUrl(context, updateurl);
            }
            MyLog.d(logTag,"open cook fail, no cook app installed!");
            return;
        }
        // getRamValue must return an index from 0 to tips.length - 1 here; a tip is spoken only
        // after a successful launch.
        int x=BaseUtils.getRamValue(tips.length);
        String text=tips[x];
        com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context,text);
    }
}
