/*
 * Callback fired with the key involved when the keyboard changes.
 */
package inputmethod;

import com.mibeto.inputmethod.keyboard.SoftKey;

public interface KeyboardListener {
	void onKeyboardChanged(SoftKey key);
}
