/*
 * A factory contract whose create returns another factory of the same kind, so calls can be
 * chained; Request is an empty marker type.
 */
package app.factory;

public interface ServiceFactory {
    ChainableFactory create(Request request);

    public interface Request {}

    public interface ChainableFactory extends ServiceFactory {}
}
