/*
 * Turns a recognised voice phrase into a JSON command and sends it to an external search service,
 * or launches that service's app for phrases that ask to open a map or navigation.
 * handleVoiceCommand forwards to handleSearch. handleSearch strips filler words from the text,
 * picks one command type by keyword in a fixed priority order, and starts the service with the
 * JSON as an extra. After the input check, failures are reported to the user by playing the
 * unknown-command audio, not through the return value.
 */
package app.navigation;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

public class MibetoMapNavigationHandler extends NavigationEngine {

    private String tag = "MibetoMapNavigation";
    /**
     * Set once in the constructor and used for the speech prompts and the app launch;
     * handleVoiceCommand also passes it to handleSearch.
     */
    private Context context;

    public MibetoMapNavigationHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns false only for empty text or a null context. Every other path returns true,
     * including paths that only play the unknown-command prompt, so the caller treats the phrase
     * as handled.
     */
    private boolean handleSearch(Context context, String topPkg, String text) {
        if (TextUtils.isEmpty(text) || (context == null)) {
            return false;
        }
        // A phrase containing 打开 together with 地图 or 导航 only opens the app and sends no JSON.
        if (text.contains("打开") && (text.contains("地图") || text.contains("导航"))) {
            launchApp();
            return true;
        }
        boolean nearby = false;
        // Nearby markers are recorded and stripped first, so they do not remain in the keyword
        // sent as obj.
        if (text.contains("附近") || text.contains("周边")) {
            nearby = true;
            text = WordsUtils.deleteSpecialWord(text, "附近");
            text = WordsUtils.deleteSpecialWord(text, "周边");
        }
        boolean find = false;
        // A 我要 phrase with 查询 or 找 sets the find flag and removes 我要找 as a whole; the general
        // removals below handle the other forms.
        if (text.contains("我要") && (text.contains("查询") || text.contains("找"))) {
            find = true;
            text = WordsUtils.deleteSpecialWord(text, "我要找");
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
            // The first matching branch wins, so paging and order phrases outrank cart and
            // selection, and selection outranks nearby or plain search. For example, text
            // containing both 第…个 and 附近 becomes SELECT.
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
                json.put("type", "NEARBY");
                json.put("obj", text);
            } else if (find) {
                json.put("type", "SEARCH");
                json.put("obj", text);
            } else {
                json.put("type", "SEARCH");
                json.put("obj", text);
            }
            // topPackage is added only when the caller supplied a non-empty package name.
            if (!TextUtils.isEmpty(topPkg)) {
                json.put("topPackage", topPkg);
            }
        } catch (Exception e) {
            // If building the JSON throws, the unknown prompt plays and nothing is sent.
            SpeechUtils.sendAudioFileToSynthesizerService(this.context,
                        "asr.audio.play.unknown");
            return true;
        }
        try {
            Intent intent = new Intent();
            // The JSON string is sent under the AIMAP_KEYWORD key to a fixed service component.
            intent.setComponent(
                    new ComponentName("com.sellator.aimap", "com.sellator.aimap.search.SearchService"));
            Bundle bundle = new Bundle();
            bundle.putString("AIMAP_KEYWORD", json.toString());
            intent.putExtras(bundle);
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
        return handleSearch(context, topPkg, text);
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
            // The app is launched only if its package is installed. If it is not installed, or the
            // launch throws, a spoken apology plays instead.
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.aimap")) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sellator.aimap");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open shopping app fail, no shopping app installed!");
        }

        SpeechUtils.sendAudioTextToSynthesizerService(context,
                "抱歉,未找到语音地图服务");
    }
}
