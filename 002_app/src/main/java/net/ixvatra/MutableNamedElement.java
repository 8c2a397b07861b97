/*
 * A writable message that also carries a settable name.
 */
package net.ixvatra;

public interface MutableNamedElement extends NamedElement, MessageWriter {
    void setName( String _name );
}
