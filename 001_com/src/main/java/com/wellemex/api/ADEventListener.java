/*
 * Callback for ad requests that either receives the loaded ad entries or signals failure.
 */
package com.wellemex.api;

import com.wellemex.data.LSAPADData;

import java.util.ArrayList;

public interface ADEventListener {
    public     void onAdLoaded(ArrayList<LSAPADData> result);
    public     void onAdFailed();
}
