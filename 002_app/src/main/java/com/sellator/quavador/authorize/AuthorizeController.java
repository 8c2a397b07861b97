/*
 * Keeps the device's license state as a process-wide singleton. That state is a stored
 * authorization flag, a LicenseInfo whose features bitmask gates functions, and a few override
 * flags. Construction fetches the customer ID through CustomerController and reloads the stored
 * flag, then strips feature bits for certain customer and channel IDs, so those steps must run in
 * that order. checkAuthorize folds the flags and the license level into one yes/no answer, and
 * checkFeatures tests bits of the mask. The setters and valid/invalidSpecialFeature change the
 * state later, in memory only.
 */
package com.sellator.quavador.authorize;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.authorize.AuthorizeInfo;
import app.authorize.LicenseInfo;

import app.device.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class AuthorizeController extends AuthorizeControllerBase {
    public static final int AUTH_STATUS_FAILED = 3;
    public static final int AUTH_STATUS_INIT = 1;
    public static final int AUTH_STATUS_SUCCESS = 2;
    public static final int AUTH_STATUS_UNKNOWN = 0;
    private static final String TAG = "AuthorizeController";
    private static AuthorizeController instance;
    private ArrayList cachedList;
    private String channelId;
    private String customerId;
    private Context context;
    private ArrayList historyList;
    private boolean netError = true;
    private String authorizeUrl = "http://api.example/device/authorize";
    private String cacheDirPath;
    /**
     * Stays AUTH_STATUS_UNKNOWN until setAuthorizeResult moves it to SUCCESS or FAILED; nothing in
     * this class ever sets AUTH_STATUS_INIT.
     */
    private int authorizeStatus;
    private boolean authorizeResult;
    private boolean thirdAuthorize;
    private boolean forceForbidden;
    private boolean keyListUpdated;
    private LicenseInfo modelInfo;
    private final String keyListFileName = "keylist.json";

    private AuthorizeController(Context context) {
        MyLog.d(TAG, "create instance");
        this.context = context;
        authorizeResult = false;
        thirdAuthorize = true;
        forceForbidden = false;
        keyListUpdated = false;
        authorizeStatus = AUTH_STATUS_UNKNOWN;
        customerId = null;
        channelId = null;
        cachedList = new ArrayList();
        historyList = new ArrayList();
        modelInfo = new LicenseInfo();
        channelId = BaseUtils.getChannelID(this.context);
        cacheDirPath = context.getCacheDir().getAbsolutePath() + File.separator;
        // updateAuthorizeStatus must come first because it fills customerId, which
        // applyChannelFeatures reads; with customerId still null only the channel rule at the end
        // could apply.
        updateAuthorizeStatus();
        applyChannelFeatures();
    }

    /**
     * Returns the persisted authorizeResult flag from the authorize preferences file, false when
     * the key is missing; nothing in this class writes that key.
     */
    private boolean loadAuthorizeResult() {
        boolean loadedResult = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName())
                .load(context, "authorizeResult", false);
        if (!loadedResult) {
            MyLog.d(TAG, "load authorize, false");
            return false;
        }
        return true;
    }

    // Removes feature bits that particular customers or channels are not allowed to use.
    private boolean applyChannelFeatures() {
        if (!TextUtils.isEmpty(customerId)) {
            if ("080068".equals(customerId) || "080093".equals(customerId)
                    || "080111".equals(customerId)
                    || "080226".equals(customerId)
                    || "080267".equals(customerId)
                    || "080252".equals(customerId)
                    || "080255".equals(customerId)) {
                // Each mask is a negative constant of the form ~x, so the AND clears the bits of x
                // and keeps every other feature bit: features 0b1111 ANDed with ~0b0100 gives
                // 0b1011.
                modelInfo.features &= -33554433L;
            }
            if ("080207".equals(customerId)
                    || "080276".equals(customerId)) {
                modelInfo.features &= -513L;
            }
            if ("080265".equals(customerId)) {
                LicenseInfo licenseInfo = modelInfo;
                licenseInfo.features = licenseInfo.features & -513L;
                LicenseInfo licenseInfo2 = modelInfo;
                licenseInfo2.features = (licenseInfo2.features & -8705) & -8705;
            }
            // Nested inside the customerId check, so thirdAuthorize is reloaded from preferences
            // (default false) only once a customer ID was found; otherwise it keeps its
            // constructor value true.
            if ("080193".equals(channelId)) {
                thirdAuthorize = new SharedPrefsCtl(
                        AuthorizeInfo.getSharedPrefsFileName())
                        .load(context, "thirdAuthorize", false);
            }
        }
        // Applies even when no customer ID was found, since it depends only on the channel ID.
        if (!TextUtils.isEmpty(channelId) && channelId.equals(AppConfig.limitedChannelId)) {
            modelInfo.features &= -94721L;
        }
        return true;
    }

    /**
     * Creates the singleton under the class lock; only the Context from the first call is kept.
     * That first call also runs the customer lookup, which can block while the service binds.
     */
    public static AuthorizeController getInstance(Context context) {
        synchronized (AuthorizeController.class) {
            if (instance == null) {
                instance = new AuthorizeController(context);
            }
        }
        return instance;
    }

    /**
     * The first matching check decides: thirdAuthorize false denies; no stored authorization with
     * forceForbidden denies; level zero or below denies; no stored authorization with an
     * authorize-tool request denies unless netError is set. Example: authorizeResult false, level
     * 1, tool request true and netError at its initial true gives true, and after
     * setNetError(false) the same state gives false.
     */
    public boolean checkAuthorize() {
        if (!thirdAuthorize) {
            return false;
        }
        if (!authorizeResult && forceForbidden) {
            return false;
        }

        if (modelInfo.level <= 0) {
            return false;
        }
        if (!authorizeResult && BaseUtils.getAuthorizeToolRequest(context)) {
            MyLog.d(TAG, "authorize failed, force forbidden");
            if (netError) {
                MyLog.d(TAG, "net error, ignore authorize");
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean checkFeatures(long featureVal) {
        // Any shared bit makes the AND non-zero, but the test is > 0, so a match whose only shared
        // bit is bit 63 comes out negative and returns false. Mask 0b0110 with featureVal 0b0100
        // gives 4, so true.
        long tmp = modelInfo.features;
        if ((featureVal & tmp) > 0) {
            return true;
        }
        return false;
    }

    public int getAuthorizeStatus() {
        return authorizeStatus;
    }

    public LicenseInfo getModelInfo() {
        return modelInfo;
    }

    /**
     * feat ^ -1L equals ~feat, so this clears exactly the bits in feat: 0b1011 with feat 0b0010
     * becomes 0b1001.
     */
    public void invalidSpecialFeature(long feat) {
        modelInfo.features &= feat ^ -1L;
    }

    /**
     * The stored preference is not written here, so a later updateAuthorizeStatus reloads the
     * saved value over this one.
     */
    public void setAuthorizeResult(boolean success) {
        authorizeResult = success;
        if (!authorizeResult) {
            authorizeStatus = AUTH_STATUS_FAILED;
        } else {
            authorizeStatus = AUTH_STATUS_SUCCESS;
        }
    }

    public void setNetError(boolean err) {
        MyLog.e(TAG, "net error," + err);
        netError = err;
    }

    public void setThirdAuthorize(boolean authorized) {
        thirdAuthorize = authorized;
    }

    /**
     * Posts a form body and, on HTTP 200, joins the response lines without line breaks into one
     * JSON string. The result is true when status is "success" and a valid key exists, whatever
     * valid and category hold. A missing status or valid key makes getString throw, which the
     * catch turns into false, as do a non-200 reply, an empty body or an I/O error.
     */
    public boolean updateAccessKeyFromAI() {
        String urlPath = authorizeUrl;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(urlPath);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection
                    .setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
            OutputStream outputStream = httpURLConnection.getOutputStream();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("schema=" );
            new PrintStream(outputStream).print(stringBuilder.toString());
            if (httpURLConnection.getResponseCode() == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "utf-8"));
                String str = "";
                while (true) {
                    String tempStr = bufferedReader.readLine();
                    if (tempStr == null) {
                        break;
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(str);
                        sb.append(tempStr);
                        str = sb.toString();
                    }
                }
                if (!TextUtils.isEmpty(str)) {
                    JSONObject jSONObject = new JSONObject(str);
                    String status = jSONObject.getString("status");
                    if (!TextUtils.isEmpty(status)
                            && "success".equals(status)) {
                        String valid = jSONObject.getString("valid");
                        if (!TextUtils.isEmpty(valid)
                                && "true".equals(valid)) {
                            TextUtils.isEmpty(jSONObject.getString("category"));
                        }
                        return true;
                    }
                }
                bufferedReader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        return false;
    }

    /**
     * Can block inside CustomerController while the service binds; it always returns true and does
     * not reapply the channel feature masks.
     */
    public synchronized boolean updateAuthorizeStatus() {
        customerId = CustomerController.getInstance(context).getCustomerId();

        authorizeResult = loadAuthorizeResult();
        return true;
    }

    /**
     * Sets the bits of feat, the reverse of invalidSpecialFeature; bits already set stay set.
     */
    public void validSpecialFeature(long feat) {
        modelInfo.features |= feat;
    }
}
