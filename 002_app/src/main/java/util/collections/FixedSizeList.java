/*
 * Abstract raw-typed list whose final size and remove(int) delegate to subclass-supplied
 * elementCount and removeAt.
 */
package util.collections;

import java.util.AbstractList;
import java.util.List;

public abstract class FixedSizeList extends AbstractList implements List{
    protected FixedSizeList(){
        super();
    }
    /**
     * Final, so subclasses customise removal only through removeAt.
     */
    public final Object remove( int index ){
        return this.removeAt( index );
    }
    public final int size(){
        return this.elementCount();
    }
    public abstract int elementCount();
    public abstract Object removeAt( int position );
}
