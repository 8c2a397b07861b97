/*
 * Holds a single lazily created instance built from the first Context passed; later calls to
 * getInstance ignore their context argument.
 */
package com.sellator.quavador.analyze.general;

import android.content.Context;

public class GeneralSemanticAnalyze extends BaseSemanticAnalyze {
    private Context context;

    private static GeneralSemanticAnalyze instance;

    private GeneralSemanticAnalyze(Context context) {
        super(context);
        this.context = context;
    }

    public static GeneralSemanticAnalyze getInstance(final Context context) {
        if (instance == null) {
            instance = new GeneralSemanticAnalyze(context);
        }
        return instance;
    }
}
