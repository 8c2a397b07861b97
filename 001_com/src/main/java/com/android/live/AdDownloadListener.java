/*
 * Abstract download callback: subclasses must parse the response, report failures and report
 * success, each call tagged with an int id, while the progress, status and header hooks default to
 * doing nothing.
 */
package com.android.live;

import java.io.IOException;

public abstract class AdDownloadListener {

    public abstract Object parseResponse(com.wellemex.utils.okhttp3.y response, int id) throws IOException;

    public abstract void onFailure(com.wellemex.utils.okhttp3.e call, Exception e, int id);

    public abstract void onSuccess(Object response, int id);

    public void onProgress(float progress, long total, int id) {
    }

    /**
     * Returns exactly what r() on the response returns.
     */
    public boolean shouldRetry(com.wellemex.utils.okhttp3.y response, int id) {
        if (response.r()) {
            return true;
        }

        return false;
    }

    public void onStatus(int status) {

    }

    public void onHeaders(com.wellemex.utils.okhttp3.w headers, int id) {

    }
}
