/*
 * Builds a new IqiyiVideoAnalyzer bound to the given context on every create call.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class IqiyiVideoFactory {
    public VideoController create(Context context) {
        return new IqiyiVideoAnalyzer(context);
    }
}
