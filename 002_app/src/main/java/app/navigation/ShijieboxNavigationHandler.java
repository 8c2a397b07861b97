/*
 * Turns voice phrases into JSON commands for a TV shopping app's voice service, choosing between
 * two possible packages on each call. handleVoiceCommand ignores the top package and calls
 * handleSearch. handleSearch strips filler words, picks a command type by keyword in a fixed
 * priority order, and starts the chosen package's VoiceService with the JSON as an extra. After
 * the input check, failures are reported by playing the unknown-command audio, and the method
 * still returns true.
 */
package app.navigation;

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

public class ShijieboxNavigationHandler extends NavigationEngine {

    private String tag = "ShijieboxNavigation";
    private Context context;

    public ShijieboxNavigationHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns false only for empty text or a null context; every other path returns true.
     */
    private boolean handleSearch(Context context, String text) {
        if (TextUtils.isEmpty(text) || (context == null)) {
            return false;
        }
        // A phrase containing 电视商城 only opens the app and sends no JSON.
        if (text.contains("电视商城")) {
            launchApp();
            return true;
        }
        String pkgName = "com.zhilianmao.tvmall";
        // The first package is kept unless it is missing and the alternate is installed. If
        // neither is installed, the first package is still targeted.
        if (!BaseUtils.checkPackageInstalled(context, "com.zhilianmao.tvmall")
                    && BaseUtils.checkPackageInstalled(context, "com.shijiebox.tvmall")) {
            pkgName = "com.shijiebox.tvmall";
        }

        boolean nearby = false;
        // A 我要 find phrase and a nearby marker set the same flag, and both end as FIND. Because
        // the branches are exclusive, 附近 and 周边 are not stripped when the 我要 branch matches.
        if (text.contains("我要") && (text.contains("查询") || text.contains("找"))) {
            nearby = true;
            text = WordsUtils.deleteSpecialWord(text, "我要找");
        } else if (text.contains("附近") || text.contains("周边")) {
            nearby = true;
            text = WordsUtils.deleteSpecialWord(text, "附近");
            text = WordsUtils.deleteSpecialWord(text, "周边");
        }
        // The text left after these removals is what the branches below test and what is sent as
        // obj.
        text = WordsUtils.deleteSpecialWord(text, "我要");
        text = WordsUtils.deleteSpecialWord(text, "我想");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "购买");
        text = WordsUtils.deleteSpecialWord(text, "买");
        text = WordsUtils.deleteSpecialWord(text, "搜索");
        text = WordsUtils.deleteSpecialWord(text, "查询");
        JSONObject json = new JSONObject();
        try {
            // The first matching branch wins. For example, text containing both 下一页 and 付款 becomes
            // CONTROL pagedown, and 第…个 outranks the nearby flag.
            if (text.contains("下一页")) {
                json.put("type", "CONTROL");
                json.put("obj", "pagedown");
            } else if (text.contains("上一页")) {
                json.put("type", "CONTROL");
                json.put("obj", "pageup");
            } else if (text.contains("提交订单")) {
                json.put("type", "ORDER");
                json.put("obj", "submit");
            } else if (text.contains("付款")) {
                json.put("type", "ORDER");
                json.put("obj", "pay");
            } else if (text.contains("加") && text.contains("购物车")) {
                json.put("type", "CART");
                json.put("obj", "add");
            } else if (text.contains("第") && text.contains("个")) {
                // "第x个"
                int row = 0;
                // The row stays 0 when no 行 is present or no number is found in the row part. The
                // column is then parsed from the text that deleteSpecialWordAndBefore leaves
                // behind.
                if (text.contains("行")) {
                    String rowPart = WordsUtils.deleteSpecialWordAndAfter(text, "行");
                    String rowNumber = BaseUtils.getChineseNumberString(rowPart);
                    if (!TextUtils.isEmpty(rowNumber)) {
                        row = BaseUtils.chineseToNumber(rowNumber);
                    }
                    text = WordsUtils.deleteSpecialWordAndBefore(text, "行");
                }
                String colNumber = BaseUtils.getChineseNumberString(text);
                // Without a column number no SELECT can be built, so the prompt plays and nothing
                // is sent.
                if (TextUtils.isEmpty(colNumber)) {
                    SpeechUtils.sendAudioFileToSynthesizerService(this.context,
                                "asr.audio.play.unknown");
                    return true;
                }
                int col = BaseUtils.chineseToNumber(colNumber);
                json.put("type", "SELECT");
                json.put("row", row);
                json.put("col", col);
            } else if (nearby) {
                json.put("type", "FIND");
                json.put("obj", text);
            } else {
                json.put("type", "SEARCH");
                json.put("obj", text);
            }
        } catch (Exception e) {
            // If building the JSON throws, the unknown prompt plays and nothing is sent.
            SpeechUtils.sendAudioFileToSynthesizerService(this.context,
                        "asr.audio.play.unknown");
            return true;
        }
        try {
            Intent intent = new Intent();
            // The service class name is the chosen package plus ".service.VoiceService". The JSON
            // is put directly on the intent under TVSHOP_KEYWORD.
            intent.setComponent(new ComponentName(pkgName, pkgName + ".service.VoiceService"));
            intent.putExtra("TVSHOP_KEYWORD", json.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 26 the service is started with startForegroundService; on older versions,
            // with startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            MyLog.d(tag, "search keyword:" + json.toString());
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when starting the service threw; the user hears the unknown prompt.
        SpeechUtils.sendAudioFileToSynthesizerService(this.context,
                        "asr.audio.play.unknown");
        return true;
    }


    @Override
    public boolean handleVoiceCommand(String topPkg, String text) {
        return handleSearch(context, text);
    }

    @Override
    public boolean requiresLaunch() {
        return false;
    }

    @Override
    public void updatePoiResult(String topPkg) {

    }

    @Override
    public void launchApp() {
        try {
            // Only the first package is checked and launched. If it is absent, or the launch
            // throws, a spoken apology plays instead.
            if (BaseUtils.checkPackageInstalled(context, "com.zhilianmao.tvmall")) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.zhilianmao.tvmall");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open shopping app fail, no shopping app installed!");
        }

        SpeechUtils.sendAudioTextToSynthesizerService(context,
                "抱歉,未找到电视商城服务");
    }
}
