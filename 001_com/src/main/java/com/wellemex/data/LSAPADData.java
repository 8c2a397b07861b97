package com.wellemex.data;

/**
 * One loaded ad handed to ADEventListener.onAdLoaded. time is kept as a string.
 */
public class LSAPADData {
    private String localFile;
    private String reqid;
    private String time;
    private String type;

    public String getLocalFile() {
        return localFile;
    }

    public String getReqid() {
        return reqid;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public void setLocalFile(String fn) {
        localFile = fn;
    }

    /**
     * The only setter for reqid despite its name.
     */
    public void setQeqid(String fn) {
        reqid = fn;
    }

    public void setTime(String ti) {
        time = ti;
    }

    public void setType(String ty) {
        type = ty;
    }
}
