/*
 * Callbacks for the start of input, for each key code, and for the stop of input.
 */
package inputmethod;

public interface InputListener {
    void onStart();
    void onKey(int keyCode);
    void onStop();
}
