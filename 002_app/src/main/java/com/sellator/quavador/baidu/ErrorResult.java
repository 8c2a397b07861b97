package com.sellator.quavador.baidu;

import org.json.JSONObject;

/**
 * The params of a Baidu "wp.error" event: {"error": code, "sub_error": command, "desc": text}.
 */
public class ErrorResult {
    private boolean valid;
    private int errorCode;
    private int command;

    public static ErrorResult parse(String params) {
        ErrorResult result = new ErrorResult();
        try {
            JSONObject json = new JSONObject(params);
            result.errorCode = json.getInt("error");
            result.command = json.optInt("sub_error", 0);
            result.valid = true;
        } catch (Exception e) {
            result.valid = false;
        }
        return result;
    }

    public boolean isValid() {
        return valid;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCommand() {
        return command;
    }
}
