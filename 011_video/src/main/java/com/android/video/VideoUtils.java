/*
 * Helpers that turn text commands into actions on installed video apps. isVideoAppCommand and
 * extractVideoName sort a command and strip its request and category words. A search reaches an
 * app in one of two ways: sendSearchBroadcast sends a broadcast to its package, and
 * searchOnLocalPort posts to an HTTP server on the loopback address. searchPackageOnLocalPorts
 * first screens out system, launcher and self packages, then tries a run of ports. The shared
 * preferences file named by PREFS_NAME maps package names to integer types: savePackageType adds
 * to it, removeAppFromList deletes from it and getPackagesByType reads it. The rest parses Chinese
 * spoken durations and checks URLs and installed packages.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class VideoUtils {

	private static String TAG="VideoUtils";
	/**
	 * Shared preferences file holding a package-name to int-type map; every value written by
	 * savePackageType is an int, which getPackagesByType relies on when it casts.
	 */
	private static String PREFS_NAME="applist.video";

	/**
	 * Lowercases the name so the English suffixes match any case. There are three tiers: a fixed
	 * suffix list returns true at once. A second suffix list looks up the app's package and
	 * returns whether opening it succeeded. Otherwise the command must hold both a request word
	 * and a category word, and be short once its leading request words are gone.
	 */
	public static boolean isVideoAppCommand(Context ctx, String appName, String packageName) {
		String localWords = appName.toLowerCase();
		if (localWords.endsWith("腾讯视频") || localWords.endsWith("云视听极光") || localWords.endsWith("b站")
				|| localWords.endsWith("云视听小电视")
				|| localWords.endsWith("优酷") || localWords.endsWith("酷喵")
				|| localWords.endsWith("南瓜电影") || localWords.endsWith("当贝视频")
				|| localWords.endsWith("乐视视频") || localWords.endsWith("搜狐视频")
				|| localWords.endsWith("爱奇艺") || localWords.endsWith("银河奇异果")
				|| localWords.endsWith("youtube") || localWords.endsWith("netflix")) {
			return true;
		}
		if (localWords.endsWith("prime video") || localWords.endsWith("disney+")
				|| localWords.endsWith("we tv") || localWords.endsWith("mango tv")
				|| localWords.endsWith("disney+")
				|| localWords.endsWith("disney plus")) {
			// The long form is rewritten to the short form before the lookup, so both spellings
			// resolve to the same package; an empty lookup result means not installed, and the
			// method returns false.
			String packageVideo=BaseUtils.getPackageByName(ctx, WordsUtils.replaceSpecialWord(localWords, "disney plus", "disney+"));
			if (TextUtils.isEmpty(packageVideo)) {
				return false;
			}
			return BaseUtils.openAppPure(ctx, packageVideo, null);
		}
		if ((localWords.contains("我要看") || localWords.contains("我想看") || localWords.contains("我要观看") || localWords.contains("我想观看") || localWords.contains("搜索") || localWords.contains("查询") || localWords.contains("看") || localWords.contains("播放") || localWords.contains("打开"))
				&& (localWords.contains("动画片") || localWords.contains("电视剧") || localWords.contains("纪录片") || localWords.contains("点播") || localWords.contains("影视") || localWords.contains("电影"))) {
			// Each removePrefix strips its word only when it is at the start, in this fixed order.
			// For example, "我要看电影" loses "我要看" and leaves "电影", length 2 < 4, so it counts as a
			// bare request for video.
			if (removePrefix(removePrefix(removePrefix(removePrefix(removePrefix(removePrefix(removePrefix(removePrefix(removePrefix(localWords, "打开"), "搜索"), "播放"), "查询"), "我要看"), "我想看"), "我要观看"), "我想观看"), "看").length() < 4) {
				if (!TextUtils.isEmpty(packageName)) {
					// These five packages are excluded even when the short-command test passes; a
					// null or empty packageName skips the exclusion.
					if (packageName.equals("com.gitvdemo.video") || packageName.equals("com.huanwang.activityapi") || packageName.equals("com.sohuott.tv.vod") || packageName.equals("com.sohuott.tv.lite") || packageName.equals("com.tvxm.launcher")) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronous commit; a missing key is left alone, so this may be called for any package.
	 */
	public static void removeAppFromList(Context ctx, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences prefs=ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(packageName)) {
				prefs.edit().remove(packageName).commit();
			}
		}
	}

	/**
	 * Returns false, without any network call, for an empty name, a system or system-update app, a
	 * package the manager cannot find (the exception path), a home launcher, or this app itself.
	 */
	public static boolean searchPackageOnLocalPorts(Context ctx, String pkg, String word) {
		if (TextUtils.isEmpty(pkg)) {
			return false;
		}
		try {
			PackageInfo pi=ctx.getPackageManager().getPackageInfo(pkg, 0);
			boolean ret=BaseUtils.isSystemApp(pi);
			if (ret) {
				return false;
			}
			ret = BaseUtils.isSystemUpdateApp(pi);
			if (ret) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		if (isLauncherPackage(ctx, pkg) || pkg.equals(ctx.getPackageName())) {
			return false;
		}
		// try six consecutive local ports starting at 9978
		int port=9978;
		int count=0;
		// count runs 0..5, so six requests are made, to ports 9978 through 9983; the first success
		// stops the loop.
		do {
			boolean result=searchOnLocalPort(pkg, word, port++);
			if (result) {
				return true;
			}
		} while (++count<6);

		return false;
	}

	public static boolean isVideoPackage(Context ctx, String packageName) {
		// Runs the package name through the same suffix rules as an app name; with a null package
		// the exclusion list never applies.
		return isVideoAppCommand(ctx, packageName, null);
	}

	public static boolean sendSearchBroadcast(Context ctx, String pkg, String word) {
		MyLog.d(TAG, "search sm+");
		if (TextUtils.isEmpty(word)) {
			return false;
		}
		if (word.contains("下载") || word.contains("打开") || word.contains("关闭")) {
			return false;
		}
		String text=WordsUtils.deleteSpecialWordAndBefore(word, "我想看");
		String localWords2=WordsUtils.deleteSpecialWordAndBefore(text, "我要看");
		String localWords3=WordsUtils.deleteSpecialWordAndBefore(localWords2, "电影");
		String localWords4=WordsUtils.deleteSpecialWordAndBefore(localWords3, "电视剧");
		if (TextUtils.isEmpty(localWords4)) {
			localWords4=localWords2;
		}
		try {
			Intent intent=new Intent();
			intent.setPackage(pkg);
			intent.setAction("android.content.movie.search.Action");
			Bundle extras=new Bundle();
			extras.putString("title", localWords4);
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES
					| Intent.FLAG_RECEIVER_FOREGROUND);
			ctx.sendBroadcast(intent);
			MyLog.d(TAG, "search sm, match");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isLauncherPackage(Context ctx, String pkg) {
		try {
			List homeLauncherPackages=getHomeLauncherPackages(ctx);
			if ((homeLauncherPackages == null) || (homeLauncherPackages.size() <= 0) || TextUtils.isEmpty(pkg)) {
				return false;
			}
			return homeLauncherPackages.contains(pkg);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Collects the package of every activity answering MAIN/HOME; a package with several home
	 * activities appears more than once, which does not affect the contains check.
	 */
	private static List getHomeLauncherPackages(Context ctx) {
		List localArrayList=new ArrayList();
		PackageManager mPackageManager=ctx.getPackageManager();
		Intent mIntent=new Intent("android.intent.action.MAIN");
		mIntent.addCategory("android.intent.category.HOME");
		Iterator iterator=mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY).iterator();

		while (iterator.hasNext()) {
			ResolveInfo resolveInfo=(ResolveInfo) iterator.next();
			localArrayList.add(resolveInfo.activityInfo.packageName);
		}
		return localArrayList;
	}

	/**
	 * Despite the parameter names, prefix is the full string and tobe is the leading text to cut.
	 * For example, ("打开电影", "打开") gives "电影". If either is empty or tobe is not at the start, the
	 * string comes back unchanged. The match is case-sensitive.
	 */
	public static synchronized String removePrefix(String prefix, String tobe) {
		try {
			if (!TextUtils.isEmpty(tobe) && !TextUtils.isEmpty(prefix) && prefix.startsWith(tobe)) {
				return prefix.substring(tobe.length());
			}
			return prefix;
		} catch (Exception e) {
			return prefix;
		}
	}

	/**
	 * timeout is applied to both connect and read, in milliseconds; redirects are followed, and
	 * any status from 100 to 399 counts as reachable while errors or exceptions give false.
	 */
	public static boolean isUrlReachable(String urlStr, int timeout) {
		try {
			URL url=new URL(urlStr);
			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			try {
				conn.connect();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			int code=conn.getResponseCode();
			return code >= 100 && code < 400;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static long parseDurationSeconds(String timeStr) {
		// Replacing "两" with "二" lets phrases such as "两小时" go through the number conversion like
		// "二小时".
		timeStr=WordsUtils.replaceSpecialWord(timeStr, "两", "二");
		String hourStr=null;
		if (timeStr.contains("小时")) {
			hourStr=WordsUtils.getSpecialWordAndBefore(timeStr, "小时");
			// The hour part is removed before looking for minutes, so each unit is parsed only
			// from the text after the previous one.
			timeStr=WordsUtils.deleteSpecialWordAndBefore(timeStr, "小时");
		}
		String minStr=null;
		if (timeStr.contains("分")) {
			minStr=WordsUtils.getSpecialWordAndBefore(timeStr, "分");
			timeStr=WordsUtils.deleteSpecialWordAndBefore(timeStr, "分");
		}
		String secStr=null;
		if (timeStr.contains("秒")) {
			secStr=WordsUtils.getSpecialWordAndBefore(timeStr, "秒");
		}
		// For example, an hour count of 1 and a minute count of 30 give 3600 + 1800 = 5400.
		long seconds=0;
		if (!TextUtils.isEmpty(hourStr)) {
			final int chineseToNumber=BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(hourStr));
			seconds+=(chineseToNumber*60*60);
		}
		if (!TextUtils.isEmpty(minStr)) {
			seconds+=(long) (BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(minStr)) * 60);
		}
		if (!TextUtils.isEmpty(secStr)) {
			seconds+=BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(secStr));
		}
		return seconds;
	}

	/**
	 * Returns the keys whose stored int equals type; an empty file gives an empty list.
	 */
	public static List getPackagesByType(Context ctx, int type) {
		SharedPreferences prefs=ctx.getSharedPreferences(PREFS_NAME, 0);
		List list=new ArrayList();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String appName=entry.getKey();
			int ret=(Integer) entry.getValue();
			if (ret == type) {
				list.add(appName);
			}
		}
		return list;
	}

	public static void savePackageType(Context ctx, String pkg, int type) {
		if (TextUtils.isEmpty(pkg)) {
			return;
		}
		SharedPreferences prefs=ctx.getSharedPreferences(PREFS_NAME, 0);
		// Only the first type stored for a package is kept; changing it needs removeAppFromList
		// first. This app's own package is never recorded.
		if (!prefs.contains(pkg) && !pkg.equals(ctx.getPackageName())) {
			SharedPreferences.Editor edit=prefs.edit();
			edit.putInt(pkg, type);
			edit.commit();
			return;
		}
	}

	/**
	 * Sends the trimmed search word both in the query string and as a form-style POST body, with
	 * 3-second connect and read timeouts. Only HTTP 200 counts as a match; the body is read and
	 * logged.
	 */
	public static boolean searchOnLocalPort(String pkg, String word, int localPort) {
		MyLog.d(TAG, "search tvb+");
		if (TextUtils.isEmpty(word)) {
			return false;
		}
		if (word.contains("下载") || word.contains("打开") || word.contains("关闭")) {
			return false;
		}
		String text=WordsUtils.deleteSpecialWordAndBefore(word, "我想看");
		String localWords2=WordsUtils.deleteSpecialWordAndBefore(text, "我要看");
		String localWords3=WordsUtils.deleteSpecialWordAndBefore(localWords2, "电影");
		String localWords4=WordsUtils.deleteSpecialWordAndBefore(localWords3, "电视剧");
		if (!TextUtils.isEmpty(localWords4)) {
			localWords2=localWords4;
		}
		HttpURLConnection httpConn=null;
		try {
			String serverUrl="http://127.0.0.1:"+localPort+"/action";
			String wordEncoded=Uri.encode(localWords2);
			serverUrl+="?word="+wordEncoded+"&do=search";
			URL url=new URL(serverUrl);
			httpConn=(HttpURLConnection) url.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			httpConn.setConnectTimeout(3000);
			httpConn.setReadTimeout(3000);
			httpConn.setRequestMethod("POST");
			// 设置通用的请求属性
			httpConn.setRequestProperty("Charset", "UTF-8");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("accept", "application/json");

			JSONObject jsonObject=new JSONObject();
			jsonObject.put("word", localWords2);
			jsonObject.put("do", "search");

			String postData="word="+Uri.encode(localWords2)+"&do=search";
			httpConn.connect();

			//write parameters
			OutputStream outputStream=httpConn.getOutputStream();
			outputStream.write(postData.getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
			outputStream.close();

			int responseCode=httpConn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream ins=httpConn.getInputStream();
				//   success
				BufferedReader in_x=new BufferedReader(new InputStreamReader(ins, "UTF-8"));
				String line_x="";
				StringBuilder strBuilder=new StringBuilder();
				while ((line_x=in_x.readLine()) != null) {
					strBuilder.append(line_x).append("\n");
				}
				MyLog.d(TAG, pkg+","+strBuilder.toString());
				in_x.close();
				ins.close();
				MyLog.d(TAG, "search tvb, match,"+localPort);
				return true;
			}
		} catch (SocketTimeoutException e) {
			// On timeout the connection is dropped so the next port can be tried; other failures
			// fall through to false.
			if (httpConn != null) {
				httpConn.disconnect();
			}
		} catch (Exception e) {
		}
		return false;
	}

	// strips command words at the start and category words at the end, leaving the video name
	public static String extractVideoName(String words) {
		String name=words;
		name=WordsUtils.deleteStartWords(name, "播放");
		name=WordsUtils.deleteStartWords(name, "搜索");
		name=WordsUtils.deleteStartWords(name, "查询");
		name=WordsUtils.deleteStartWords(name, "打开");
		name=WordsUtils.deleteStartWords(name, "我要观看");
		name=WordsUtils.deleteStartWords(name, "我想观看");
		name=WordsUtils.deleteStartWords(name, "我要看");
		name=WordsUtils.deleteStartWords(name, "我想看");
		name=WordsUtils.deleteStartWords(name, "我要学");
		name=WordsUtils.deleteStartWords(name, "我想学");
		// These English prefixes match only lowercase input, because removePrefix uses startsWith.
		name=removePrefix(name, "i want to watch ");
		name=removePrefix(name, "i want to see ");
		name=WordsUtils.deleteEndWords(name, "的电影");
		name=WordsUtils.deleteEndWords(name, "的电视剧");
		name=WordsUtils.deleteEndWords(name, "的综艺");
		// Request words are stripped first, so a category word they preceded is now leading and
		// can be removed here.
		name=WordsUtils.deleteStartWords(name, "电影");
		name=WordsUtils.deleteStartWords(name, "电视剧");
		name=WordsUtils.deleteStartWords(name, "动画片");
		return name;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * mapped to false.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkg) {
		if (TextUtils.isEmpty(pkg)) {
			return false;
		}
		PackageManager packageManager=ctx.getPackageManager();
		try {
			packageManager.getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
