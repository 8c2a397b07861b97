package com.android.live;

import android.util.Base64;

public abstract class Base64Utils {
	public static String encodeBase64(String content) {
		return Base64.encodeToString(content.getBytes(),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
