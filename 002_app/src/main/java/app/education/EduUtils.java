/*
 * Keeps a private preference set of education app packages, recognises spoken study commands, and
 * forwards search keywords to a local HTTP endpoint on the device. searchWithRetry first rejects
 * system, system-update, home-screen and self packages, and then walks a run of ports, calling
 * sendSearchRequest on each until one answers with HTTP 200. isStudyCommand and sendSearchRequest
 * both reduce the spoken text with WordsUtils before they match it or send it. The two preference
 * methods share one preferences file, keyed by package name.
 */
package app.education;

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

public abstract class EduUtils {
  private static String TAG = "EduUtils";
  /**
   * Preferences file name shared by removeFromPrefs and addAppPref; every key is a package name.
   */
  private static String APP_LIST_PREFS = "applist.education";

  /**
   * Removes a package's entry only when one exists, so a null, empty or unknown name leaves the
   * file untouched.
   */
  public static void removeFromPrefs(Context context, String pkgName) {
    if (!TextUtils.isEmpty(pkgName)) {
      SharedPreferences sharedPreferences = context.getSharedPreferences(APP_LIST_PREFS, Context.MODE_PRIVATE);
      if (sharedPreferences.contains(pkgName)) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(pkgName);
        // commit() writes synchronously and returns only after the change is stored, so the
        // removal is on disk before the method returns.
        editor.commit();
      }
    }
  }

  /**
   * Collects the package of every activity that answers a MAIN intent with HOME category.
   * MATCH_DEFAULT_ONLY keeps only activities that also declare the default category. A package may
   * appear more than once.
   */
  private static List getHomeApps(Context context) {
    List res = new ArrayList();
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.HOME");
    List<ResolveInfo> resolveInfo =
        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo info : resolveInfo) {
      res.add(info.activityInfo.packageName);
    }

    return res;
  }

  /**
   * Returns false for an empty name, for an empty home list and when the package-manager query
   * throws, so a failed lookup never blocks a search.
   */
  private static boolean isHomeApp(Context context, String pkgName) {
    try {
      List homeApps = getHomeApps(context);
      if (homeApps != null && homeApps.size() > 0 && !TextUtils.isEmpty(pkgName)) {
        return homeApps.contains(pkgName);
      }
    } catch (Exception ex) {
      return false;
    }

    return false;
  }

  /**
   * Returns true when the text, after normalisation, is one of a fixed set of study phrases. The
   * first replacement folds one phrase variant into the other, so two exact checks cover four
   * spellings.
   */
  public static boolean isStudyCommand(String text) {
    text = WordsUtils.replaceSpecialWord(text, "想要", "要");
    if (text.equals("我要学习") || text.equals("我想学习")) {
      return true;
    }

    // Each call reduces the text around one marker phrase. Later markers see the already-reduced
    // text, so the order of these calls decides what remains.
    text = WordsUtils.deleteSpecialWordAndBefore(text, "打开");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我要学习");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我想学习");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我要学");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我想学");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我要");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我想");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "切换到");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "跳转到");

    // The school-level words are stripped last, so a level followed by a subject still reduces to
    // a bare subject that the checks below accept.
    text = WordsUtils.deleteSpecialWordAndBefore(text, "高中");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "初中");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "小学");

    if (text.equals("上课")) {
      return true;
    }
    if (text.equals("学习系统")) {
      return true;
    }
    if (text.equals("学习软件")) {
      return true;
    }

    if (text.equals("教育系统")) {
      return true;
    }

    if (text.equals("教育软件")) {
      return true;
    }

    if (text.equals("学习")) {
      return true;
    }

    if (text.equals("听课")) {
      return true;
    }

    if (text.equals("英语") || text.equals("数学") || text.equals("语文")) {
      return true;
    }
    return false;
  }

  /**
   * Stores the flags for a package only on first sight. An existing entry keeps its old flags, and
   * the app's own package is never added.
   */
  public static void addAppPref(Context context, String pkg, int flags) {
    if (!TextUtils.isEmpty(pkg)) {
      SharedPreferences sharedPreferences = context.getSharedPreferences(APP_LIST_PREFS, Context.MODE_PRIVATE);
      if (!sharedPreferences.contains(pkg)) {
        if (!pkg.equals(context.getPackageName())) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putInt(pkg, flags);
          editor.commit();
          return;
        }
      }
    }
  }

  /**
   * Returns true only when a search request was accepted. It returns false without any network
   * call for an empty name, a package the package manager cannot find, or a system, system-update,
   * home or own package.
   */
  public static boolean searchWithRetry(
      final Context context, String pkgName, String keyword, int initialPort) {
    if (TextUtils.isEmpty(pkgName)) {
      return false;
    }

    // check if system app.
    try {
      // getPackageInfo throws for a package that is not installed, and the catch below turns that
      // into false.
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(pkgName, 0);
      if (BaseUtils.isSystemApp(packageInfo)) {
        return false;
      }

      if (BaseUtils.isSystemUpdateApp(packageInfo)) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }

    // check if home app.
    if (isHomeApp(context, pkgName)) {
      return false;
    }

    if (pkgName.equals(context.getPackageName())) {
      return false;
    }

    // probe up to six consecutive local ports
    int port = initialPort;
    // Six attempts in all. For example, initialPort 8080 tries ports 8080 through 8085 and gives
    // up once retry reaches 6.
    int retry = 0;
    while (true) {
      if (sendSearchRequest(pkgName, keyword, port)) {
        return true;
      }
      retry++;
      port++;
      if (retry >= 6) {
        return false;
      }
    }
  }

  /**
   * Returns true only on an HTTP 200 from the given local port. Empty text, and text that contains
   * any of the three command words below, is refused before a connection opens.
   */
  public static boolean sendSearchRequest(String pkg, String text, int port) {
    HttpURLConnection httpURLConnection = null;
    MyLog.d(TAG, "search tvb+");

    if (TextUtils.isEmpty(text)) {
      return false;
    }

    if (text.contains("下载")) {
      return false;
    }
    if (text.contains("打开")) {
      return false;
    }
    if (text.contains("关闭")) {
      return false;
    }

    text = WordsUtils.deleteSpecialWordAndBefore(text, "我想看");
    text = WordsUtils.deleteSpecialWordAndBefore(text, "我要看");

    // The study-prefix stripping runs on a copy and replaces the text only when something is left,
    // so an input that reduces to nothing is still sent in its earlier form.
    String studyText = WordsUtils.deleteSpecialWordAndBefore(text, "我想学");
    studyText = WordsUtils.deleteSpecialWordAndBefore(studyText, "我要学");

    if (!TextUtils.isEmpty(studyText)) {
      text = studyText;
    }
    try {
      try {
        String mUrl = "http://127.0.0.1:" + port + "/action";
        // The same encoded word and action are sent in the query string and again as the POST
        // body, so the endpoint can read them from either.
        String prm = "word=" + Uri.encode(text) + "&do=search";
        URL url = new URL(mUrl + "?" + prm);
        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setConnectTimeout(3000);
        httpURLConnection.setReadTimeout(3000);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Charset", "UTF-8");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("accept", "application/json");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("word", text);
        jsonObject.put("do", "search");
        String contentStr = "word=" + Uri.encode(text) + "&do=search";
        httpURLConnection.connect();
        OutputStream outputStream = httpURLConnection.getOutputStream();
        outputStream.write(contentStr.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
        // Any status other than 200 counts as no match, and the caller moves on to the next port.
        int responseCode = httpURLConnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
          StringBuilder stringBuilder = new StringBuilder();
          InputStream inputStream = httpURLConnection.getInputStream();
          BufferedReader bufferedReader =
              new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
          while (true) {
            String str = bufferedReader.readLine();
            if (str == null) {
              break;
            }
            // The whole reply body is read and logged. Success does not depend on what the body
            // contains, only on the status code.
            stringBuilder.append(str + "\n");
          }
          MyLog.d(TAG, pkg + "," + stringBuilder.toString());
          bufferedReader.close();
          inputStream.close();
          MyLog.d(TAG, "search tvb, match," + port);
          return true;
        }
        return false;
      } catch (SocketTimeoutException socketTimeoutException) {
      }
    } catch (Exception e) {
      return false;
    }
    // Only a socket timeout reaches this point; other exceptions return false straight from the
    // catch block.
    if (httpURLConnection != null) {
      httpURLConnection.disconnect();
    }
    return false;
  }
}
