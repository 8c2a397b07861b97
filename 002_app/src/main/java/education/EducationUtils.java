/*
 * Static helpers for voice-driven education: keeping an app list in a private SharedPreferences
 * file, deciding whether a phrase is a generic learning request, and forwarding a search phrase
 * over HTTP to a server on the loopback address. searchEducationApp rejects system apps, updated
 * system apps, launchers and this app itself. It then probes up to six consecutive ports with
 * searchByHttp and stops at the first HTTP 200 reply.
 */
package education;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

abstract public class EducationUtils {

    /**
     * The preferences file holds one int type per package name key.
     */
    private static String PREFS_NAME = "applist.education";
    private static String TAG = "EduUtils";

    /**
     * commit writes synchronously, so the entry is gone when this returns.
     */
    public static void removeAppFromPrefs(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref.contains(packageName)) {
            pref.edit().remove(packageName).commit();
        }
    }

    /**
     * Collects the package of every activity that resolves the HOME intent, which means the
     * installed launchers; a package with several such activities appears more than once.
     */
    private static List queryHomeApps(Context context) {
        List launcherList = new ArrayList();
        final PackageManager pm = context.getPackageManager();
        Intent mainHomeIntent = new Intent(Intent.ACTION_MAIN);
        mainHomeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resInfo = pm.queryIntentActivities(mainHomeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resInfo) {
            launcherList.add(ri.activityInfo.packageName);
        }
        return launcherList;
    }

    /**
     * Any exception while querying counts as not a launcher.
     */
    private static boolean isHomeApp(Context context, String packageName) {
        try {
            List homeList = queryHomeApps(context);
            if (homeList != null && homeList.size() > 0 && !TextUtils.isEmpty(packageName)) {
                return homeList.contains(packageName);
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * After the replacement at 422 there are two exact phrases that return true early. Otherwise
     * the text passes through a fixed sequence of WordsUtils calls, with longer phrases applied
     * before the shorter ones they contain. The remainder must then equal one of the fixed words
     * exactly.
     */
    public static boolean isEducationCommand(String text) {
        text = WordsUtils.replaceSpecialWord(text, "想要", "要");
        if (text.equals("我要学习") || (text.equals("我想学习"))) {
            return true;
        }
        text = WordsUtils.deleteSpecialWordAndBefore(text, "打开");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我要学习");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我想学习");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我要学");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我想学");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我要");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我想");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "切换到");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "跳转到");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "高中");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "初中");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "小学");
        if (text.equals("上课")
                || text.equals("学习系统")
                || text.equals("学习软件")
                || text.equals("教育系统")
                || text.equals("教育软件")
                || text.equals("学习")
                || text.equals("听课")
                || text.equals("英语")
                || text.equals("数学")
                || text.equals("语文")
        ) {
            return true;
        }
        return false;
    }

    /**
     * Adds an entry only when the package is absent and is not this app; an existing entry keeps
     * its original type.
     */
    public static void saveAppToPrefs(Context context, String packageName, int type) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref.contains(packageName)) {
            return;
        }

        if (packageName.equals(context.getPackageName())) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(packageName, type);
        editor.commit();
    }

    /**
     * Returns false when the package cannot be found (the exception is caught), is a system or
     * updated system app, is a launcher, or is this app.
     */
    public static boolean searchEducationApp(Context context, String packageName, String text, int port) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (BaseUtils.isSystemApp(packageInfo)) {
                return false;
            }
            if (BaseUtils.isSystemUpdateApp(packageInfo)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        if (isHomeApp(context, packageName)) {
            return false;
        }

        if (packageName.equals(context.getPackageName())) {
            return false;
        }

        // Six attempts with the port rising each time: starting at 8000, for example, tries ports
        // 8000 to 8005.
        int tries = 0;
        do {
            if (searchByHttp(packageName, text, port)) {
                return true;
            }
            tries ++;
            port++;
        } while (tries < 6);

        return false;
    }

    /**
     * Returns false without any network call when text is empty or contains one of the three
     * command words at 515.
     */
    public static boolean searchByHttp(String packageName, String text, int port) {
        MyLog.d(TAG, "search tvb+");

        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (text.contains("下载") || text.contains("打开") || text.contains("关闭")) {
            return false;
        }

        text = WordsUtils.deleteSpecialWordAndBefore(text, "我想看");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "我要看");
        // The learning-phrase removal is kept only if something remains, so text made up only of
        // such a phrase is sent unchanged.
        String stripped = WordsUtils.deleteSpecialWordAndBefore(text, "我想学");
        stripped = WordsUtils.deleteSpecialWordAndBefore(stripped, "我要学");
        if (!TextUtils.isEmpty(stripped)) {
            text = stripped;
        }
        HttpURLConnection conn = null;
        try {
            // Uri.encode percent-encodes the phrase, and the same encoded query is sent again as
            // the POST body below.
            String strURL = "http://127.0.0.1:" + port + "/action";
            strURL = strURL + "?word="+ Uri.encode(text)+"&do=search";
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // Each attempt can wait up to 3 seconds to connect and 3 more to read, so six
            // unresponsive ports can delay the caller considerably.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");  //必须大写
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("accept", "application/json");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("word", text);
            jsonObj.put("do", "search");
            text = "word="+ Uri.encode(text)+"&do=search";

            conn.connect();
            OutputStream out = conn.getOutputStream();
            byte[] param = text.getBytes(StandardCharsets.UTF_8); // 把参数编码为字节数组（按UTF8编码）。
            out.write(param);
            out.flush();
            out.close();

            // Any 200 response counts as a match: the body is read and logged but not inspected.
            int resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));//设置编码,否则中文乱码
                String line = "";
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    line = line + "\n";
                    sb.append(line);
                }
                String ret  = sb.toString();
                MyLog.d(TAG, packageName+","+ret);
                br.close();
                is.close();
                MyLog.d(TAG, "search edu, match," + port);
                return true;
            } else {
                return false;
            }
        } catch (SocketTimeoutException e) {
        }  catch (Exception e) {
            return false;
        }
        if (conn != null) {
            conn.disconnect();
        }
        return false;
    }

}
