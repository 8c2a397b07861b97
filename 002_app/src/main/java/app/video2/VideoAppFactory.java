/*
 * Creates a new ChchVideoHandler as the VideoController for the given context.
 */
package app.video2;

import android.content.Context;

public class VideoAppFactory {
  public VideoController createVideoApp(Context context) { return new ChchVideoHandler(context); }
}
