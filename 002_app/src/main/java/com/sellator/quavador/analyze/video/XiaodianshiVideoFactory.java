/*
 * Supplies a fresh XiaodianshiVideoAnalyzer for the given context on each create call.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class XiaodianshiVideoFactory {
    public VideoController create(Context context) {
        return new XiaodianshiVideoAnalyzer(context);
    }
}
