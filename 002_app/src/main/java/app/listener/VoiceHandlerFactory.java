/*
 * Supplies a KaraokeCommandHandler as the StoryHandler for a given Context.
 */
package app.listener;

import app.story.StoryHandler;

import android.content.Context;

public class VoiceHandlerFactory {
  public StoryHandler createHandler(Context context) {
    return new KaraokeCommandHandler(context);
  }
}
