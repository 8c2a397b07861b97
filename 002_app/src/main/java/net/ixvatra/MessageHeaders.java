/*
 * Read-only view of a message: header lookup by name, header names and the raw body.
 */
package net.ixvatra;

import java.util.Iterator;

public interface MessageHeaders {
    boolean containsHeader( String _name );
    Iterator headerNames();
    String getHeader( String _name );
    byte[] getBody();
}
