/*
 * Builds a request from a NetworkRequest and starts it through the shared RequestManager default
 * instance. newCall asks the request factory for the request object and stores it. It then creates
 * the call from the default manager's client, or from a client rebuilt with custom millisecond
 * timeouts when any timeout field is positive. The call and request fields are shared state that
 * newCall fills in and the getters expose afterwards.
 */
package com.android.live;

import java.util.concurrent.TimeUnit;

import com.wellemex.utils.okhttp3.e;
import com.wellemex.utils.okhttp3.u;
import com.wellemex.utils.okhttp3.w;

public class HttpCallManager {
    private e call;
    private NetworkRequest requestFactory;
    private long readTimeout;
    private w request;
    private u client;
    private long connectTimeout;
    private long writeTimeout;

    public HttpCallManager(NetworkRequest networkRequest) {
        requestFactory = networkRequest;
    }

    public e getCall() {
        return call;
    }

    public NetworkRequest getRequestFactory() {
        return requestFactory;
    }

    public w getRequest() {
        return request;
    }

    private w buildRequest(AdDownloadListener adDownloadListener) {
        return requestFactory.execute(adDownloadListener);
    }

    public e newCall(AdDownloadListener adDownloadListener) {
        request = buildRequest(adDownloadListener);
        if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0) {
            // any custom timeout needs its own client; unset ones default to 10 s
            if (connectTimeout <= 0) {
                connectTimeout = 10000;
            }
            if (readTimeout <= 0) {
                readTimeout = 10000;
            }
            if (writeTimeout <= 0) {
                writeTimeout = 10000;
            }
            u.b newBuilder = RequestManager.getDefaultInstance().getHttpClient().r();
            client = newBuilder.b(connectTimeout, TimeUnit.MILLISECONDS)
                    .c(readTimeout, TimeUnit.MILLISECONDS)
                    .a(writeTimeout, TimeUnit.MILLISECONDS)
                    .a();
            call = client.a(request);
        } else {
            call = RequestManager.getDefaultInstance().getHttpClient().a(request);
        }
        return call;
    }

    /**
     * The order matters here. newCall must set request before onHeaders receives it along with the
     * factory's mode, and RequestManager.execute receives this manager only after call has been
     * created.
     */
    public void startRequest(AdDownloadListener adDownloadListener) {
        newCall(adDownloadListener);
        if (adDownloadListener != null) {
            adDownloadListener.onHeaders(request, getRequestFactory().getMode());
        }
        RequestManager.getDefaultInstance().execute(this, adDownloadListener);
    }
}
