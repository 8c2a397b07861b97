/*
 * Exposes the shared EmptySet.INSTANCE through the static emptySet() accessor.
 */
package app.util.collections;

import java.util.Set;

abstract class EmptySetHolder extends SetHolderBase {

    public static Set emptySet() {
        return EmptySet.INSTANCE;
    }

}
