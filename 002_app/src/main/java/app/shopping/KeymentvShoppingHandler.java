/*
 * Turns a recognised voice phrase into a JSON command and hands it to an external shopping
 * service. handle passes the channel text to processText. When the phrase mentions the TV mall,
 * processText opens the shopping app. Otherwise it strips filler verbs, classifies the rest as
 * CONTROL, ORDER, CART, SELECT, FIND, LOOK or SEARCH, and starts the service with the JSON in the
 * TVSHOP_KEYWORD extra. Failures end with the spoken unknown-command prompt rather than a false
 * result.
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

import org.json.JSONObject;

public class KeymentvShoppingHandler extends ShoppingHandler {
    private String tag = "KeYingMenShopping";
    /**
     * Kept separately from the superclass reference and used for starting the service, speech
     * prompts and package checks.
     */
    private Context context;

    public KeymentvShoppingHandler(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * rawName is not used; the channel string is the spoken text that gets parsed.
     */
    @Override
    public boolean handle(String rawName, String channel) {
        return processText(this.context, channel);
    }

    /**
     * Returns false only when raw is empty or context is null. Every other path returns true,
     * including failures, after either dispatching or speaking the unknown prompt.
     */
    private boolean processText(Context context, String raw) {
        String data = "";
        // Stays 0 unless a SELECT phrase names a row with 行.
        int row = 0;

        if (!TextUtils.isEmpty(raw) &&  null!=context) {
            if (raw.contains("电视商城")) {
                this.openShoppingApp();
            } else {
                int find=0;
                // Example: 我要找手机 contains 我要 and 找, so find becomes 1. 搜索手机 lacks 我要, so find
                // stays 0.
                if (raw.contains("我要") && (raw.contains("查询") || raw.contains("找"))){
                    data = WordsUtils.deleteSpecialWord(raw, "我要找");
                    find = 1;
                }else{
                    data = raw;
                }

                data = WordsUtils.deleteSpecialWord(data, "我要");
                data = WordsUtils.deleteSpecialWord(data, "我想");
                data = WordsUtils.deleteSpecialWord(data, "打开");
                data = WordsUtils.deleteSpecialWord(data, "购买");
                data = WordsUtils.deleteSpecialWord(data, "买");
                data = WordsUtils.deleteSpecialWord(data, "搜索");
                data = WordsUtils.deleteSpecialWord(data, "查询");

                JSONObject obj = new JSONObject();
                try {
                    // The chain is ordered: paging, order, cart and select checks all come before
                    // FIND, so 我要找第三个 becomes SELECT rather than FIND. 提交订单 is tested before 付款.
                    if (data.contains("下一页")) {
                        obj.put("type", "CONTROL");
                        obj.put("obj", "pagedown");
                    } else if (data.contains("上一页")) {
                        obj.put("type", "CONTROL");
                        obj.put("obj", "pageup");
                    } else if (data.contains("提交订单")) {
                        obj.put("type", "ORDER");
                        obj.put("obj", "submit");
                    } else if (data.contains("付款")) {
                        obj.put("type", "ORDER");
                        obj.put("obj", "pay");
                    } else if (data.contains("加") && data.contains("购物车")) {
                        obj.put("type", "CART");
                        obj.put("obj", "add");
                    } else if (data.contains("第") && data.contains("个")) {
                        if (data.contains("行")) {
                            // Row and column come from separate parses: the row from what
                            // deleteSpecialWordAndAfter returns for 行, the column from what
                            // deleteSpecialWordAndBefore leaves in data.
                            String rowNumber = BaseUtils.getChineseNumberString(WordsUtils.deleteSpecialWordAndAfter(data, "行"));
                            if (!TextUtils.isEmpty(rowNumber)) {
                                row = BaseUtils.chineseToNumber(rowNumber);
                            }
                            data = WordsUtils.deleteSpecialWordAndBefore(data, "行");
                        }

                        String colNumber = BaseUtils.getChineseNumberString(data);
                        // When no numeral is found for the column, the unknown prompt is spoken
                        // and processText stops without starting the service.
                        if (TextUtils.isEmpty(colNumber)) {
                            SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
                            return true;
                        }
                        int col = BaseUtils.chineseToNumber(colNumber);


                        obj.put("type", "SELECT");
                        obj.put("row", row);
                        obj.put("col", col);
                    }else if (find!=0) {
                        obj.put("type", "FIND");
                        obj.put("obj", data);
                    }else if (raw.contains("搜索")||raw.contains("查询")) {
                        obj.put("type", "LOOK");
                        obj.put("obj", data);
                    }else{
                        obj.put("type", "SEARCH");
                        obj.put("obj", data);
                    }
                } catch (Exception e) {
                    SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
                    return true;
                }

                try {
                    Intent restIntent = new Intent();
                    restIntent.setComponent(new ComponentName("com.keymentv.launcher", "com.sellator.tvshop.VoiceService"));
                    restIntent.putExtra("TVSHOP_KEYWORD", obj.toString());
                    restIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // API 26 and later use startForegroundService; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(restIntent);
                    } else {
                        context.startService(restIntent);
                    }
                    MyLog.d(this.tag, "search keyword:" + obj.toString());
                    return true;
                } catch (ActivityNotFoundException anf) {

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached only when starting the service threw, ActivityNotFoundException
                // included; the user hears the unknown prompt and true is still returned.
                SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
                return true;
            }
        } else {
            return false;
        }
        // Reached after openShoppingApp, which reports its own failure by speech.
        return true;
    }

    /**
     * Launches the shopping app when its package is installed. When the package is missing or the
     * launch throws, it speaks a "TV mall service not found" apology instead.
     */
    public void openShoppingApp() {
        try {
            String pkgName = "com.keymentv.launcher";
            if (BaseUtils.checkPackageInstalled(this.context, pkgName)) {
                Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(pkgName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.context.startActivity(intent);
                // Returning here is the only way to skip the apology below.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(this.tag, "open shopping app fail, no shopping app installed!");
        }
        SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到电视商城服务");
    }
}
