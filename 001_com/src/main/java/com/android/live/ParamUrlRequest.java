/*
 * Builds an HTTP call from the inherited builder fields. When headers is non-null, its entries are
 * first appended to the url as query parameters. An ApiRequest is then built from the url, body,
 * headers, params and flags.
 */
package com.android.live;

import android.net.Uri;

import java.util.Map;

public class ParamUrlRequest extends ParamBuilder {

    public HttpCallManager buildRequest() {
        if (headers != null) {
            url = appendQueryParams(url, headers);
        }

        ApiRequest request = new ApiRequest(url, body, headers, params, flags);
        HttpCallManager call = request.build();
        return call;
    }

    protected String appendQueryParams(String url, Map<String, String> queryParams) {
        // A null url, a null map or an empty map leaves the url unchanged.
        if (url == null || queryParams == null || queryParams.isEmpty()) return url;

        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String key : queryParams.keySet()) {
            String value = queryParams.get(key);
            // Uri.Builder percent-encodes keys and values, so a url ending in "?a=1" with entry b
            // to "x y" gains "&b=x%20y".
            builder.appendQueryParameter(key, value);
        }

        Uri uri = builder.build();
        return uri.toString();
    }
}
