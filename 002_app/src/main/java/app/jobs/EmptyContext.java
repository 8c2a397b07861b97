/*
 * Defines a chainable factory type with one shared empty request, EMPTY, for calls that need no
 * data.
 */
package app.jobs;

import app.factory.ServiceFactory;

public interface EmptyContext extends ServiceFactory.ChainableFactory {

    Empty EMPTY = Empty.INSTANCE;

    final class Empty implements ServiceFactory.Request {

        static final Empty INSTANCE = new Empty();

        /**
         * Private, so INSTANCE is the only Empty there is.
         */
        private Empty() {
            super();
        }

    }

}
