/*
 * Implements AdBase. notifyAd does nothing, while notifyAdWithListener forwards position id, type
 * and listener to AdRequester.requestAd; the Context is ignored.
 */
package com.android.live;

import android.content.Context;

import com.wellemex.api.ADEventListener;

public class WebAdServerImpl implements AdBase {
    private String logTag = "WebADServerImpl";

    public WebAdServerImpl(Context context) { }

    @Override
    public void notifyAd(String posId, int type) { }

    @Override
    public void notifyAdWithListener(String posId, int type, ADEventListener listener) {
        AdRequester.requestAd(posId, type, listener);
    }
}
