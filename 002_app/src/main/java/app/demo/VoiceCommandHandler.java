package app.demo;

import com.sellator.quavador.analyze.corporate.CorporateBase;

import java.util.ArrayList;

/**
 * A corporate voice handler: a customer's own app that takes sentences with its keywords.
 */
public abstract class VoiceCommandHandler extends CorporateBase {

    public abstract boolean execute(String text);

    public abstract ArrayList getKeywords();

    @Override
    public ArrayList<String> getKeywordList() {
        return getKeywords();
    }
}
