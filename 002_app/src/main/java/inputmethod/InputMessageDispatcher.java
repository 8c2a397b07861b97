/*
 * Routes one JSON message to a handler bean chosen by its "type" field. The string is parsed once
 * to read the type, then parsed again by the Jsoner singleton into the matching bean class, whose
 * onMessage receives the input method.
 */
package inputmethod;

import android.text.TextUtils;

import com.mibeto.whatsinput.AirInputMethod;
import com.mibeto.whatsinput.beans.AirInputEdit;
import com.mibeto.whatsinput.beans.InputEdit;
import com.mibeto.whatsinput.beans.InputKey;
import com.mibeto.whatsinput.beans.InputUpdate;
import com.mibeto.whatsinput.beans.Jsoner;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMessageDispatcher {
    public String parseType(String str) throws JSONException {
        // Returns an empty string when "type" is absent; text that is not a JSON object throws
        // JSONException.
        return new JSONObject(str).optString("type", "");
    }

    public void dispatch(AirInputMethod airInputMethod, String str) {
        if (airInputMethod == null || TextUtils.isEmpty(str)) {
            return;
        }

        // Exceptions from parsing, bean conversion or the handler are caught and printed here, not
        // passed to the caller.
        try {
            String type = parseType(str);
            Jsoner jsoner = Jsoner.getInstance();
            // An unknown or empty type matches no branch, so the message is dropped without any
            // report.
            if ("InputEdit".equals(type)) {
                jsoner.fromJson(str, InputEdit.class).onMessage(airInputMethod);
            } else if ("AirInputEdit".equals(type)) {
                jsoner.fromJson(str, AirInputEdit.class).onMessage(airInputMethod);
            } else if ("InputUpdate".equals(type)) {
                jsoner.fromJson(str, InputUpdate.class).onMessage(airInputMethod);
            } else if ("InputKey".equals(type)) {
                jsoner.fromJson(str, InputKey.class).onMessage(airInputMethod);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
