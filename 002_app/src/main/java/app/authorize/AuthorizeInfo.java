/*
 * Holds one device's activation record (result flags, user, device and network identifiers) and
 * copies it to and from a shared-preferences file named by getSharedPrefsFileName. Callers fill
 * the fields through setters and then call saveAuthorizeInfo, or call loadAuthorizeInfo to
 * overwrite every field from the stored values. AuthorizeUpdateTask.isAuthorized reads the same
 * file and the "authorizeResult" key directly, so the key names here must stay in step with it.
 */
package app.authorize;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.RandomAccess;

public class AuthorizeInfo implements Cloneable, Serializable, RandomAccess {
    private boolean authorizeResult;
    private boolean restrict;
    private boolean prompt;
    private String authorizeType;
    private String activateDate;
    private String userId;
    private String deviceId;
    private String deviceModel;
    private String mac;
    private String netIp;

    /**
     * Every string starts as empty rather than null, so getters return "" until a setter or
     * loadAuthorizeInfo runs.
     */
    public AuthorizeInfo() {
        authorizeResult = false;
        restrict = false;
        prompt = false;
        authorizeType = "";
        activateDate = "";
        userId = "";
        deviceId = "";
        deviceModel = "";
        mac = "";
        netIp = "";
    }

    /**
     * saveAuthorizeInfo, loadAuthorizeInfo and AuthorizeUpdateTask.isAuthorized all take the file
     * name from here, so they always refer to the same preferences file.
     */
    public static String getSharedPrefsFileName() {
        return "com.sellator.authorize";
    }

    public String getActivateDate() {
        return activateDate;
    }

    public boolean getAuthorizeResult() {
        return authorizeResult;
    }

    public String getAuthorizeType() {
        return authorizeType;
    }

    public String getDeviceID() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public boolean getIsPrompt() {
        return prompt;
    }

    public boolean getIsRestrict() {
        return restrict;
    }

    public String getMac() {
        return mac;
    }

    public String getNetIP() {
        return netIp;
    }

    public String getUserID() {
        return userId;
    }

    /**
     * Replaces every field with its stored value. A key that was never saved yields false for the
     * flags and null, not "", for the strings, so getters may return null after loading. An
     * exception is printed and leaves in place the fields assigned before it.
     */
    public void loadAuthorizeInfo(Context context) {
        try {
            // MODE_MULTI_PROCESS asks the platform to reload the file, so values written by
            // another process are seen.
            SharedPreferences pref = context.getSharedPreferences(getSharedPrefsFileName(), Context.MODE_MULTI_PROCESS);
            pref.edit();
            authorizeResult = pref.getBoolean("authorizeResult", false);
            restrict = pref.getBoolean("restrict", false);
            prompt = pref.getBoolean("prompt", false);
            authorizeType = pref.getString("authorizeType", null);
            activateDate = pref.getString("activateDate", null);
            userId = pref.getString("userId", null);
            deviceId = pref.getString("deviceId", null);
            deviceModel = pref.getString("deviceModel", null);
            mac = pref.getString("mac", null);
            netIp = pref.getString("netIp", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all ten fields under the same keys that loadAuthorizeInfo reads. Each put is
     * committed at once, so a failure part-way leaves the earlier keys written and the later ones
     * unchanged.
     */
    public void saveAuthorizeInfo(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(getSharedPrefsFileName(), Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("authorizeResult", getAuthorizeResult()).commit();
            editor.putBoolean("restrict", getIsRestrict()).commit();
            editor.putBoolean("prompt", getIsPrompt()).commit();
            editor.putString("authorizeType", getAuthorizeType()).commit();
            editor.putString("activateDate", getActivateDate()).commit();
            editor.putString("userId", getUserID()).commit();
            editor.putString("deviceId", getDeviceID()).commit();
            editor.putString("deviceModel", getDeviceModel()).commit();
            editor.putString("mac", getMac()).commit();
            editor.putString("netIp", getNetIP()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActivateDate(String date) {
        activateDate = date;
    }

    public void setAuthorizeResult(boolean result) {
        authorizeResult = result;
    }

    public void setAuthorizeType(String type) {
        authorizeType = type;
    }

    public void setDeviceID(String id) {
        deviceId = id;
    }

    public void setDeviceModel(String model) {
        deviceModel = model;
    }

    public void setIsPrompt(boolean isPrompt) {
        prompt = isPrompt;
    }

    public void setIsRestrict(boolean isRestrict) {
        restrict = isRestrict;
    }

    public void setMac(String str) {
        mac = str;
    }

    public void setNetIP(String str) {
        netIp = str;
    }

    public void setUserID(String id) {
        userId = id;
    }
}
