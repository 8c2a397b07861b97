/*
 * Turns spoken text into a search keyword and hands it to a controller singleton's handleAsr,
 * whose result becomes the answer. The text passes through filler-phrase removal and then an
 * optional mapping onto a fixed category name. Nothing happens unless the target package is
 * installed.
 */
package app.voice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.voice.RajarcenController;

public class TvAppSearchHandler extends SearchHandler {
    private Context context;
    private String tag = "TvAppVideo";

    public TvAppSearchHandler(Context context) {
        this.context = context;
    }

    private String mapToCategory(String text) {
        String category = null;
        // Empty or null text gives null, which the caller treats as no category.
        if (TextUtils.isEmpty(text)) {
            return category;
        }

        // The first matching rule wins, so text containing both 东方国开 and 职工驿站 maps to 老年大学.
        if (text.contains("东方国开") || text.contains("老年大学")) {
            category = "老年大学";
        } else if (text.contains("职工驿站")) {
            category = "全总职工驿站";
        } else if (text.contains("经济论坛")) {
            category = "经济论坛";
        } else if (text.contains("中少星火")) {
            category = "中少星火";
        } else if (text.contains("全民艺术联盟")
                || text.contains("电霸康养")) {
            category = "更多内容";
        }

        return category;
    }

    private boolean dispatchCommand(Context context, String text) {
        if (!TextUtils.isEmpty(text) && context != null) {

            // The install check uses the field context, not the parameter; both are the same
            // object when called through handle.
            if (!BaseUtils.checkPackageInstalled(this.context, "com.rajarcen.tvapp")) {
                return false;
            }

            String rawName = text;
            String realname = WordsUtils.deleteSpecialWord(rawName, "我要看");
            realname = WordsUtils.deleteSpecialWord(realname, "我想看");
            realname = WordsUtils.deleteSpecialWord(realname, "我要学");
            realname = WordsUtils.deleteSpecialWord(realname, "我想学");
            realname = WordsUtils.deleteSpecialWord(realname, "打开");
            // 的视频 is stripped before 视频 so the longer phrase is tried first.
            realname = WordsUtils.deleteSpecialWord(realname, "的视频");
            realname = WordsUtils.deleteSpecialWord(realname, "视频");
            realname = WordsUtils.deleteSpecialWord(realname, "搜索");
            realname = WordsUtils.deleteSpecialWord(realname, "查询");

            String category = mapToCategory(realname);
            if (!TextUtils.isEmpty(category)) {
                realname = category;
            }

            try {
                return RajarcenController.getInstance(context).handleAsr(realname);
            } catch (ActivityNotFoundException e) {
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean handle(String packageName, String text) {
        return dispatchCommand(this.context, text);
    }
}
