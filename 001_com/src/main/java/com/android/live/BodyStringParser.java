/*
 * Parses a response by returning response.c().r(); the id argument goes unused.
 */
package com.android.live;

import com.wellemex.utils.okhttp3.y;

public abstract class BodyStringParser extends AdDownloadListener {
    @Override
    public String parseResponse(y response, int id) {
        return response.c().r();
    }
}
