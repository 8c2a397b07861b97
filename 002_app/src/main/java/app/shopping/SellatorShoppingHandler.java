/*
 * Forwards a voice phrase to a shopping service as a plain keyword string. handle passes the
 * channel text to processText, which opens the shopping app for TV-mall phrases. Otherwise, if the
 * shop package is installed, it cuts filler verbs from the phrase and starts the package's
 * VoiceService with the remainder in the TVSHOP_KEYWORD extra. No command types are built, unlike
 * the JSON-based handler.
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
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

public class SellatorShoppingHandler extends ShoppingHandler {
    private String tag = "SellatorShopping";
    private Context context;

    public SellatorShoppingHandler(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * rawName is ignored; the channel string is what gets parsed.
     */
    @Override
    public boolean handle(String rawName, String channel) {
        return processText(this.context, channel);
    }

    /**
     * Returns false when raw is empty, context is null or the shop package is not installed.
     * Otherwise it returns true, even when the service fails to start.
     */
    private boolean processText(Context context, String raw) {
        String data = "";
        if (!TextUtils.isEmpty(raw) &&  null!=context) {
            if (raw.contains("电视商城")) {
                this.openShoppingApp();
            } else {

                // Checked up front, so the caller gets false and no prompt is spoken when the shop
                // is absent.
                if (!BaseUtils.checkPackageInstalled(this.context, "com.sellator.tvshop")) {
                    MyLog.d(this.tag, "no shopping app installed!");
                    return false;
                }

                // Each call uses deleteSpecialWordAndBefore, not deleteSpecialWord as in the other
                // handler. The result is sent as-is rather than wrapped in JSON.
                data = WordsUtils.deleteSpecialWordAndBefore(raw, "我要");
                data = WordsUtils.deleteSpecialWordAndBefore(data, "我想");
                data = WordsUtils.deleteSpecialWordAndBefore(data, "打开");
                data = WordsUtils.deleteSpecialWordAndBefore(data, "购买");
                data = WordsUtils.deleteSpecialWordAndBefore(data, "买");
                data = WordsUtils.deleteSpecialWordAndBefore(data, "搜索");
                data = WordsUtils.deleteSpecialWordAndBefore(data, "查询");

                try {
                    Intent restIntent = new Intent();
                    restIntent.setComponent(new ComponentName("com.sellator.tvshop", "com.sellator.tvshop.services.VoiceService"));
                    restIntent.putExtra("TVSHOP_KEYWORD", data);
                    restIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Foreground start on API 26 and later; startService before that.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(restIntent);
                    } else {
                        context.startService(restIntent);
                    }
                    MyLog.d(this.tag, "search keyword:" + data);
                    return true;
                } catch (ActivityNotFoundException anf) {

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only if starting the service threw; the prompt is spoken and true is
                // returned anyway.
                SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
                return true;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * Same launch-or-apologise flow as the other handler, for this shop package.
     */
    public void openShoppingApp() {
        try {
            String pkgName = "com.sellator.tvshop";
            if (BaseUtils.checkPackageInstalled(this.context, pkgName)) {
                Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(pkgName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(this.tag, "open shopping app fail, no shopping app installed!");
        }
        SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到电视商城服务");
    }
}
