/*
 * Public cancellation entry points that forward straight to JobCancel; cancelJob$default comes
 * back through cancelJob once flags are applied.
 */
package app.jobs;

import app.factory.ServiceFactory;

import java.util.concurrent.CancellationException;

public abstract class JobKt {

    public static final void cancelJob(ServiceFactory cancellingFactory, CancellationException cause) {
        JobCancel.cancelJobImpl(cancellingFactory, cause);
    }

    public static void cancelJob$default(ServiceFactory cancellingFactory, CancellationException cause, int flags, Object marker) {
        JobCancel.cancelJobDefault(cancellingFactory, cause, flags, marker);
    }
}
