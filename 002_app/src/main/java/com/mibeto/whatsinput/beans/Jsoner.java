/*
 * Holds one Gson instance, created the first time getInstance is called and reused after that, for
 * turning objects into JSON and parsing it back.
 */
package com.mibeto.whatsinput.beans;

import com.google.gson.Gson;

public class Jsoner {

    private static Jsoner sInstance;

    private Gson mGson;

    private Jsoner() {
        mGson = new Gson();
    }

    public static Jsoner getInstance() {
        // Created on the first call; later calls return the same instance.
        if (sInstance == null) {
            sInstance = new Jsoner();
        }
        return sInstance;
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return mGson.fromJson(json, classOfT);
    }

    public String toJson(Object src) {
        return mGson.toJson(src);
    }
}
