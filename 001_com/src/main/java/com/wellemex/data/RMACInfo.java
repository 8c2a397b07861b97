/*
 * Response holder with a text ret code, a retInfo message and a list of strings as its result. The
 * list stays null until setResult is called.
 */
package com.wellemex.data;

import java.util.List;

public class RMACInfo {
    private List<String> result;
    private String ret;
    private String retInfo;

    public List<String> getResult() {
        return this.result;
    }

    public String getRet() {
        return this.ret;
    }

    public String getRetInfo() {
        return this.retInfo;
    }

    public void setResult(List<String> list) {
        this.result = list;
    }

    public void setRet(String str) {
        this.ret = str;
    }

    public void setRetInfo(String str) {
        this.retInfo = str;
    }
}
