/*
 * Turns spoken Chinese questions into actions on a launcher and on app stores, and announces each
 * result through speech synthesis. A single instance is built from the first Context it gets. Its
 * constructor probes the installed launcher packages once, which fixes packageName and available
 * for later calls. handleVoiceCommand gets an operation verb and an app name from the question and
 * broadcasts them to the launcher. handleAppStoreCommand installs a store when none is present,
 * opens the launcher for market or store requests, or finds an app id in a cached JSON list and
 * opens that app's detail page.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class DangbeiController {
    private String tag = "DangbeiController";
    private Context context = null;

    /**
     * Created lazily by getInstance; once it exists, the Context passed on later calls is ignored.
     */
    private static DangbeiController instance = null;

    /**
     * Set only by detectLauncherPackage, and only when the chosen packageName is actually
     * installed.
     */
    private boolean available = false;
    /**
     * Target of operation broadcasts and openLauncher; it is non-null after construction because
     * detection falls back to a default name.
     */
    private String packageName = null;
    /**
     * Reads the whole file as UTF-8 and concatenates the lines without separators. On IOException
     * it returns whatever was read so far, which is "" for a missing file; that empty string makes
     * the JSON parse in findAppIdByTitle throw, so the lookup yields null.
     */
    private String readFile(String strFile) {
        String strFileContents = "";
        FileInputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;
        try {
            in = new FileInputStream(strFile);
            inReader = new InputStreamReader(in, "UTF-8");
            bufReader = new BufferedReader(inReader);
            String line = "";
            // Lines are joined directly, so a file holding "ab" then "cd" becomes "abcd"; for JSON
            // this only drops whitespace between lines.
            while ((line = bufReader.readLine()) != null)
                strFileContents += line;
            bufReader.close();
            in.close();
            inReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strFileContents;
    }

    /**
     * The inner object {input, action, appname} is serialized first and stored as a string under
     * "data", so the receiver gets for example
     * {"data":"{\"input\":\"...\",\"action\":\"打开\",\"appname\":\"...\"}"} and must decode data a
     * second time.
     */
    private void sendOperationBroadcast(String question, String action, String appname) {
        JsonObject param = new JsonObject();
        JsonObject obj = new JsonObject();
        obj.addProperty("input", question);
        obj.addProperty("action", action);
        obj.addProperty("appname", appname);
        param.addProperty("data", obj.toString());
        String params = param.toString();
        Intent intent = new Intent();
        // Restricts delivery of the broadcast to the launcher package chosen at construction.
        intent.setPackage(packageName);
        intent.setAction("com.lightos.voice.action");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("command", "system.application.operation");
        intent.putExtra("params", params);
        MyLog.d(tag, "params: " + params);
        context.sendBroadcast(intent);
    }

    /**
     * Expects {"data":{"list":[{"title":...,"id":...}]}} and returns the id of the first list item
     * whose title contains the query, so list order decides between several matches. A missing
     * key, a malformed file or an empty file all end in the catch and give null.
     */
    private String findAppIdByTitle(String filename, String title) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(filename)) {
            return null;
        }
        String strFileContents = "";
        try {
            strFileContents = readFile(filename);
            JSONObject rootObj = new JSONObject(strFileContents);
            JSONObject dataObj = rootObj.getJSONObject("data");
            JSONArray listArr = dataObj.getJSONArray("list");
            for (int i = 0; i < listArr.length(); i++) {
                JSONObject item = listArr.getJSONObject(i);
                String value = item.getString("title");
                // The test is title.contains(query), not the reverse: the query "abc" matches the
                // title "abcd", but a query longer than every title matches nothing.
                if (!TextUtils.isEmpty(value) && value.contains(title)) {
                    return item.getString("id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static DangbeiController getInstance(Context context) {
        if (instance == null) {
            instance = new DangbeiController(context);
        }
        return instance;
    }

    private DangbeiController(Context context) {
        this.context = context;
        MyLog.d(tag, "init instance");

        detectLauncherPackage();
    }

    /**
     * Probes three launcher packages in priority order. If none is installed, packageName still
     * falls back to the first name, and available stays false.
     */
    private void detectLauncherPackage() {
        if (BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.home")) {
            packageName = "com.dangbei.mimir.lightos.home";
        } else if (BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.launcher")) {
            packageName = "com.dangbei.mimir.lightos.launcher";
        } else if (BaseUtils.checkPackageInstalled(context, "com.dangbei.lightos.lpk.launcher")) {
            packageName = "com.dangbei.lightos.lpk.launcher";
        } else {
            packageName = "com.dangbei.mimir.lightos.home";
        }
        // The fallback name is the same one the first probe already rejected, so this is true only
        // when one of the probes succeeded.
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            available = true;
        }
    }

    /**
     * Builds a detail URL by appending the id as a query value and asks the market package to show
     * it in a new task on top of a cleared stack.
     */
    private boolean openMarketDetailUrl(Context context, String id)
    {
        try {
            String url = "http://down.znds.com/dbapinew/view.php?id=" + id;
            Intent in = new Intent();
            in.setAction("com.dangbeimarket.action.act.detail");
            in.putExtra("detail_url", url);
            in.setPackage("com.dangbeimarket");
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Passes the id as an int extra named "appid" to the lite store's detail action.
     */
    private boolean openAppDetailById(Context context, int id) {
        try {
            Intent in = new Intent();
            in.setAction("com.dangbei.leard.app.details");
            in.putExtra("appid", id);
            in.setPackage("com.dbappstore.lite");
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Looks the title up in the list file "appstore_list_db" in the app's cache directory. An id
     * is returned only when BaseUtils.checkNumString accepts it; otherwise the result is null.
     */
    private String lookupAppId(String title) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }

        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String strFile = cacheDir + "appstore_list_db";
        String id = null;
        try {
            id = findAppIdByTitle(strFile, title);
        } catch (Exception e) {
            // no exception handle here!
        }
        if (BaseUtils.checkNumString(id)) {
            return id;
        }

        return null;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Sets a verb and an app name from the question, sends one broadcast when both are non-empty,
     * and speaks a confirmation. It returns true when the request was handled and false to let
     * other handlers try it.
     */
    public boolean handleVoiceCommand(String question) {
        MyLog.d(tag, "execute:" + question);
        try {
            // Lowercasing lets a spoken "CIBN" match the "cibn" test below.
            question = question.toLowerCase();
            boolean isOpen = question.contains("开");
            boolean isUninstall = question.contains("卸载");
            boolean isInstall = question.contains("安装");
            boolean isUpdate = question.contains("下载");
            String opstr;
            // Precedence is open, then uninstall, then download, then install: a question
            // containing both "开" and "卸载" becomes "打开".
            if (isOpen) {
                opstr = "打开";
            }
            else if (isUninstall) {
                opstr = "卸载";
            }
            else if (isUpdate) {
                opstr = "下载";
            }
            else if (isInstall) {
                opstr = "安装";
            }
            else {
                opstr = "";
            }

            String appname = "";
            // Known aliases map to one canonical app name each. Only the second alias group
            // supplies "打开" when the question has no verb.
            if (question.contains("腾讯视频") || question.contains("云视听极光")) {
                appname = "腾讯视频";
            } else if (question.contains("爱奇艺") || question.contains("银河奇异果")) {
                appname = "银河奇异果";
                if (TextUtils.isEmpty(opstr)) {
                    opstr = "打开";
                }
            } else if (question.contains("酷喵") || question.contains("优酷") || question.contains("cibn") || question.contains("CIBN")) {
                appname = "CIBN酷喵";
            } else if (question.contains("芒果tv") || question.contains("芒果视频") || question.contains("芒果影视")) {
                appname = "芒果TV";
            } else if (question.contains("当贝音乐") || question.contains("酷狗音乐")) {
                appname = "当贝酷狗音乐";

                // For one specific customer id, a music request is answered with a spoken notice
                // and no broadcast is sent. It still returns true, so the caller treats the
                // request as handled.
                String did = CustomerController.getInstance(context).getCustomerId();
                if (!TextUtils.isEmpty(did) && did.equals("080179")) {
                    String tip = context.getString(R.string.huawei_noop);
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tip);
                    return true;
                }
            }
            if (TextUtils.isEmpty(appname)) {
                appname = "";
                // Questions that end with "直播" or mention the listed services are left for other
                // handlers by returning false, unless they ask to uninstall.
                if ((!question.contains("卸载")) && (question.endsWith("直播") || question.contains("电视商城")
                        || question.contains("电视家") || question.contains("智能家居") || question.contains("在线课堂"))) {
                    return false;
                }
                else {
                    // the remaining words after the operation keywords are taken as the app name
                    appname = WordsUtils.deleteSpecialWordAndBefore(question, "下载");
                    appname = WordsUtils.deleteSpecialWordAndBefore(appname, "安装");
                    appname = WordsUtils.deleteSpecialWordAndBefore(appname, "搜索");
                    appname = WordsUtils.deleteSpecialWord(appname, "软件");
                    appname = WordsUtils.deleteSpecialWord(appname, "卸载");
                }
            }
            // Both parts are required: a question that names an app but holds none of the four
            // verbs leaves opstr empty and returns false.
            if (TextUtils.isEmpty(appname) || TextUtils.isEmpty(opstr)) {
                return false;
            }
            else {
                // When the question mentions the voice assistant, a fixed app name replaces the
                // parsed one, but the raw question is still sent as input.
                String voicer = question.contains("语音助手")?"示例语音":appname;
                sendOperationBroadcast(question, opstr, voicer);
                String tip = context.getString(R.string.app_invoked);
                SpeechUtils.sendAudioFileToSynthesizerService(context, tip);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when any one of three store packages is installed; they are checked in this order.
     */
    public boolean checkAppStoreInstalled() {
        if(BaseUtils.checkPackageInstalled(context, "com.dbappstore.lite")) {
            return true;
        }
        if(BaseUtils.checkPackageInstalled(context, "com.dangbei.mimir.lightos.appstore")) {
            return true;
        }
        if(BaseUtils.checkPackageInstalled(context, "com.dangbeimarket")) {
            return true;
        }
        return false;
    }

    public boolean handleAppStoreCommand(String command, String text) {
        // With no store installed, it starts installing one from a fixed update URL and speaks a
        // pending notice. It returns true even though nothing was opened.
        if (!getInstance(context).checkAppStoreInstalled()) {
            String url = "http://updates.example/apks/preinstall/com.dangbeimarket/update.xml";
            SpeechUtils.startAppInstallByUrl(context, url);
            String action = context.getString(R.string.pending_install_market);
            SpeechUtils.sendAudioTextToSynthesizerService(context, action);
            return true;
        }

        // For example, "打开应用市场" ends with "市场", so it opens the launcher instead of searching for
        // an app.
        if (command.contains("打开") && (command.endsWith("市场") || command.endsWith("商店"))) {
            openLauncher();
            return true;
        }

        // The whole command text is the title query, so it matches only when the command appears
        // inside a stored title.
        String id = lookupAppId(command);
        if (!TextUtils.isEmpty(id)) {
            boolean ret;
            // The market package, if present, gets the id as a string in a URL; otherwise the lite
            // store gets it as an int. parseInt relies on lookupAppId having passed the id through
            // checkNumString.
            if(BaseUtils.checkPackageInstalled(context, "com.dangbeimarket")){
                ret = openMarketDetailUrl(context, id);
            }else{
                int appid = Integer.parseInt(id);
                ret = openAppDetailById(context, appid);
            }
            if (ret) {
                String action = context.getString(R.string.found_app_opened);
                SpeechUtils.sendAudioFileToSynthesizerService(context, action);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the detected packageName even when available is false.
     */
    public void openLauncher() {
        BaseUtils.openAppPure(context, packageName, null);
    }
}
