/*
 * Message headers plus a name that can be read.
 */
package net.ixvatra;

public interface NamedElement extends MessageHeaders {
    String getName();
}
