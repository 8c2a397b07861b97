/*
 * Creates a ChchVideoHandler bound to the given Context, typed as VideoController.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class ChchVideoFactory {

  public VideoController create(Context context) {
    return new ChchVideoHandler(context);
  }
}
