/*
 * Factory that builds a QqMusicStory for the given Context.
 */
package app.listener;

import app.story.StoryHandler;

import android.content.Context;

public class QqMusicStoryFactory {

    public StoryHandler create(Context context) {
        return new QqMusicStory(context);
    }
}
