package speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The translate session. While TranslateService shows its overlay the session is busy, and the
 * semantic task hands every sentence straight to it; a translate sentence also starts it.
 */
public class SpeechEngineManager {
    private static SpeechEngineManager instance;
    private Context context;
    private volatile boolean translateMode = false;

    private SpeechEngineManager(Context context) {
        this.context = context;
    }

    public static synchronized SpeechEngineManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechEngineManager(context);
        }
        return instance;
    }

    public boolean isTranslateMode() {
        return translateMode;
    }

    public void setTranslateMode(boolean on) {
        translateMode = on;
    }

    public boolean isBusy() {
        return translateMode;
    }

    public boolean handleText(String text) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.sellator.quavador.analyze.translate.TranslateService");
        Bundle bundle = new Bundle();
        bundle.putString("asr.translate.query", text);
        intent.putExtras(bundle);
        context.startService(intent);
        return true;
    }
}
