/*
 * Process-wide singleton that routes shopping voice requests. On construction it posts
 * selectHandler to the current thread's Looper. selectHandler picks one ShoppingHandler from the
 * customer id and records it in handlers, installedPackages and currentPackage; until that
 * runnable runs, all three stay empty. searchByRawName sends JD and Taobao requests to
 * handleRawText, which opens a browser search. Other phrases go to the handler from findHandler,
 * falling back to handleRawText and then a spoken unknown prompt.
 */
package app.shopping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.analyze.shopping.AIShoppingBase;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.scene.TopActivityStack;

import java.util.ArrayList;
import java.util.HashMap;

public class ShoppingController extends AIShoppingBase {
    private static String TAG = "ShoppingController";
    /**
     * Created lazily by getInstance; the first caller's context is the one kept.
     */
    private static ShoppingController instance = null;
    private Context context;
    /**
     * Last cleaned query from handleRawText; null means open the site's home page.
     */
    private String keyword;
    /**
     * Package names that have a registered handler, in registration order.
     */
    private ArrayList installedPackages;
    private String currentPackage = null;
    /**
     * Maps package name to its ShoppingHandler; filled only by selectHandler.
     */
    private HashMap handlers;
    /**
     * The handler chosen by the last searchByRawName call that named neither JD nor Taobao.
     */
    private ShoppingHandler handler;

    private ShoppingController(Context context) {
        this.context = context;
        this.handlers = new HashMap();
        this.installedPackages=new ArrayList();
        // Deferred, so the fields are populated on a later Looper pass rather than inside the
        // constructor.
        this.scheduleSelection();
    }

    /**
     * Returns the first registered package that is installed, or null when none is or the list is
     * empty.
     */
    private String findInstalledPackage(){
        String res=null;
        if (this.installedPackages!=null && !this.installedPackages.isEmpty()) {
            for(int i=0;i<this.installedPackages.size();i++) {
                String entry = (String) this.installedPackages.get(i);
                boolean bInstalled = BaseUtils.checkPackageInstalled(this.context, entry);
                if (bInstalled) {
                    res = entry;
                    break;
                }
            }
            MyLog.d(TAG, "got installed:" + res);
        }
        return res;
    }

    /**
     * Not synchronized; the context argument is ignored after the first call.
     */
    public static ShoppingController getInstance(Context context) {
        if (instance == null) {
            instance = new ShoppingController(context);
        }
        return instance;
    }

    /**
     * Prefers currentPackage, but a channel naming one of three malls forces the
     * com.sellator.tvshop key. Example: before selectHandler has run, handlers is empty. A mall
     * phrase sets pkg but finds no match, and since pkg is not empty the installed-package search
     * is skipped, so null is returned.
     */
    private ShoppingHandler findHandler(String rawName, String channel){
        ShoppingHandler result = null;
        String pkg = this.currentPackage;// use current

        if ( !TextUtils.isEmpty(channel) && (channel.contains("电视商城") || channel.contains("品索商城") || channel.contains("夏杰商城"))){
            pkg="com.sellator.tvshop"; // use sellator tv shop
        }

        try {
            if(!TextUtils.isEmpty(pkg)){
                // A ClassCastException from a non-handler value is caught and treated as no
                // handler.
                result = (ShoppingHandler)this.handlers.get(pkg);
            }else{
                result = null;
            }
        } catch (Exception xx) {
            result = null;
        }

        if (result != null) {
            return result;
        }

        // An empty channel gets no installed-package fallback.
        if(TextUtils.isEmpty(channel)){
            return null;
        }

        // not found, locate by installed package
        if(TextUtils.isEmpty(pkg)) {
            // Searched only when there was neither a current package nor a mall name; otherwise
            // the lookup below repeats the first one.
            pkg = findInstalledPackage();
        }

        try {
            if(!TextUtils.isEmpty(pkg)) {
                result = (ShoppingHandler)this.handlers.get(pkg);
            }
        } catch (Exception xx) {
        }

        return result;
    }

    /**
     * Static bridge so the posted Runnable can reach the private selectHandler.
     */
    static void selectHandlerOnPost(ShoppingController shoppingController) {
        shoppingController.selectHandler();
    }

    private void selectHandler() {
        // The channel id is the default; a non-empty customer id from CustomerController overrides
        // it.
        String customerId = BaseUtils.getChannelID(this.context);
        String tmp = CustomerController.getInstance(this.context).getCustomerId();
        if(!TextUtils.isEmpty(tmp)) {
            customerId = tmp;
        }

        // One specific customer id selects the launcher-package handler, and every other id gets
        // the default shop handler. Either way, that package becomes currentPackage and the only
        // entry in handlers and installedPackages.
        if (customerId.equals("080090")) {
            String pkgName = "com.keymentv.launcher";
            ShoppingHandler handler = (new KeymentvHandlerFactory()).create(this.context);
            this.handlers.put(pkgName, handler);
            this.installedPackages.add(pkgName);
            this.currentPackage = pkgName;
        } else {
            String pkgName = "com.sellator.tvshop";
            ShoppingHandler handler = (new SellatorHandlerFactory()).create(this.context);
            this.handlers.put(pkgName, handler);
            this.installedPackages.add(pkgName);
            this.currentPackage = pkgName;
        }
    }

