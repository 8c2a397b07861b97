package com.sellator.quavador.superuser;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one shared preferences file, named at construction. MODE_MULTI_PROCESS, as
 * SettingInfo and AuthorizeInfo open the same files, so a value saved by another process is seen.
 * Each load returns the given default when the key is missing.
 */
public class SharedPrefsCtl {
	private final String fileName;

	public SharedPrefsCtl(String fileName) {
		this.fileName = fileName;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
	}

	public boolean contains(Context context, String key) {
		return prefs(context).contains(key);
	}

	public boolean load(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public int load(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public long load(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public String load(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public void save(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public void save(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public void save(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public void save(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}
}
