package quavador.topscene;

import android.content.Context;

public class TopSceneSenderFactory {
    public TopSceneSenderFactory() {
    }

    public TopSceneSender createSender(Context context) {
        return new TopSceneIntentSender(context);
    }
}
