/*
 * Interprets spoken text for a video app: one keyword opens the app, a set of playback phrases is
 * accepted as handled with no further action, and anything else is cleaned into a keyword and sent
 * to the app's voice service in a KEYWORD extra. Cleaning removes filler phrases in a fixed order
 * and may replace the result with a category name. The return value tells the caller whether the
 * text was taken.
 */
package app.voice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class VoiceServiceSearchHandler extends SearchHandler {
    private Context context;
    private String tag = "ServiceVideo";

    public VoiceServiceSearchHandler(Context context) {
        this.context = context;
    }

    private String mapToCategory(String text) {
        // Same rules as in TvAppSearchHandler: the first match wins, and null means the stripped
        // text is kept.
        String category = null;
        if (TextUtils.isEmpty(text)) {
            return category;
        }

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
        // Null context or empty text is never handled.
        if (!TextUtils.isEmpty(text) && context != null) {
            // Checked first, so any text containing 学习源 opens the app even if it also names a
            // playback command.
            if (text.contains("学习源")) {
                openVideoApp();
                return true;
            }
            // Playback control commands are accepted without further action
            if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")
                    || text.equals("暂停") || text.equals("暂停播放")) {
                return true;
            }
            if (text.contains("下一集")) {
                return true;
            }
            if (text.contains("上一集")) {
                return true;
            }
            if (text.equals("退出") || text.equals("退出播放") || text.equals("重播")
                    || text.equals("重新播放")) {
                return true;
            }
            if (text.contains("快进") || text.contains("快退")) {
                return true;
            }

            // The exact matches above run first, so 播放 alone is a play command, while 播放第三集
            // reaches this branch and is reported as handled.
            if (text.contains("播放第")) {
                String numberText = BaseUtils.getChineseNumberString(text);
                BaseUtils.chineseToNumber(numberText);
                return true;
            }

            // Text that matched no command falls through to the keyword search; 的视频 is removed
            // before 视频 so the longer phrase is tried first.
            String rawName = text;

            String realname = WordsUtils.deleteSpecialWord(rawName, "我要看");
            realname = WordsUtils.deleteSpecialWord(realname, "我想看");
            realname = WordsUtils.deleteSpecialWord(realname, "我要学");
            realname = WordsUtils.deleteSpecialWord(realname, "我想学");
            realname = WordsUtils.deleteSpecialWord(realname, "打开");
            realname = WordsUtils.deleteSpecialWord(realname, "的视频");
            realname = WordsUtils.deleteSpecialWord(realname, "视频");
            realname = WordsUtils.deleteSpecialWord(realname, "搜索");
            realname = WordsUtils.deleteSpecialWord(realname, "查询");
            String category = mapToCategory(realname);
            if (!TextUtils.isEmpty(category)) {
                realname = category;
            }

            try {
                Intent intent = new Intent();
                intent.setClassName("com.sellator.uvideo", "com.sellator.uvideo" + ".services.VoiceService");
                intent.putExtra("KEYWORD", realname);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // startForegroundService exists only from API 26, so older platforms use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                // Success means the start call returned, not that the service found anything.
                return true;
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

    public void openVideoApp() {
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity,
            // which ends in the catch and the log line.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage("com.sellator.uvideo");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open video app fail, no video app installed!");
        }
    }
}
