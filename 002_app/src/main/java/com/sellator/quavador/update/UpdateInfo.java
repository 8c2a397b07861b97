/*
 * Holds the metadata of one available update, and every text field starts as an empty string
 * rather than null. The two boolean flags are parsed from text by their setters, which lean in
 * opposite directions: force update turns on only for an explicit true, while valid download stays
 * on unless the text is an explicit false.
 */
package com.sellator.quavador.update;

import android.text.TextUtils;

public class UpdateInfo {

    public String name = "";
    public String version = "";
    public String targetVersion = "";
    public String versionName = "";
    public String description = "";
    public String url = "";
    public String md5 = "";
    public String minAiVersion = "";
    public String imageUrl = "";
    public boolean forceUpdate = false;
    public boolean validDownload = true;

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getMinAiVersion() {
        return minAiVersion;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean getValidDownload() {
        return validDownload;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setForceUpdate(String str) {
        // The match ignores case, so "TRUE" or "True" sets the flag, while null, empty or other
        // text such as "yes" clears it.
        if (!TextUtils.isEmpty(str) && str.toLowerCase().equals("true")) {
            forceUpdate = true;
        } else {
            forceUpdate = false;
        }
    }

    public void setValidDownload(String str) {
        // Only a case-insensitive "false" clears the flag, and null or unrecognised text keeps the
        // download valid.
        if (!TextUtils.isEmpty(str) && str.toLowerCase().equals("false")) {
            validDownload = false;
        } else {
            validDownload = true;
        }
    }


}
