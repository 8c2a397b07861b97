/*
 * Creates the speech handler for the education app from a Context.
 */
package education;

import android.content.Context;

public class GelingHandlerFactory {

    public EducationApp create(Context context) {
        return new GelingEducationHandler(context);
    }
}
