/*
 * One ad entry passed to ADEventListener.onAdLoaded, with a local file path, request id, time and
 * type, all kept as strings.
 */
package com.wellemex.data;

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

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    /**
     * The only setter for reqid, despite its spelling; getReqid returns what it stores.
     */
    public void setQeqid(String reqid) {
        this.reqid = reqid;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
