/*
 * Declares one abstract check of whether a command string fits a category, given a Context.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public abstract class AIVideoBase {
    public abstract boolean checkCategory(Context context, String cmd);
}
