/*
 * A writable message with a settable short code and string value.
 */
package net.ixvatra;

public interface MutableValuedElement extends ValuedElement, MessageWriter {
    
    void setCode( short _code );
    void setValue( String _value );
    
}
