/*
 * Serializable holder for the app's voice and UI settings, filled from the shared preferences file
 * named by getSharedPrefsFileName. loadSettingInfoCache builds a fresh instance on each call,
 * reading one key per field and falling back to defaults that match the field initializers, except
 * the speech engine, whose fallback comes from SpeechEngineUtil. Four flags are public fields with
 * no accessors; the loader also assigns disableUpdateCheck and enableVolumeTrigger directly, since
 * they have getters but no setters. specialInit only records a one-time init flag in the same
 * file.
 */
package com.sellator.quavador.superuser;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.AppConfig;
import app.device.SpeechEngineUtil;

import java.io.Serializable;
import java.util.RandomAccess;

import app.language.LanguageMap;

public class SettingInfo implements Cloneable, Serializable,
		RandomAccess {
	/**
	 * Fixed serial version; changing it makes previously serialized instances fail to deserialize
	 * with an InvalidClassException.
	 */
	public static final long serialVersionUID = 20190807L;

	/**
	 * The package name is fixed rather than read from the context, so every process reads the same
	 * "com.sellator.quavador.setting" file.
	 */
	public static String getSharedPrefsFileName() {
		String app_package = "com.sellator.quavador";
		return app_package + ".setting";
	}

	public static SettingInfo loadSettingInfoCache(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				getSharedPrefsFileName(), Context.MODE_MULTI_PROCESS);
		SettingInfo settingInfo = new SettingInfo();
		settingInfo.setMuteRecording(prefs.getBoolean("muteRecording",
				AppConfig.muteRecordingDefault));
		settingInfo.setDisableKeyevent(prefs.getBoolean("disableKeyevent",
				false));
		settingInfo.setDisableDownloadApp(prefs.getBoolean(
				"disableDownloadApp", false));
		// These keys have no setter, so the loader writes the fields directly; a missing key
		// yields false, the same as the initializer.
		settingInfo.asrAnimationTop = prefs.getBoolean("asrAnimationTop", false);
		settingInfo.enableGoogleRc = prefs.getBoolean("enableGoogleRc", false);
		settingInfo.disableImsContinuous = prefs.getBoolean("disableImsContinuous", false);
		settingInfo.enableImsFitNaviBar = prefs.getBoolean("enableImsFitNaviBar", false);
		settingInfo.disableUpdateCheck = prefs.getBoolean("disableUpdateCheck",
				false);
		settingInfo.setEnableSmartSpeaker(prefs.getBoolean(
				"enableSmartSpeaker", false));
		settingInfo.enableVolumeTrigger = prefs.getBoolean(
				"enableVolumeTrigger", false);

		// The stored key is "isWakeUpMode", not the setter's name; renaming it would send saved
		// values back to false.
		settingInfo.setWakeUpMode(prefs.getBoolean("isWakeUpMode", false));
		settingInfo.setEnableUdpSpeaker(prefs.getBoolean("enableUdpSpeaker",
				false));
		settingInfo.setEnableFloatBall(prefs.getBoolean("enableFloatBall",
				false));
		settingInfo.setEnableDebugMode(prefs.getBoolean("enableDebugMode",
				false));
		settingInfo.setEnableLogsMode(prefs.getBoolean("enableLogsMode", false));
		settingInfo.setEnableHotKey(prefs.getBoolean("enableHotKey", false));
		settingInfo.setEnableSilentInstall(prefs.getBoolean(
				"enableSilentInstall", false));
		settingInfo.setDisableAsrPrompt(prefs.getBoolean("disableAsrPrompt",
				false));

		// A missing key gives LanguageMap.unknownCode, the same value the field starts with.
		settingInfo.setRecLanguageId(prefs.getInt("recLanguageId",
				LanguageMap.unknownCode));

		// SpeechEngineUtil.getSpeechEngine is evaluated on every load because Java evaluates
		// arguments eagerly, but its result is used only when no speechEngine key is stored.
		settingInfo.setSpeechEngine(prefs.getInt("speechEngine",
				SpeechEngineUtil.getSpeechEngine(context)));
		settingInfo.setSpeakerName(prefs.getString("speakerName", "Ella"));

		return settingInfo;
	}

	public static void specialInit(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				getSharedPrefsFileName(), Context.MODE_MULTI_PROCESS);
		// Only the first call finds the flag unset and writes it; commit writes synchronously and
		// returns whether it succeeded, a result ignored here.
		boolean isInited = prefs.getBoolean("init", false);
		if (!isInited) {
			prefs.edit().putBoolean("init", true).commit();
		}
	}

	/**
	 * All fields get their declared defaults before this empty body runs, even those declared
	 * further down the class.
	 */
	public SettingInfo() {
	}

	private boolean isWakeUpMode = false;
	private int recLanguageId = LanguageMap.unknownCode;
	private String speakerName = "Ella";

	public boolean getDisableAsrPrompt() {
		return disableAsrPrompt;
	}

	public boolean getDisableDownloadApp() {
		return disableDownloadApp;
	}

	public boolean getDisableKeyevent() {
		return disableKeyevent;
	}

	public boolean getDisableUpdateCheck() {
		return disableUpdateCheck;
	}

	public boolean getEnableDebugMode() {
		return enableDebugMode;
	}

	public boolean getEnableFloatBall() {
		return enableFloatBall;
	}

	public boolean getEnableHotKey() {
		return enableHotKey;
	}

	public boolean getEnableLogsMode() {
		return enableLogsMode;
	}

	public boolean getEnableSilentInstall() {
		return enableSilentInstall;
	}

	public boolean getEnableSmartSpeaker() {
		return enableSmartSpeaker;
	}

	public boolean getEnableUdpSpeaker() {
		return enableUdpSpeaker;
	}

	public boolean getEnableVolumeTrigger() {
		return enableVolumeTrigger;
	}

	public boolean getMuteRecording() {
		return muteRecording;
	}

	public int getRecLanguageId() {
		return recLanguageId;
	}

	public String getSpeakerName() {
		return speakerName;
	}

	public int getSpeechEngine() {
		return speechEngine;
	}

	public boolean getWakeUpMode() {
		return isWakeUpMode;
	}

	public void setDisableAsrPrompt(boolean disableAsrPrompt) {
		this.disableAsrPrompt = disableAsrPrompt;
	}

	public void setDisableDownloadApp(boolean disableDownloadApp) {
		this.disableDownloadApp = disableDownloadApp;
	}

	public void setDisableKeyevent(boolean disableKeyevent) {
		this.disableKeyevent = disableKeyevent;
	}

	public void setEnableDebugMode(boolean enableDebugMode) {
		this.enableDebugMode = enableDebugMode;
	}

	public void setEnableFloatBall(boolean enableFloatBall) {
		this.enableFloatBall = enableFloatBall;
	}

	public void setEnableHotKey(boolean enableHotKey) {
		this.enableHotKey = enableHotKey;
	}

	public void setEnableLogsMode(boolean enableLogsMode) {
		this.enableLogsMode = enableLogsMode;
	}

	public void setEnableSilentInstall(boolean enableSilentInstall) {
		this.enableSilentInstall = enableSilentInstall;
	}

	public void setEnableSmartSpeaker(boolean enableSmartSpeaker) {
		this.enableSmartSpeaker = enableSmartSpeaker;
	}

	public void setEnableUdpSpeaker(boolean enableUdpSpeaker) {
		this.enableUdpSpeaker = enableUdpSpeaker;
	}

	public void setMuteRecording(boolean muteRecording) {
		this.muteRecording = muteRecording;
	}

	public void setRecLanguageId(int recLanguageId) {
		this.recLanguageId = recLanguageId;
	}

	public void setSpeakerName(String speakerName) {
		this.speakerName = speakerName;
	}

	public void setSpeechEngine(int speechEngine) {
		this.speechEngine = speechEngine;
	}

	public void setWakeUpMode(boolean isWakeUpMode) {
		this.isWakeUpMode = isWakeUpMode;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("setting ");
		str.append("[wakeup=");
		str.append(isWakeUpMode);
		str.append(", language=");
		str.append(recLanguageId);
		str.append(", speaker=");
		str.append(speakerName);
		str.append(", liveApp=");
		str.append(", videoApp=");
		str.append(", musicApp=");
		str.append(", ktvApp=");
		str.append(", enableSmartSpeaker=");
		str.append(enableSmartSpeaker);
		str.append(", disableDownloadApp=");
		str.append(disableDownloadApp);
		str.append(", muteRecording=");
		str.append(muteRecording);
		return str.toString();
	}

	/**
	 * These defaults are what a new SettingInfo holds before loading; the loader passes matching
	 * fallbacks for missing keys, except speechEngine, which starts at 0 here but falls back to
	 * SpeechEngineUtil when loaded.
	 */
	private boolean disableDownloadApp = false;
	public boolean asrAnimationTop = false;
	public boolean enableGoogleRc = false;
	public boolean disableImsContinuous = false;
	public boolean enableImsFitNaviBar = false;

	private boolean disableUpdateCheck = false;
	private boolean enableSmartSpeaker = false;
	private boolean enableVolumeTrigger = false;
	private boolean enableSilentInstall = false;

	private int speechEngine = 0;
	/**
	 * No initializer, so these start as false like the flags around them.
	 */
	private boolean disableAsrPrompt;
	private boolean enableUdpSpeaker;

	/**
	 * Shares AppConfig.muteRecordingDefault with the loader's fallback, so a new and a freshly
	 * loaded instance agree when the key is absent.
	 */
	private boolean muteRecording = AppConfig.muteRecordingDefault;
	private boolean enableFloatBall = false;
	private boolean enableDebugMode = false;
	private boolean enableLogsMode = false;
	private boolean enableHotKey = false;
	private boolean disableKeyevent = false;

}
