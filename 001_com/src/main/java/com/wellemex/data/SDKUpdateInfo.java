/*
 * Response holder for an update check, holding an integer ret code, a retInfo message, a release
 * version string and an update URL. Unlike the other response holders here, ret is an int, so an
 * unset value reads as 0 rather than null.
 */
package com.wellemex.data;

public class SDKUpdateInfo {
    private String releaseVersion;
    private int ret;
    private String retInfo;
    private String updateurl;

    public String getReleaseVersion() {
        return this.releaseVersion;
    }

    public int getRet() {
        return this.ret;
    }

    public String getRetInfo() {
        return this.retInfo;
    }

    public String getUpdateurl() {
        return this.updateurl;
    }

    public void setReleaseVersion(String str) {
        this.releaseVersion = str;
    }

    public void setRet(int i) {
        this.ret = i;
    }

    public void setRetInfo(String str) {
        this.retInfo = str;
    }

    public void setUpdateurl(String str) {
        this.updateurl = str;
    }
}
