/*
 * Routes job cancellation to a factory; the defaulting entry sets the cause to null when bit 0 of
 * flags is set, then goes back through JobKt.cancelJob.
 */
package app.jobs;

import app.factory.ServiceFactory;

import java.util.concurrent.CancellationException;

abstract class JobCancel {

    /**
     * Cancelling here means asking the factory to create from the shared EMPTY request.
     */
    public static final void cancelJobImpl(ServiceFactory cancellingFactory, CancellationException cause) {
        cancellingFactory.create(EmptyContext.EMPTY);
    }

    // Bit 0 of flags means the cause argument was omitted
    public static void cancelJobDefault(ServiceFactory cancellingFactory, CancellationException cause, int flags, Object marker) {
        JobKt.cancelJob(cancellingFactory, (flags & 1) != 0 ? null : cause);
    }
}
