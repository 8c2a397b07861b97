/*
 * List adapter whose subclasses supply count and takeAt. size and remove(int) are final and simply
 * forward to those two methods.
 */
package app.util.collections;

import java.util.AbstractList;
import java.util.List;

public abstract class AbstractIndexedList extends AbstractList implements List {

    protected AbstractIndexedList() {
    }

    public abstract int count();

    public abstract Object takeAt(int index);

    @Override
    public final Object remove(int index) {
        return takeAt(index);
    }

    @Override
    public final int size() {
        return count();
    }

}
