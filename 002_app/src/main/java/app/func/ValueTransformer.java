/*
 * A one-argument callback whose invoke maps an input Object to a result Object.
 */
package app.func;

public interface ValueTransformer {
    Object invoke(Object input);
}
