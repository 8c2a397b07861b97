package com.sellator.quavador.analyze.video;

import android.content.Context;

public class LetvVideoHandlerFactory {

  public VideoController create(Context context) {
    return new LetvVideoAnalyzer(context);
  }
}
