package com.sellator.quavador.analyze.live.utils;

/**
 * One general live app of the live configuration ("applist" entry): the app, and the channel data
 * file its controller downloads from dataUrl when dataVersion is newer than the one it holds.
 * Lives in the app, because the live plug-ins take it from their parent class loader.
 */
public class LiveDataInfo {
	public String packageName;
	public String appName;
	public String dataFile;
	public long dataVersion;
	public String dataUrl;
	public String description;

	public LiveDataInfo() {
	}
}
