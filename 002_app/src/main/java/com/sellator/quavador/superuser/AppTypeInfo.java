package com.sellator.quavador.superuser;

/**
 * Default app per category, read back when the "defaultPackage*" setting is missing. Empty means
 * "unspecified" (the settings spinner's position 0): the category then falls back to its suggested
 * or first installed app.
 */
public class AppTypeInfo {
	public static final String DEFAULT_PACKAGE_LIVE = "";
	public static final String DEFAULT_PACKAGE_VIDEO = "";
	public static final String DEFAULT_PACKAGE_MUSIC = "";
	public static final String DEFAULT_PACKAGE_KTV = "";
	public static final String DEFAULT_PACKAGE_STORY = "";
	public static final String DEFAULT_PACKAGE_EDUCATION = "";
}
