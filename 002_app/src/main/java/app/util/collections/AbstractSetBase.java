/*
 * Empty abstract class that extends SetBaseSupport without adding anything.
 */
package app.util.collections;

public abstract class AbstractSetBase extends SetBaseSupport {
}
