package com.android.live;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Executors2 {

    private static final Executors2 INSTANCE = createInstance();

    private static Executors2 createInstance() {
        try {
            Class.forName("android.os.Build");
            return new MainThreadExecutors();
        } catch (ClassNotFoundException e) {
            return new Executors2();
        }
    }

    public static Executors2 getInstance() {
        OkHttpLogger.log(INSTANCE.getClass().toString());
        return INSTANCE;
    }

    public Executor createExecutor() {
        return Executors.newCachedThreadPool();
    }

    public void execute2(Runnable runnable) {
        createExecutor().execute(runnable);
    }

    static class MainThreadExecutors extends Executors2 {
        @Override
        public Executor createExecutor() {
            return new MainThreadExecutor();
        }

        static class MainThreadExecutor implements Executor {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable runnable) {
                handler.post(runnable);
            }
        }
    }
}
