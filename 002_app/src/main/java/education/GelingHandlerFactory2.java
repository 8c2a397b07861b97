/*
 * Creates a new GelingClassHandler on every call, returned as EducationApp.
 */
package education;

import android.content.Context;

public class GelingHandlerFactory2 {

    public EducationApp createHandler(Context context){
        return new GelingClassHandler(context);
    }
}
