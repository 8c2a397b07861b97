/*
 * Adds body and header setters to the read-only header view.
 */
package net.ixvatra;

public interface MessageWriter extends MessageHeaders{
    void setBody( byte[] _body );
    void setHeader( String _name, String _value );
}
