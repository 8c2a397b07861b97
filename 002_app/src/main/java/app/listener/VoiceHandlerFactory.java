package app.listener;

import android.content.Context;

/**
 * Returns a new handler on each call, and its packageName is unset.
 */
public class VoiceHandlerFactory {
  public CallbackListener createHandler(Context context) {
    return new KaraokeCommandHandler(context);
  }
}
