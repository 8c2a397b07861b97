/*
 * Declares one abstract check of whether a command string fits a category, given a Context.
 */
package com.sellator.quavador.analyze.appstore;

import android.content.Context;

public abstract class AppStoreBase {

  public abstract boolean checkCategory(Context context, String cmd);

}
