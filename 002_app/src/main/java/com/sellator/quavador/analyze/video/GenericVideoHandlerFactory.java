package com.sellator.quavador.analyze.video;

import android.content.Context;

public class GenericVideoHandlerFactory {

  public VideoController create(Context context) {
    return new OpenVideoController(context);
  }
}
