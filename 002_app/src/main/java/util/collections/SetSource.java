/*
 * Package-private helper that returns the single shared EmptySet instance from emptySet().
 */
package util.collections;

import java.util.Set;

abstract class SetSource extends SetSourceBase {
    SetSource() {
    }

    public static Set emptySet() {
        return EmptySet.INSTANCE;
    }
}
