/*
 * Empty abstract class that extends ListBaseSupport without adding anything.
 */
package app.util.collections;

public abstract class AbstractListBase extends ListBaseSupport {
}
