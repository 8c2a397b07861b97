package com.android.live;

import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class OkHttpClientManager {

	private static OkHttpClientManager instance;
	private final com.wellemex.utils.okhttp3.OkHttpClient client;
	private final com.wellemex.utils.gson.d gson;

	private OkHttpClientManager() {
		client = new com.wellemex.utils.okhttp3.OkHttpClient().newBuilder()
				.a(30L, TimeUnit.SECONDS).c(30L, TimeUnit.SECONDS)
				.a(true).b(30L, TimeUnit.SECONDS).build();
		gson = new com.wellemex.utils.gson.d();
	}

	public static OkHttpClientManager getInstance() {
		if (instance == null) {
			synchronized (OkHttpClientManager.class) {
				if (instance == null) {
					instance = new OkHttpClientManager();
				}
			}
		}
		return instance;
	}

	public boolean downloadFile(String url, String savePath) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
			DebugLog.debugLog("OkHttpClientManager", "url or path is empty");
			return false;
		}
		DebugLog.debugLog("OkHttpClientManager", "request url:" + url);
		try {
			com.wellemex.utils.okhttp3.Request request = new com.wellemex.utils.okhttp3.Request.Builder()
					.a("Connection", "close").b(url).build();
			DebugLog.debugLog("OkHttpClientManager", "request start --------");
			com.wellemex.utils.okhttp3.Response response = client.newCall(request).execute();

			File file = new File(savePath);
			if (file.exists()) {
				file.delete();
			}
			DebugLog.debugLog("OkHttpClientManager",
					"get response ready to save to file");
			response.c().q().a(com.wellemex.utils.okio.Okio.a(file));
			DebugLog.debugLog("OkHttpClientManager", "all save");
			if (!response.r()) {
				DebugLog.debugLog("OkHttpClientManager", "download error " + response);
				return false;
			}
			return true;
		} catch (Exception e) {
			DebugLog.debugLog("OkHttpClientManager",
					"download error " + e.getMessage());
		}
		return false;
	}
}
