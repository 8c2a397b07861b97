/*
 * Holds a value that is ready from construction, so getValue returns it directly and isInitialized
 * is always true; toString prints the value.
 */
package kotlin.runtime;

import java.io.Serializable;

/**
 * An implementation of [Lazy] used to represent an already initialized value.
 */
public final class InitializedLazyImpl implements Lazy, Serializable {
    private final Object value;

    public InitializedLazyImpl(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public boolean isInitialized() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
