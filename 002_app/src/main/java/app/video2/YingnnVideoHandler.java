/*
 * Controls a separate movie app by broadcasting intents. Recognized voice phrases become an action
 * string in a Bundle, sent to targetPackage with the controlAction action. handleCommand checks
 * exact control phrases first, then suffixes, seek phrases and episode numbers. Any remaining text
 * is sent as a search_movie keyword, so nonempty text is nearly always reported as handled.
 * Launching is separate and goes through openApp with packageName. sendAction, seekBy,
 * selectEpisode and the search branch build the same intent shape and differ only in extras.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class YingnnVideoHandler extends VideoController {
    private Context context;
    private String logTag = "YingnnVideo";
    /**
     * Intent action shared by every broadcast; the receiver tells commands apart by the "action"
     * extra.
     */
    private String controlAction = "com.movienn.player.control";
    private String packageName = "com.haiyin.ynnmovie";
    /**
     * Broadcasts always go to targetPackage, which never changes. packageName starts with the same
     * value, but setPackageName can replace it, and it is then used only for launching and
     * logging.
     */
    private String targetPackage="com.haiyin.ynnmovie";
    public YingnnVideoHandler(Context context) {
        this.context = context;
    }

    /**
     * Launches the app's launch activity; an empty name does nothing. A missing app gives a null
     * launch intent, so addFlags throws and the failure is only logged. forceInstall is never
     * read.
     */
    private void openApp(String packageName, boolean forceInstall) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return ;
            }
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ex) {
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Sends a command with only the "action" extra. FLAG_INCLUDE_STOPPED_PACKAGES lets the
     * broadcast reach the app even when it is in the stopped state.
     */
    private void sendAction(String action) {
            MyLog.i(logTag, "open video, package:" + this.packageName + ",action:"+action);
            Intent it = new Intent();
            it.setPackage(this.targetPackage);
            it.setAction(this.controlAction);
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            it.putExtras(bundle);
            it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(it);
    }

    /**
     * Order matters: exact control phrases are tested before the suffix tests and the final
     * search, so "播放" starts playback instead of being searched for.
     */
    private boolean handleCommand(Context context, String pendingTxt, String text) {
        if (TextUtils.isEmpty(text) || context == null)
            return false;

        if (VideoUtils.isVideoQuery(this.context, text)) {
            openVideo();
            return true;
        }
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放") || text.equals("全屏播放")) {
            startVideo();
            return true;
        }
        if (text.equals("暂停") || text.equals("暂停播放")) {
            pause();
            return true;
        }
        // These phrases map to stopPlayback and onPlayEnd, whose bodies are empty, so they are
        // consumed without any broadcast.
        if (text.endsWith("下一集") || text.endsWith("下一个")) {
            stopPlayback();
            return true;
        }
        if (text.endsWith("上一集") || text.endsWith("上一个")) {
            onPlayEnd();
            return true;
        }
        if (text.endsWith("下一页") || text.endsWith("翻页")) {
            nextPage();
            return true;
        }
        if (text.endsWith("上一页") || text.endsWith("前一页")) {
            prevPage();
            return true;
        }
        if (text.equals("退出") || text.equals("返回") || text.equals("退出全屏") || text.equals("退出播放")) {
            closePage();
            return true;
        }
        if (text.equals("打开历史") || text.equals("打开历史电影") || text.equals("历史记录") || text.endsWith("观看记录") ) {
            sendAction("open_history");
            return true;
        }
        if (text.equals("打开收藏") || text.endsWith("收藏记录") || text.endsWith("我的收藏")) {
            sendAction("open_fav");
            return true;
        }
        if (text.endsWith("全部电影") || text.endsWith("全部影视")) {
            sendAction("open_all_movie");
            return true;
        }
        if (text.equals("重播") || text.equals("重新播放")) {
            resumeVideo();
            return true;
        }
        // A seek word alone is not enough; a unit (分, 秒 or 小时) must also appear. Otherwise the
        // text falls through to episode parsing or search. handleSeek's false result is returned
        // as is.
        if (text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退")|| text.contains("前进") || text.contains("向前")) {
            if (text.contains("分") || text.contains("秒") || text.contains("小时")) {
                return handleSeek(text);
            }
        }
        String numstr;
        // Sends select_item with the number that chineseToNumber makes from the numeral string.
        // When getChineseNumberString yields an empty string, the text falls through to search.
        if (text.contains("第") && text.contains("集")) {
            numstr = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numstr)) {
                selectEpisode(BaseUtils.chineseToNumber(numstr));
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            numstr = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numstr)) {
                selectEpisode(BaseUtils.chineseToNumber(numstr));
                return true;
            }
        }
        // Only leading request phrases are removed; the English prefixes include their trailing
        // space, so "i want to watch " must match exactly.
        String keyword = VideoUtils.removePrefix(text, "我要观看");
        keyword = VideoUtils.removePrefix(keyword, "我想观看");
        keyword = VideoUtils.removePrefix(keyword, "我要看");
        keyword = VideoUtils.removePrefix(keyword, "我想看");
        keyword = VideoUtils.removePrefix(keyword, "我要学");
        keyword = VideoUtils.removePrefix(keyword, "我想学");
        keyword = VideoUtils.removePrefix(keyword, "i want to watch ");
        keyword = VideoUtils.removePrefix(keyword, "i want to see ");

        // Whatever remains, even unrelated text, is broadcast as a search_movie keyword. This
        // branch returns true unless building or sending the intent throws.
        try {
            MyLog.i(logTag, "open video, package:" + this.packageName + "keyword:" + keyword);
            Intent it = new Intent();
            it.setPackage(this.targetPackage);
            it.setAction(this.controlAction);
            Bundle bundle = new Bundle();
            bundle.putString("action", "search_movie");
            bundle.putString("keyword", keyword);
            it.putExtras(bundle);
            it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(it);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(logTag, MyLog.getStackTraceString(e));
        }
        return false;
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean needsLaunch() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        openApp(this.packageName, true);
    }

    /**
     * fromUser only reaches openApp's unread second parameter, so this behaves like openVideo.
     */
    @Override
    public void openVideoChecked(boolean fromUser) {
        MyLog.d(logTag, "openVideo");
        openApp(this.packageName, fromUser);
    }

    @Override
    public boolean handleCommand(String pendingTxt, String text) {
        return handleCommand(context, pendingTxt, text);
    }

    @Override
    public void setSource(String source) {}

    long delay = 1000;
    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setNeedsLaunch(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void nextPage() {
        sendAction("next_page");
    }

    public void pause() {
        sendAction("pause");
    }

    public void startVideo() {
        sendAction("start");
    }

    public void stopPlayback() {}

    public void onPlayEnd() {}

    public void prevPage() {
        sendAction("prev_page");
    }

    public void closePage() {
        sendAction("close_page");
    }

    /**
     * Sends the same "start" action as startVideo.
     */
    public void resumeVideo() {
        sendAction("start");
    }

    /**
     * A seekType of 2 means backward, and any other value forward. The offset goes out in
     * milliseconds, e.g. 30 s becomes time_ms 30000. Offsets above 2147483 seconds overflow the
     * int product.
     */
    public void seekBy(int seekType, int deltaSeconds) {
            MyLog.i(logTag, "seek offset, package:" + this.packageName + ", type:"
                    + seekType + ", offset:" + deltaSeconds);

            Intent it = new Intent();
            it.setPackage(this.targetPackage);
            it.setAction(this.controlAction);
            Bundle bundle = new Bundle();
            if (seekType == 2)
                bundle.putString("action", "fast_backward");
            else
                bundle.putString("action", "fast_forward");
            bundle.putInt("time_ms", deltaSeconds*1000);
            it.putExtras(bundle);
            it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(it);
    }

    /**
     * Any 退 or "backward" selects backward, so 快退, 倒退 and 后退 all rewind. A duration of 0 or less
     * returns false. Text with 到 is treated as an absolute target for seekTo, and other text as a
     * relative seekBy. For example, if the duration parser returns 30 for "快退30秒", fast_backward
     * with time_ms 30000 is sent.
     */
    public boolean handleSeek(String text) {
        int seekType = 1;
        if (text.contains("退") || text.contains("backward")) {
            seekType = 2;
        }
        int seconds = (int) VideoUtils.parseDurationSeconds(text);
        if (seconds > 0) {
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(seconds);
            } else {
                seekBy(seekType, seconds);
            }
            return true;
        }
        return false;
    }

    /**
     * Only logs the target; no broadcast is sent, so absolute seeks do not reach the app.
     */
    public void seekTo(int seconds) {
        MyLog.i(logTag, "seekto, package:" + this.packageName + ", offset:" + seconds);
    }

    /**
     * The index travels as the int extra "num" alongside the select_item action.
     */
    public void selectEpisode(int num) {
            MyLog.i(logTag, "open video, package:" + this.packageName + ", index:" + num);
            Intent it = new Intent();
            it.setPackage(this.targetPackage);
            it.setAction(this.controlAction);
            Bundle bundle = new Bundle();
            bundle.putString("action", "select_item");
            bundle.putInt("num", num);
            it.putExtras(bundle);
            it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(it);
    }

    /**
     * Written by setNeedsLaunch; nothing in this class reads it.
     */
    boolean enabled = true;
}
