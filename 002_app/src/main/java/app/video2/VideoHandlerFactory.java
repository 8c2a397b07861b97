/*
 * Factory whose createHandler returns a new VideoVoiceController, handing it the caller's Context.
 */
package app.video2;

import android.content.Context;

public class VideoHandlerFactory {
    public VideoHandlerFactory() {
    }

    public VideoController createHandler(Context context) {
        return new VideoVoiceController(context);
    }
}
