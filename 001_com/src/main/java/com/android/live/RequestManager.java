package com.android.live;

import com.wellemex.utils.okhttp3.Call;
import com.wellemex.utils.okhttp3.Callback;
import com.wellemex.utils.okhttp3.OkHttpClient;
import com.wellemex.utils.okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.Executor;

public class RequestManager {

    private volatile static RequestManager instance;
    private OkHttpClient httpClient;
    private Executors2 taskRunner;


    public RequestManager(OkHttpClient httpClient) {
        this.httpClient = httpClient == null?new OkHttpClient():httpClient;

        taskRunner = Executors2.getInstance();


    }

    public static RequestManager getInstance(OkHttpClient httpClient) {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager(httpClient);
                }

            }
        }
        return instance;
    }

    public static RequestManager getDefaultInstance() {
        return RequestManager.getInstance(null);
    }


    public Executor getExecutor() {
        return taskRunner.getExecutor();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static ParamUrlRequest createBuilder(){
        return new ParamUrlRequest();
    }


    public void execute(final HttpCallManager httpCallManager, final AdDownloadListener listener) {
        final int retryTimes = httpCallManager.getRequestFactory().getRetryTimes();
        httpCallManager.getCall().enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.k()) { // 请求是否被取消
                        notifyFailure(call, new IOException("Canceled!"), listener,retryTimes);
                    } else {

                        if (!listener.shouldRetry(response, retryTimes)) {
                            notifyFailure(call, new IOException("request failed , reponse's code is : " + response.o()), listener,retryTimes);
                        } else {
                            Object result = listener.parseResponse(response, retryTimes);
                            notifySuccess(result, listener,retryTimes);
                        }
                    }

                } catch (Exception e) {
                    notifyFailure(call, e, listener,retryTimes);
                } finally {
                    if(response.c()!=null){
                        response.c().close();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(call, e, listener,retryTimes);
            }
        });
    }



    public void notifyFailure(final Call call, final Exception e, final AdDownloadListener listener,final int retryTimes) {
        if(listener == null)
            return;

        taskRunner.execute2(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(call, e, retryTimes);
                listener.onStatus(retryTimes);
            }
        });

    }

    public void notifySuccess(final Object response, final AdDownloadListener listener, final int retryTimes) {
        if(listener == null)
            return;

        taskRunner.execute2(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(response, retryTimes);
                listener.onStatus(retryTimes);
            }
        });

    }


}
