/*
 * Empty abstract class that extends CollectionBaseSupport without adding anything.
 */
package app.util.collections;

public abstract class AbstractCollectionBase extends CollectionBaseSupport {
}
