/*
 * Turns a recognized voice command into a shopping action. Commands that mention the TV mall
 * phrase launch the shop app. Other commands are stripped of request verbs and passed as a search
 * keyword to the shop app's voice service. The handler keeps the Context given at construction and
 * uses it for package checks, service starts and spoken fallbacks; handle ignores its text
 * argument and works only on cmd.
 */
package app.shopping;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShoppingHandler extends KtvAppHandler {
    private String tag = "TvShopping";
    private Context context;

    public ShoppingHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean handle(String text, String cmd) {
        return searchShopping(context, cmd);
    }

    /**
     * Returns false only when cmd is empty, the context is null, or the shop package is missing.
     * Once the package is present it returns true, even when the service start threw and the
     * unknown-command audio was played instead.
     */
    private boolean searchShopping( Context context,String cmd) {
        if (!TextUtils.isEmpty(cmd) && null != context) {
            // A command containing the mall phrase skips keyword extraction and goes to
            // openShopApp, which itself handles the case where the package is missing.
            if(cmd.contains("电视商城")){
                openShopApp();
                return true;
            }

            if(!BaseUtils.checkPackageInstalled(this.context, "com.sellator.tvshop")) {
                MyLog.d(tag, "no shopping app installed!");
                return false;
            } else {
                // 去除多余的关键词
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "我要");
                // The verbs are stripped one after another from the same string, so the keyword
                // sent is whatever remains after all seven passes.
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "我想");
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "打开");
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "购买");
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "买");
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "搜索");
                cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "查询");
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.sellator.tvshop", "com.sellator.tvshop.services.VoiceService"));
                    intent.putExtra("TVSHOP_KEYWORD", cmd);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // From API 26 (Android 8.0), background service starts are restricted, so
                    // startForegroundService is used there.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }

                    MyLog.d(tag, "search keyword:" + cmd);
                    return true;
                } catch (ActivityNotFoundException ent){
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached only when the start threw; asks the synthesizer to play its
                // unknown-command prompt by key.
                com.sellator.quavador.utils.SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
            }

            return true;
        }

        return false;
    }

    // launch the TV shop app, or prompt to download it when it is missing
    public void openShopApp() {
        try {
            if(BaseUtils.checkPackageInstalled(context, "com.sellator.tvshop")) {
                // getLaunchIntentForPackage returns null when the package has no launch activity;
                // the resulting exception lands in the catch below, which speaks an apology.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sellator.tvshop");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                // When the app is missing, a download prompt is played and installation is started
                // from an update descriptor, both through SpeechUtils.
                com.sellator.quavador.utils.SpeechUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
                com.sellator.quavador.utils.SpeechUtils.startAppInstallByUrl(context, "http://update.example/apks/preinstall/tvshop/update.xml");
            }
        }catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open shopping app fail, no shopping app installed!");
            com.sellator.quavador.utils.SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到电视商城服务");
        }
    }
}
