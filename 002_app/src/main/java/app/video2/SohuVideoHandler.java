package app.video2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class SohuVideoHandler extends VideoController {
    private String logTag = "SohuVideo";
    private String packageName = null;
    private String host = "sohu.tv";
    private boolean customHost = false;
    private Context context;
    /**
     * This class only writes this flag, through setNeedsLaunch.
     */
    boolean playing = false;
    long delay = 1000;

    /**
     * Checked in array order, and the first entry the command contains wins: a command holding
     * both 电影 and 动漫 yields 电影 wherever each appears.
     */
    String[] categories = new String[]{"电视剧", "电影", "动漫", "综艺", "少儿", "精选", "纪录片"};

    /**
     * Returns null when no entry occurs; the caller's TextUtils.isEmpty check covers that. text
     * must be non-null, which handleVoiceCommand guarantees by returning early on empty input.
     */
    private String findCategory(String text) {
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            if (text.contains(category)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Keeps the context for starting activities and showing toasts, then sets the default package;
     * category links stay off until setPackageName picks the lite package.
     */
    public SohuVideoHandler(Context context) {
        this.context = context;
        initPackage();
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public String getPackageName() {

        return packageName;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    private void initPackage() {
        packageName = "com.sohuott.tv.vod";
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideoChecked(boolean newTask) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, newTask);
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launcher entry.
     * addFlags then throws, and the catch block speaks an apology through the synthesizer service
     * and logs the failure.
     */
    private void launchApp(String packageName, boolean newTask) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件");
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    // Opens the app's home page on the given category tab; only supported with the custom host.
    private boolean launchNaviVideo(String navi) {
        // customHost is only set when setPackageName selects the lite package.
        if (!customHost)
            return false;

        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setPackage(packageName);
            Uri uri = Uri.parse("yt://" + host + "/home?navi_name=" + navi);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // A missing handler (ActivityNotFoundException) falls through silently to false, so
            // the caller opens the app instead.
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean handleCommand(String packageName, String command) {
        return handleVoiceCommand(context, command);
    }

    /**
     * Returns true once any branch handles the command, and false for empty input or a failed
     * search launch. Order matters: 播放第三集 is not equal to 播放, so it passes the play check and
     * reaches the episode branch. The 下一集 and 上一集 checks use contains, so any phrase mentioning
     * them stops there.
     */
    private boolean handleVoiceCommand(Context context, String command) {
        if (TextUtils.isEmpty(command) || (context == null)) {
            return false;
        }

        // A command ending in either app name only launches the app, before any further parsing.
        if (command.endsWith("搜狐视频") || command.endsWith("悦厅TV")) {
            openVideo();
            return true;
        }

        if (VideoUtils.isVideoQueryInPackage(this.context, command, packageName)) {
            openVideo();
            return true;
        }

        if (command.equals("播放") || command.equals("开始播放") || command.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        }

        if (command.equals("暂停") || command.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        }

        if (command.contains("下一集")) {
            showNextUnsupported();
            return true;
        }

        if (command.contains("上一集")) {
            showPrevUnsupported();
            return true;
        }

        if (command.equals("退出") || command.equals("退出播放")) {
            showExitUnsupported();
            return true;
        }

        if (command.equals("重播") || command.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        }

        // Needs both a direction word and a time unit: 快进三十秒 passes, while 快进 alone falls through
        // to the search at the end.
        if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") || command.contains("后退") || command.contains("前进") || command.contains("向前"))
                && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
            seekRelative(command);
            return true;
        }

        // The parsed episode number is only handed to the toast method.
        if (command.contains("播放第")) {
            String num = BaseUtils.getChineseNumberString(command);
            int episode = BaseUtils.chineseToNumber(num);
            showEpisodeUnsupported(episode);
            return true;
        }

        String category = findCategory(command);

        // command itself is reassigned here, so a longer command that falls through reaches the
        // keyword stage already stripped of these phrases.
        if (!TextUtils.isEmpty(category)) {
            command = WordsUtils.deleteSpecialWord(command, "我要看");
            command = WordsUtils.deleteSpecialWord(command, "我想看");
            command = WordsUtils.deleteSpecialWord(command, "我要观看");
            command = WordsUtils.deleteSpecialWord(command, "我想观看");
            command = WordsUtils.deleteSpecialWord(command, "打开");

            // A short command naming only a category opens that category's page
            if (command.length() <= 4) {
                // Falls back to launching the app when category links are off or the VIEW intent
                // cannot start.
                if (!launchNaviVideo(category))
                    openVideo();
                return true;
            }
        }

        // End words are removed before start words, and all of them after the filler phrases, so
        // that only the title remains for the search.
        String keyword = command;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        keyword = WordsUtils.deleteEndWords(keyword, "的电影");
        keyword = WordsUtils.deleteEndWords(keyword, "的电视剧");
        keyword = WordsUtils.deleteEndWords(keyword, "的综艺");

        keyword = WordsUtils.deleteStartWords(keyword, "电影");
        keyword = WordsUtils.deleteStartWords(keyword, "电视剧");

        MyLog.d(logTag, "keyword," + keyword);

        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setPackage(packageName);
            Uri uri = Uri.parse("yt://" + host + "/search?search_txt=" + keyword);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no activity handles the search URI or startActivity fails for another
        // reason.
        return false;
    }

    @Override
    public void setSource(String url) {

    }

    @Override
    public void setDelay(long ms) {
        delay = ms;
    }

    @Override
    public void setNeedsLaunch(boolean play) {
        playing = play;
    }

    /**
     * Only the exact lite package name switches the host and turns on category links; any other
     * name leaves the current host and flag as they were.
     */
    @Override
    public void setPackageName(String text) {
        packageName = text;
        if (packageName.equals("com.sohuott.tv.lite")) {
            host = "sohuott.tv";
            customHost = true;
        }
    }

    /**
     * Every show*Unsupported method shows the same not-supported toast, whatever arguments it
     * receives.
     */
    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPrevUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showSeekUnsupported(int type, int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Direction is type 2 when the command contains 退 (as in 快退, 倒退, 后退) or backward, and type 1
     * otherwise. Seconds come from VideoUtils.parseDurationSeconds cast to int. A result of zero
     * or less means no duration and returns false, which handleVoiceCommand does not check.
     */
    public boolean seekRelative(String command) {
        int type = 0;
        if (command.contains("退") || command.contains("backward")) {
            type = 2;
        } else {
            type = 1;
        }
        int seconds = (int) VideoUtils.parseDurationSeconds(command);
        if (seconds > 0) {
            // 到 or ward to marks an absolute target: 快进到十分钟 goes to showSeekToUnsupported, while
            // 快进十分钟 goes to showSeekUnsupported.
            if (command.contains("到") || (command.contains("ward to"))) {
                showSeekToUnsupported(seconds);
            } else {
                showSeekUnsupported(type, seconds);
            }
            return true;
        }
        return false;
    }

    public void showSeekToUnsupported(int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
