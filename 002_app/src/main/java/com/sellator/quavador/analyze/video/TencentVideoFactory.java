/*
 * Creates a TencentVideoHandler bound to the given Context, typed as VideoController.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class TencentVideoFactory {

  public VideoController create(Context context) {
    return new TencentVideoHandler(context);
  }
}
