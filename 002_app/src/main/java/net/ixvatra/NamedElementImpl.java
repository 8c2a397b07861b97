/*
 * Concrete named message; headers and body come from AbstractMessage, and the name field starts as
 * null.
 */
package net.ixvatra;

public class NamedElementImpl extends AbstractMessage implements MutableNamedElement {
    private String name;

    public String getName(){
        return name;
    }
    public void setName( String _name ){
        this.name = _name;
    }
}
