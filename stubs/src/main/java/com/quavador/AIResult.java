package com.quavador;

/**
 * Stand-in for the AISpeech DUILite SDK's recognition result: e() whether it is the last one,
 * d() its type (0 = JSON text), c() the result itself.
 */
public class AIResult {
    public static final int TYPE_JSON = 0;
    private final boolean last;
    private final int type;
    private final Object result;

    public AIResult(boolean last, int type, Object result) {
        this.last = last;
        this.type = type;
        this.result = result;
    }

    public boolean e() {
        return last;
    }

    public int d() {
        return type;
    }

    public Object c() {
        return result;
    }
}
