/*
 * A no-argument callback that returns an Object each time invoke is called.
 */
package app.func;

public interface ValueProvider {
    Object invoke();
}