    private void scheduleSelection() {
        try {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    selectHandlerOnPost(ShoppingController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean checkCategory(String rawName) {
        if(!TextUtils.isEmpty(rawName) && null!=this.installedPackages) {
            // The launcher package qualifies only while the nearby-shop activity is the valid top,
            // and even then only if it is registered.
            if (rawName.equals("com.keymentv.launcher")) {
                String context = TopActivityStack.getInstance().getValidTop(this.context);
                if (TextUtils.isEmpty(context)) {
                    return false;
                } else if (!context.contains("com.hdchina.hdtv.page.shop.nearbyshop.NearByShopPresenterActivity")) {
                    return false;
                }
            }

            try {
                // Any registered package matches by exact name.
                for(int i=0;i<this.installedPackages.size();i++) {
                    String entry = (String)this.installedPackages.get(i);
                    if(!TextUtils.isEmpty(entry) && entry.equals(rawName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // One unregistered package qualifies when either of two listed activities is the valid
            // top.
            if (rawName.equals("com.shijiebox.tv")) {
                String topActivity = TopActivityStack.getInstance().getValidTop(this.context);
                return !TextUtils.isEmpty(topActivity) && (topActivity.contains("com.shijiebox.tv.ui.andr.installActive.GoodsListActivity") || topActivity.contains("com.shijiebox.tv.ui.andr.widgets.CustomLoading"));
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * With a name, checks that package; with none, checks whether any registered package is
     * installed.
     */
    public boolean isInstalled(String pkg){
        if(!TextUtils.isEmpty(pkg)){
            return BaseUtils.checkPackageInstalled(this.context, pkg);
        }else{
            String name = findInstalledPackage();
            return !TextUtils.isEmpty(name);
        }
    }

    /**
     * Opens a JD search through ACTION_VIEW, or the JD home page for an empty query. The encoded
     * query goes into both keyword and wq. Returns false if startActivity throws, e.g. when
     * nothing can view the URL.
     */
    public boolean searchJd(Context context, String query) {
        String url = "";
        try {
            if (TextUtils.isEmpty(query)) {
                url = "https://www.jd.com/";
            } else {
                url = "https://search.jd.com/Search?keyword=" + Uri.encode(query) + "&enc=utf-8&wq=" + Uri.encode(query);
            }
            Uri uri = Uri.parse(url);
            MyLog.d(TAG, "url:" + url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Taobao counterpart of searchJd, using the q, js and ie parameters; same true/false rules.
     */
    public boolean searchTaobao(Context context, String query) {
        String url = "";
        try {
            if (TextUtils.isEmpty(query)) {
                url = "http://www.taobao.com/";
            } else {
                url = "http://s.taobao.com/search?q=" + Uri.encode(query) + "&js=1&ie=utf8";
            }

            Uri uri = Uri.parse(url);
            MyLog.d(TAG, "url:" + url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false for empty text, for text left empty once the search verbs are removed, and for
     * text naming neither JD nor a Taobao or shopping word.
     */
    public boolean handleRawText(String text) {
        MyLog.d(TAG, "raw text:" + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        } else {
            this.keyword = text;
            this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "查询");
            this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "查找");
            this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "搜索");
            if (TextUtils.isEmpty(this.keyword)) {
                return false;
            } else if (this.keyword.contains("京东")) {
                // 京东网 is removed before 京东, since removing 京东 first would leave no 京东网 to match.
                this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "京东网");
                this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "京东");
                if (!TextUtils.isEmpty(this.keyword) && (this.keyword.contains("打开") || this.keyword.contains("我要上"))) {
                    this.keyword = null;
                }

                try {
                    return this.searchJd(context, this.keyword);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (!this.keyword.contains("淘宝") && !this.keyword.contains("买东西") && !this.keyword.contains("购物")) {
                return false;
            } else {
                this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "淘宝网");
                this.keyword = WordsUtils.deleteSpecialWord(this.keyword, "淘宝");
                if (!TextUtils.isEmpty(this.keyword) && (this.keyword.contains("打开") || this.keyword.contains("我要上") || this.keyword.contains("买东西") || this.keyword.contains("购物"))) {
                    this.keyword = null;
                }

                try {
                    return this.searchTaobao(context, this.keyword);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

    /**
     * For a channel naming neither JD nor Taobao, returns the found handler's result, or true
     * after the fallback. Example: 在淘宝买鞋 goes straight to handleRawText.
     */
    public boolean searchByRawName(String rawName, String channel) {
        MyLog.d(TAG, "searchByRawName:" + channel);
        if (TextUtils.isEmpty(channel)) {
            return false;
        } else if (!channel.contains("京东") && !channel.contains("淘宝")) {
            this.handler = this.findHandler(rawName, channel);
            if(null!=this.handler) {
                return this.handler.handle(rawName, channel);
            }else{
                // No handler: try a browser search, and speak the unknown prompt if that also
                // declines.
                if(!this.handleRawText(channel)) {
                    SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
                }
                return true;
            }
        } else {
            return this.handleRawText(channel);
        }
    }
}
