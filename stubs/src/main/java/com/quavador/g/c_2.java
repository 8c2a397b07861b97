package com.quavador.g;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AISpeech DUILite SDK's cloud ASR result parser: d() is the recognised text
 * ("result"."rec") of the result JSON, or null.
 */
public class c_2 {
    private String text;

    public c_2(String json) {
        try {
            text = new JSONObject(json).getJSONObject("result").optString("rec", null);
        } catch (JSONException e) {
            text = null;
        }
    }

    public String d() {
        return text;
    }
}
