/*
 * Builds a Pair from two objects, keeping their order.
 */
package kotlin.runtime;

public abstract class TuplesKt {

    public static final Pair to(Object first, Object second) {
        return new Pair(first, second);
    }
}
