/*
 * Abstract base that adds no members of its own to ClientFactory.
 */
package base;

import app.factory2.ClientFactory;

public abstract class ControllerBase extends ClientFactory {
}
