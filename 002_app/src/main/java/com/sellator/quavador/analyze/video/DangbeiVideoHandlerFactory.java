package com.sellator.quavador.analyze.video;

import android.content.Context;

public class DangbeiVideoHandlerFactory {

  public VideoController create(Context context) {
    return new VideoCommandHandler(context);
  }
}
