package inputmethod;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;

import com.mibeto.inputmethod.keyboard.SoftKey;
import com.mibeto.inputmethod.keyboard.SoftKeyboard;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a keyboard from its XML: rows of keys (code, label, textColor, textSize); a toggle key
 * lists its states (id, label), and its target is the state it shows first.
 */
public class KeyboardLoader {
    private final Context context;

    public KeyboardLoader(Context context) {
        this.context = context;
    }

    private void readLook(XmlResourceParser parser, SoftKey key) {
        key.setKeyCode(parser.getAttributeIntValue(null, "code", 0));
        key.setKeyLabel(parser.getAttributeValue(null, "label"));
        String color = parser.getAttributeValue(null, "textColor");
        if (color != null) {
            key.setTextColor(Color.parseColor(color));
        }
        key.setTextSize(parser.getAttributeFloatValue(null, "textSize", key.getTextSize()));
    }

    public SoftKeyboard loadKeyboard(int keyboardResId) {
        SoftKeyboard keyboard = new SoftKeyboard();
        List<SoftKey> row = null;
        ToggleSoftKey toggle = null;
        try (XmlResourceParser parser = context.getResources().getXml(keyboardResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("row".equals(tag)) {
                        row = new ArrayList<>();
                    } else if ("key".equals(tag)) {
                        SoftKey key = new SoftKey();
                        readLook(parser, key);
                        row.add(key);
                    } else if ("toggle_key".equals(tag)) {
                        toggle = new ToggleSoftKey();
                        readLook(parser, toggle);
                        toggle.setTargetStateId(parser.getAttributeIntValue(null, "state", 0));
                        row.add(toggle);
                    } else if ("state".equals(tag)) {
                        ToggleSoftKey state = new ToggleSoftKey();
                        readLook(parser, state);
                        state.setKeyCode(toggle.getKeyCode());
                        state.setStateId(parser.getAttributeIntValue(null, "id", 0));
                        toggle.addChild(state);
                    }
                } else if (event == XmlPullParser.END_TAG && "row".equals(parser.getName())) {
                    keyboard.addRow(row);
                }
            }
        } catch (Exception e) {
            Logger.logError("KeyboardLoader", "load keyboard error: " + e);
        }
        return keyboard;
    }
}
