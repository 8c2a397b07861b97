/*
 * Holds a raw, mutable list. getItems returns that same list, not a copy.
 */
package inputmethod;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {

    public List items = new ArrayList();

    public List getItems() {
        return items;
    }
}
