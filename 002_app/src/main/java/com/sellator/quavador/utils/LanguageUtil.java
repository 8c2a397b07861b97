/*
 * Looks up a string resource as it reads in a chosen locale instead of the device's current one.
 * Each public lookup builds a Locale and passes it to getResourcesForLocale. That method fetches
 * the app's Resources through PackageManager and rewrites their configuration with applyLocale
 * before getString runs. Every failure path returns ERROR_LABEL instead of throwing, so callers
 * get an empty label rather than an exception.
 */
package com.sellator.quavador.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil {

    public static final String TAG = "LanguageUtil";

    public static final String ERROR_LABEL = "";

    private static Resources getResourcesForLocale(PackageManager pm, String packageName, Locale locale) {
        Resources localeResources = null;
        // A missing package is swallowed here and yields null, which getStringByLocale turns into
        // ERROR_LABEL.
        try {
            localeResources = pm.getResourcesForApplication(packageName);
            applyLocale(localeResources, locale);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return localeResources;
    }

    private static void applyLocale(Resources resources, Locale locale) {
        // This changes the Configuration held by these Resources and pushes it back with
        // updateConfiguration, and the null metrics argument leaves display metrics as they were.
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, null);
    }

    public static String getStringByLocale(Context context, int resId, String language) {
        // Expects language and country joined by one underscore, so "zh_HK" gives "zh" and "HK",
        // while "en" (one part) or "zh_Hant_HK" (three parts) returns ERROR_LABEL.
        String[] strs = language.split("_");
        if (strs != null && strs.length == 2) {
            return getStringByLocale(context, resId, strs[0], strs[1]);
        }

        return ERROR_LABEL;
    }


    public static String getStringToEnglish(Context context, int resId) {
        return getStringByLocale(context, resId, "en", "US");
    }

    public static String getStringToMalay(Context context, int resId) {
        return getStringByLocale(context, resId, "ms", "MY");
    }

    public static String getStringToSimplifiedChinese(Context context, int resId) {
        return getStringByLocale(context, resId, "zh", "CN");
    }

    public static String getStringToTraditionalChinese(Context context, int resId) {
        return getStringByLocale(context, resId, "zh", "HK");
    }

    public static String getStringToVietnamese(Context context, int resId) {
        return getStringByLocale(context, resId, "vi", "VN");
    }

    public static String getStringByLocale(Context context, int resId, String language, String country) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        String packageName = context.getPackageName();
        Resources resources = getResourcesForLocale(pm, packageName, new Locale(language, country));
        if (resources == null) {
            return ERROR_LABEL;
        }

        // getString throws for an unknown resId, and that is logged and turned into ERROR_LABEL.
        try {
            return resources.getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ERROR_LABEL;
    }

}
