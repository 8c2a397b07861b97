/*
 * Plain holder for the result of one HTTP exchange: an integer result code, the response text and
 * an error message. Until they are set, the strings are null and the code is 0.
 */
package com.wellemex.data;

public class HttpResponseData {
    private String errmsg;
    private int rescode;
    private String response;

    public String getErrmsg() {
        return this.errmsg;
    }

    public int getRescode() {
        return this.rescode;
    }

    public String getResponse() {
        return this.response;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setRescode(int rescode) {
        this.rescode = rescode;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
