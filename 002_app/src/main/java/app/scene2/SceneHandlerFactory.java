/*
 * Creates a new KeywordSceneHandler on every create call.
 */
package app.scene2;

import android.content.Context;

public class SceneHandlerFactory {
    public SceneHandler create(Context context) {
        return new KeywordSceneHandler(context);
    }
}
