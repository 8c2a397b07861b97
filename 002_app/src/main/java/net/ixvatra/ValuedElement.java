/*
 * Message headers plus a string value that can be read.
 */
package net.ixvatra;

public interface ValuedElement extends MessageHeaders {
    String getValue();
}
