/*
 * Static helpers for spoken commands. One reports whether an utterance contains any of a fixed set
 * of non-TV keywords, such as music, volume, weather, tickets or jokes; the other sends a channel
 * number as key input through WordsUtils.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class LiveUtils {
    private static String logTag = "LiveUtils";

    //过滤包含的关键词
    public static boolean hasFilterKeywords(String voice) {
        if (TextUtils.isEmpty(voice)) return false;
        // One phrase must equal the whole utterance, while the others match anywhere in it.
        if (voice.equals("看电影")
                || voice.contains("听歌")
                || voice.contains("唱歌")
                || voice.contains("音量")
                || voice.contains("声音")
                || voice.contains("大声")
                || voice.contains("小声")
                || voice.contains("一首")
                || voice.contains("一曲")
                || voice.contains("讲一个")) return true;

        // Both characters must appear, in any position or order.
        if ((voice.contains("我") && voice.contains("学"))) {
            return true;
        }
        if (voice.contains("天气")
                || voice.contains("车票")
                || voice.contains("航班")
                || voice.contains("笑话")) {
            return true;
        }
        return false;
    }

    //按频道号播放
    public static boolean openByChannelNumber(Context context, String num) {

        try {
            MyLog.d(logTag, "channel " + num);

            // Returns true only when the number-key action succeeds. Otherwise a toast asks the
            // user to make this app's input method the default and false is returned, as on any
            // exception.
            if (!WordsUtils.requireNumKeyAction(context, num)) {
                WordsUtils.toastShow(context, "请将\"示例助手\"设置为默认输入法！！");
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
