package app.listener;

import android.content.Context;

/**
 * Each call builds a new QqMusicStory; nothing is cached.
 */
public class QqMusicStoryFactory {

    public CallbackListener create(Context context) {
        return new QqMusicStory(context);
    }
}
