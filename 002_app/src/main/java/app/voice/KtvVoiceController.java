/*
 * Turns recognised voice text into launches of karaoke, dance, opera, children's, study, cartoon,
 * game and screen-casting apps on the device. getInstance builds one shared object, and its
 * constructor sets a static authorization flag from the customer id. handleSpeech refuses all text
 * unless that flag is set, then hands the text to handleCommand. handleCommand strips leading
 * filler characters and tests suffix, equality and length rules in a fixed order, calling at most
 * one opener. Each opener checks whether its target package is installed, fires an intent, and
 * returns true only when a launch was attempted without an exception.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.aidl.AidlController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class KtvVoiceController {
    /**
     * Lazily created singleton; the Context given to the first getInstance call is kept for the
     * object's whole life.
     */
    private static KtvVoiceController instance;
    /**
     * Static, so it is decided once when the singleton is constructed; nothing in this class sets
     * it back to false.
     */
    private static boolean authorized;
    private String logTag;
    private Context context;

    private KtvVoiceController(Context ctx) {
        logTag = "ZfKtvController";
        this.context = ctx;

        MyLog.d(logTag, "init instance");
        String chanelId = CustomerController.getInstance(this.context).getCustomerId();
        // The isEmpty check keeps a null id away from equals; only an exact match with this one id
        // enables voice handling.
        if (!TextUtils.isEmpty(chanelId) && chanelId.equals("080270")) {
            authorized = true;
        }
    }

    /**
     * Every call returns the same object, so the ctx argument matters only on the very first call.
     */
    public static KtvVoiceController getInstance(Context ctx) {
        if (instance == null) {
            instance = new KtvVoiceController(ctx);
        }

        return instance;
    }

    /**
     * Chooses the route by foreground package: when the top app is known and is not the karaoke
     * app, the activity route brings that app forward; when it is already on top, or the top app
     * is unknown, the service route searches in place. Always returns true, whatever either route
     * does, so callers report success once the karaoke package is installed.
     */
    private boolean searchSong(Context ctx, String singer, String song) {
        String topApp = AidlController.getInstance(ctx).getTopActivity();
        if (TextUtils.isEmpty(topApp)) {
            // The AIDL lookup is preferred; this fallback queries with the stored context, not
            // ctx.
            topApp = BaseUtils.getTopApp(context);
        }

        if (!TextUtils.isEmpty(topApp) && !topApp.equals("com.changxiang.ktv")) {
            searchByActivity(ctx, singer, song);
        } else {
            searchByService(ctx, singer, song);
        }

        return true;
    }

    /**
     * Passes singer and song as extras on the package's launch intent; any exception is printed
     * and swallowed, and true is still returned.
     */
    private boolean searchByActivity(Context ctx, String singer, String song) {
        try {
            MyLog.d(logTag, "activity search singer:" + singer + ", song:" + song);
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.changxiang.ktv");
            intent.putExtra("SING_NAME", singer);
            intent.putExtra("SONG_NAME", song);
            // NEW_TASK is needed because ctx may be a non-activity context, from which
            // startActivity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Sends the search as a Bundle on an explicit action aimed at the karaoke package, with the
     * key "common" set to "search" as the command.
     */
    private boolean searchByService(Context ctx, String singer, String song) {
        try {
            MyLog.d(logTag, "service search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            intent.setPackage("com.changxiang.ktv");
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singer);
            bundle.putString("songName", song);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 26, apps in the background may not start plain services, so
            // startForegroundService is used; the receiving service then has to call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Opens the video app's tab page with default tab id 3 and a config URL. Returns false when
     * the package is missing or startActivity throws.
     */
    private boolean openAnimeTab() {
        if (!BaseUtils.checkPackageInstalled(context, "tv.fun.orgban"))
                return false;
        try {
            Intent intent = new Intent();
            intent.setPackage("tv.fun.orgban");
            intent.setAction("com.bestv.ott.mretrievetabs");
            Bundle bundle = new Bundle();
            bundle.putInt("intent_default_tab_id_key",3);
            bundle.putString("intent_url_key","http://jo.funtv.bestv.com.cn/config/mretrievetabs/v2?block_id=4268");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Prefers the first karaoke app, searching with an empty singer and the category text as song
     * name; otherwise deep-links into the second karaoke app. Returns false only when neither app
     * is installed or the launch throws.
     */
    private boolean openKidsSongs() {
        if (BaseUtils.checkPackageInstalled(context, "com.changxiang.ktv")) {
            return this.searchSong(context,"", "少儿歌曲");
        }

        if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott"))
            return false;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The literal goes to Uri.parse as it is, with its embedded JSON text unencoded; the
            // category title and type id inside it select the page.
            intent.setData(Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"儿童\\\",\\\"type\\\":\\\"5a40d7b2-d601-482b-b22a-aa72b68dead2\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"5a40d7b2-d601-482b-b22a-aa72b68dead2\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage("cn.jmake.karaoke.box.ott");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Same pattern as openAnimeTab, but with default tab id 2 and a different block in the config
     * URL.
     */
    private boolean openStudyTab() {
        if (!BaseUtils.checkPackageInstalled(context, "tv.fun.orgban"))
            return false;
        try {
            Intent intent = new Intent();
            intent.setPackage("tv.fun.orgban");
            intent.setAction("com.bestv.ott.mretrievetabs");
            Bundle bundle = new Bundle();
            bundle.putInt("intent_default_tab_id_key",2);
            bundle.putString("intent_url_key","http://jo.funtv.bestv.com.cn/config/mretrievetabs/v2?block_id=1008");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Same tab id as openAnimeTab; only the block id in the URL differs.
     */
    private boolean openCartoonTab() {
        if (!BaseUtils.checkPackageInstalled(context, "tv.fun.orgban"))
            return false;
        try {
            Intent intent = new Intent();
            intent.setPackage("tv.fun.orgban");
            intent.setAction("com.bestv.ott.mretrievetabs");
            Bundle bundle = new Bundle();
            bundle.putInt("intent_default_tab_id_key",3);
            bundle.putString("intent_url_key","http://jo.funtv.bestv.com.cn/config/mretrievetabs/v2?block_id=9580");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Has no install check: getLaunchIntentForPackage yields null for a missing package, which
     * returns false and lets handleCommand fall back to openCartoonTab.
     */
    private boolean openAnimeLauncher() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.ikukan.launcher");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("jumpTab", "动漫");
                intent.putExtra("sourcePkg", context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Tries the first karaoke app, then the second; the boolean from openAppPure decides whether
     * to fall back.
     */
    private boolean playSongs() {
        if (BaseUtils.openAppPure(context, "com.changxiang.ktv", "")) {
            return true;
        } else if (BaseUtils.openAppPure(context, "cn.jmake.karaoke.box.ott", "")) {
            return true;
        }

        return false;
    }

    /**
     * Same two-app pattern as openKidsSongs, with the opera category.
     */
    private boolean openOperaSongs() {
        if (BaseUtils.checkPackageInstalled(context, "com.changxiang.ktv")) {
            return this.searchSong(context, "", "戏曲");
        }

        if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott"))
            return false;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"戏曲\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage("cn.jmake.karaoke.box.ott");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Only the second karaoke app is tried here; there is no search fallback through the first
     * one.
     */
    private boolean openRecommended() {
        if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott"))
            return false;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"K歌推荐\\\",\\\"type\\\":\\\"4ef6f963-19d1-4a98-9550-7da48599f109\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"4ef6f963-19d1-4a98-9550-7da48599f109\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage("cn.jmake.karaoke.box.ott");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Same two-app pattern as openKidsSongs, with the square-dance category.
     */
    private boolean openSquareDance() {
        if (BaseUtils.checkPackageInstalled(context, "com.changxiang.ktv")) {
            return this.searchSong(context,"", "广场舞");
        }

        if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott"))
            return false;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"广场舞\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage("cn.jmake.karaoke.box.ott");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Public entry point; any exception from handleCommand is printed and reported as false.
     */
    public boolean handleSpeech(String text) {
        //only enabled for the authorized customer id
        if (!KtvVoiceController.authorized)
            return false;

        try {
            return handleCommand(text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Branches are tested top to bottom and the first match wins, so reordering them changes which
     * app a phrase opens.
     */
    private boolean handleCommand(String text) {
        MyLog.d(logTag, "raw:" + text);
        try {
            // Each filler removal works on the result of the previous one, in this fixed order.
            text = WordsUtils.deleteStartWords(text, "我");
            text = WordsUtils.deleteStartWords(text, "想");
            text = WordsUtils.deleteStartWords(text, "要");
            text = WordsUtils.deleteStartWords(text, "听");
            text = WordsUtils.deleteStartWords(text, "唱");

            // length counts UTF-16 units, one per Chinese character, so short phrases pass and
            // longer sentences fall through. For example, "听歌" has length 2 and ends with "听歌", so
            // it reaches playSongs.
            if (text.length() < 6 && (text.endsWith("唱歌") || text.endsWith("k歌") || text.endsWith("听歌") || text.endsWith("听音乐") || text.endsWith("听歌曲"))) {
                //播放K歌相关
                return playSongs();
            } else if ((text.equals("跳舞") || text.endsWith("广场舞") || text.endsWith("看跳舞") || text.endsWith("打开跳舞")) && text.length() < 6) {
                return this.openSquareDance();
            } else if ((text.equals("打开戏曲") || text.endsWith("戏曲") || text.endsWith("唱戏") || text.endsWith("听戏")) && text.length() < 6) {
                //戏曲
                return this.openOperaSongs();
            } else if ((text.equals("儿童") || text.endsWith("儿童歌曲") || text.endsWith("儿歌") || text.endsWith("少儿歌曲") || text.equals("打开儿童")) && text.length() < 6) {
                //少儿歌曲
                return this.openKidsSongs();
            } else if (text.equals("k歌推荐") || text.equals("推荐") || text.equals("打开推荐") || text.equals("打开k歌推荐")) {
                //K歌推荐
                return this.openRecommended();
            } else if ((text.endsWith("健身") || text.endsWith("打开健身")) && text.length() < 6) {
                // Delegates to FyxController with a fixed phrase and reports true whatever that
                // call does.
                FyxController.getInstance(context).handle("打开健身");
                return true;
            } else if (text.endsWith("学习") && text.length() < 5) {
                return this.openStudyTab();
            } else if (text.length() < 6 && (text.endsWith("动画") || text.endsWith("少儿片") || text.endsWith("少儿") || text.endsWith("少儿栏目") || text.endsWith("动画片"))) {
                // The launcher app is tried first; the cartoon tab is used only when that launch
                // fails.
                if (this.openAnimeLauncher()) {
                    return true;
                }

                return this.openCartoonTab();
            } else if (text.length() < 6 && text.endsWith("动漫")) {
                return this.openAnimeTab();
            } else if (text.endsWith("经典游戏")) {
                if (BaseUtils.checkPackageInstalled(context, "com.dfjy.emugame")) {
                    BaseUtils.openAppPure(context, "com.dfjy.emugame", null);
                    return true;
                }

                //投影
            } else if (text.length() < 6 && (text.endsWith("投屏") || text.endsWith("多屏互动") || text.endsWith("同屏"))) {
                // Tries two casting packages in turn; if both fail, control falls through to
                // return false.
                if (BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw", null))
                    return true;

                if (BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw.new", null))
                    return true;
            }
        } catch (Exception ex) {
        }
        // Reached for unmatched text, failed openers or any exception while matching, which is
        // swallowed without logging.
        return false;
    }


}
