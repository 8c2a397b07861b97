/*
 * A speech handler that turns a spoken query into a search keyword for a TV video app and passes
 * it to RajarcenController.handleAsr. handleCommand ignores the action code. A query is rejected
 * when it is empty or when the app's package is not installed. Otherwise set request phrases are
 * removed, and a few channel names are mapped to fixed keywords before the hand-off.
 */
package voice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.voice.RajarcenController;

public class TvVoiceCommand extends SpeechHandler {

    private Context context;
    private String appName = "TvVendorVideo";

    public TvVoiceCommand(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleCommand(String actionCode, String query) {
        return launchTvSearch(context, query);
    }

    /**
     * Groups are checked in order and the first match wins, so a text containing terms from two
     * groups gets the earlier mapping. Null means no mapping, and the stripped keyword is then
     * used as it is.
     */
    private String mapKeyword(String text) {
        if (TextUtils.isEmpty(text)) return null;
        if (text.contains("东方国开") || text.contains("老年大学")) {
            return "老年大学";
        }
        if (text.contains("职工驿站")) {
            return "全总职工驿站";
        }
        if (text.contains("经济论坛")) {
            return "经济论坛";
        }
        if (text.contains("中少星火")) {
            return "中少星火";
        }
        if (text.contains("全民艺术联盟") || text.contains("电霸康养")) {
            return "更多内容";
        }
        return null;
    }

    private boolean launchTvSearch(Context context, String query) {
        if (TextUtils.isEmpty(query) || context == null) return false;
        if(!BaseUtils.checkPackageInstalled(this.context, "com.tvvendor.tvapp")){
            return false;
        }

        String keyword = query;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "打开");
        // "的视频" is removed before "视频", so removing the shorter phrase first cannot leave "的"
        // behind.
        keyword = WordsUtils.deleteSpecialWord(keyword, "的视频");
        keyword = WordsUtils.deleteSpecialWord(keyword, "视频");
        keyword = WordsUtils.deleteSpecialWord(keyword, "搜索");
        keyword = WordsUtils.deleteSpecialWord(keyword, "查询");

        String keywordMatch = mapKeyword(keyword);
        if (!TextUtils.isEmpty(keywordMatch)) {
            keyword = keywordMatch;
        }

        // Any failure from the controller, including a missing activity, returns false instead of
        // propagating.
        try {
            RajarcenController controller = RajarcenController.getInstance(context);
            return controller.handleAsr(keyword);
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
