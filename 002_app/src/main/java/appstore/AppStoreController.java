/*
 * Routes app-store voice requests. handleCommand first gives the raw text to the first vendor
 * controller that reports itself present (Letv, FunTv, Pdl, then Dangbei) and checks a feature
 * authorization. It then reduces the query to an app name and tries the built-in install targets
 * in handleSpecialCommand. After that it tries the store named by the category, then installed
 * stores in order, and finally Xiajie, speaking an unsupported prompt when nothing succeeds. All
 * work uses the Context held by the lazily created singleton.
 */
package appstore;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.analyze.appstore.AppStoreBase;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.shopping.ShoppingController;

import app.voice.DangbeiController;
import app.voice.FunTvController;
import app.voice.LetvController;
import app.voice.PdlController;

public class AppStoreController extends AppStoreBase {
    /**
     * Created on the first getInstance call without synchronization; that call's Context is kept
     * and later arguments are ignored.
     */
    private static AppStoreController instance;
    private Context context;

    private AppStoreController(Context context) {
        this.context = context;
    }

    public static AppStoreController getInstance(Context context) {
        if (instance == null) {
            instance = new AppStoreController(context);
        }
        return instance;
    }

    /**
     * Matches a few fixed product phrases. If the target is already installed, it speaks the
     * installed message and returns true. Otherwise it picks that target's update descriptor,
     * starts the install, and speaks the download prompt. It returns false when no phrase matches.
     * The English keywords are uppercase because handleCommand uppercases the text first.
     */
    private boolean handleSpecialCommand(String asr) {
        boolean handled = false;
        String url = null;
        if (asr.contains("智能家居") || asr.contains("智慧生活") || asr.contains("SMART HOME")) {
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.tuyatv")
                    || BaseUtils.checkPackageInstalled(context, "com.sellator.tyiot")) {
                String text = context.getString(R.string.app_store_installed);
                SpeechUtils.sendAudioTextToSynthesizerService(context, text);
                return true;
            }
            url = "http://ad.data.vendor.example/apks/preinstall/com.sellator.tyiot/update.xml";
        } else if (asr.contains("电视商城") || asr.contains("TV商城") || asr.contains("TV MALL") || asr.contains("SHOPPING MALL")) {
            // Presence of the shopping app is decided by ShoppingController.isInstalled(null)
            // rather than a package check.
            if (ShoppingController.getInstance(context).isInstalled(null)) {
                String text = context.getString(R.string.app_store_installed);
                SpeechUtils.sendAudioTextToSynthesizerService(context, text);
                return true;
            }
            url = "http://ad.data.vendor.example/apks/preinstall/com.sellator.tvshop/update.xml";
        } else if (asr.contains("电视管家") || asr.contains("智能管家") || asr.contains("TV MANAGER")) {
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                String text = context.getString(R.string.app_store_installed);
                SpeechUtils.sendAudioTextToSynthesizerService(context, text);
                return true;
            }
            url = "http://ad.data.vendor.example/apks/preinstall/com.sellator.tvmanager/update.xml";
        } else if (asr.contains("当贝市场")) {
            if (BaseUtils.checkPackageInstalled(context, "com.dangbeimarket")) {
                String text = context.getString(R.string.app_store_installed);
                SpeechUtils.sendAudioTextToSynthesizerService(context, text);
                return true;
            }
            url = "http://ad.data.vendor.example/apks/preinstall/com.dangbeimarket/update.xml";
        }
        // Shared tail for every matched phrase whose target was not installed.
        if (!TextUtils.isEmpty(url)) {
            SpeechUtils.startAppInstallByUrl(context, url);
            String text = context.getString(R.string.app_store_download_apk);
            SpeechUtils.sendAudioFileToSynthesizerService(context, text);
            return true;
        }
        return handled;
    }

    /**
     * True as soon as any of six store controllers reports its store present, checked in this
     * fixed order.
     */
    public boolean hasAvailableStore() {
        if (XiajieController.getInstance(context).isAppStoreInstalled()) {
            return true;
        }
        if (LetvController.getInstance(context).isAppStoreInstalled()) {
            return true;
        }
        // funtv
        if (FunTvController.getInstance(context).isInstalled()) {
            return true;
        }
        // dangbei
        if (DangbeiController.getInstance(context).checkAppStoreInstalled()) {
            return true;
        }
        if (ShafaController.getInstance(context).isAppStoreInstalled()) {
            return true;
        }
        if (PdlController.getInstance(context).isAppInstalled()) {
            return true;
        }
        return false;
    }

    public boolean handleVoiceCommand(String text) {
        // A null category means only the generic routing in handleCommand applies and no
        // category-specific store is preferred.
        String category = null;
        return handleCommand(category, text);
    }

    @Override
    public boolean checkCategory(Context context, String category) {
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        // The category is a package name, and only these five store packages are accepted; an
        // empty category is rejected.
        return "com.letv.tvos.appstore".equals(category)
                || "com.xiajie.appstore".equals(category)
                || "com.dangbeimarket".equals(category)
                || "com.dbappstore.lite".equals(category)
                || "com.shafa.market".equals(category);
    }

    public boolean handleCommand(String category, String text) {
        MyLog.d("AppStoreController", "asr:" + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Texts shorter than three characters are rejected before any vendor routing or prompts.
        if (text.length() < 3) {
            return false;
        }
        // The first present vendor among Letv, FunTv and Pdl has its result returned as is, even
        // false, and an exception becomes false. Later steps run only when none of them is
        // present, or when Dangbei is unavailable or returns false.
        if (LetvController.getInstance(context).isAppStoreInstalled()) {
            try {
                return LetvController.getInstance(context).executeAppCommand(text);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (FunTvController.getInstance(context).isInstalled()) {
            try {
                return FunTvController.getInstance(context).handleVoiceCommand(text);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (PdlController.getInstance(context).isAppInstalled()) {
            try {
                return PdlController.getInstance(context).openApp(text);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (DangbeiController.getInstance(context).isAvailable()) {
            if (DangbeiController.getInstance(context).handleVoiceCommand(text)) {
                return true;
            }
        }
        // When the feature check fails, current ASR audio is cancelled, the unauthorized prompt
        // plays, and true is returned so that no other handler also responds.
        if (!com.sellator.quavador.authorize.AuthorizeController.getInstance(context).checkFeatures
                (33554432L)) {
            SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
            String path = context.getString(R.string.auth_feature_unauthorized);
            SpeechUtils.sendAudioFileToSynthesizerService(context, path);
            return true;
        }
        text.toLowerCase();
        // Passes the text through WordsUtils helpers keyed on the download, install and search
        // verbs and on the words for software and uninstall, so that what remains is the app name
        // used for the store search.
        String lastSearchWord = text;
        lastSearchWord = WordsUtils.deleteSpecialWordAndBefore(lastSearchWord, "下载");
        lastSearchWord = WordsUtils.deleteSpecialWordAndBefore(lastSearchWord, "安装");
        lastSearchWord = WordsUtils.deleteSpecialWordAndBefore(lastSearchWord, "搜索");
        lastSearchWord = WordsUtils.deleteSpecialWord(lastSearchWord, "软件");
        lastSearchWord = WordsUtils.deleteSpecialWord(lastSearchWord, "卸载");

        // Uppercasing lets the English keywords in handleSpecialCommand, such as "TV MALL", match
        // however they were recognized.
        lastSearchWord = lastSearchWord.toUpperCase();
        text = lastSearchWord;

        boolean handled = false;

        if (!TextUtils.isEmpty(text)) {

            // Requests naming these video apps return false with no prompt, leaving them to other
            // handlers.
            if (text.contains("爱奇艺") || text.contains("银河奇异果")) {
                return false;
            }

            handled = handleSpecialCommand(text);
            if (!handled) {
                // The store named by the category is tried first. The category values are mutually
                // exclusive, so at most one of these branches runs.
                if (!TextUtils.isEmpty(category)) {
                    if (category.equals("com.xiajie.appstore")) {
                        handled = XiajieController.getInstance(context).searchApp(text);
                    }
                    if (category.equals("com.dangbeimarket") || category.equals("com.dbappstore.lite")) {
                        handled = DangbeiController.getInstance(context).handleAppStoreCommand(text, category);
                    }
                    if (category.equals("com.shafa.market")) {
                        handled = ShafaController.getInstance(context).searchApp(text);
                    }
                }
                if (!handled) {
                    // xiajie
                    if (BaseUtils.checkPackageInstalled(context, "com.xiajie.appstore")) {
                        handled = XiajieController.getInstance(context).searchApp(text);
                    }
                    // dangbei
                    if (!handled && DangbeiController.getInstance(context).checkAppStoreInstalled()) {
                        handled = DangbeiController.getInstance(context).handleAppStoreCommand(text, null);
                    }
                    // shafa
                    if (!handled && BaseUtils.checkPackageInstalled(context, "com.shafa.market")) {
                        handled = ShafaController.getInstance(context).searchApp(text);
                    }
                }
                if (!handled) {
                    // Last resort: Xiajie's searchApp runs even when its package check above
                    // failed.
                    handled = XiajieController.getInstance(context).searchApp(text);
                }
            }
            // The unsupported prompt plays only when text remained after reduction and nothing
            // handled it; text that is empty after stripping returns false silently.
            if (!handled) {
                String txt = context.getString(R.string.app_store_unsupport);
                SpeechUtils.sendAudioFileToSynthesizerService(context, txt);
            }
        }
        return handled;
    }
}
