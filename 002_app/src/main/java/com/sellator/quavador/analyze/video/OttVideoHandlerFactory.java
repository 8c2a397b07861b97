package com.sellator.quavador.analyze.video;

import android.content.Context;

public class OttVideoHandlerFactory {

  public VideoController create(Context context) {
    return new OrangeVideoController(context);
  }
}
